// Stand-in for the host platform's base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.ListView;

public class AbstractListPlugin extends AbstractFormPlugin {
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }
}
