// Stand-in host: a list form. It shows the records its filters allow and returns the picked rows (or sets the F7 field).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final Set<Object> selection = new LinkedHashSet<>();
    private String pickField;
    private int pickRow;

    protected ListView(ListShowParameter parameter, JSONObject meta, FormView parent) {
        super(parameter, meta, parent);
        for (Object pk : parameter.getSelectedRows()) {
            selection.add(Store.id(pk));
        }
    }

    @Override
    protected String pluginKey() {
        return "listPlugins";
    }

    @Override
    protected void start() {
        EventObject e = new EventObject(this);
        plugins().forEach(p -> p.registerListener(e));
    }

    void pickInto(String field, int row) {
        pickField = field;
        pickRow = row;
    }

    /** The records the list shows: its filters and those its plug-ins add. */
    public List<DynamicObject> rows() {
        ListShowParameter list = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        SetFilterEvent event = new SetFilterEvent();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        }
        filters.addAll(event.getCustomQFilters());
        return Store.query(parameter.getFormId(), filters.toArray(new QFilter[0]));
    }

    public Set<Object> getSelection() {
        return selection;
    }

    public void select(Object... pks) {
        if (!((ListShowParameter) parameter).isMultiSelect()) {
            selection.clear();
        }
        Arrays.stream(pks).map(Store::id).forEach(selection::add);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selection) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = Store.find(parameter.getFormId(), pk);
            if (record != null) {
                row.setBillNo(record.getDataEntityType().getProperty("billno") != null || record.getDataEntityType().isOpen()
                        ? record.getString("billno") : null);
                row.setNumber(record.getDataEntityType().getProperty("number") != null || record.getDataEntityType().isOpen()
                        ? record.getString("number") : null);
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return getSelectedRows();
    }

    /** The user confirms the selection: an F7 sets its field, any other list returns the rows (none when none is selected) and closes. */
    public void confirm() {
        if (pickField != null) {
            Object value = ((ListShowParameter) parameter).isMultiSelect() ? selection.toArray()
                    : selection.stream().findFirst().orElse(null);
            parent.getModel().setValue(pickField, value, pickRow);
            close();
            return;
        }
        if (!selection.isEmpty()) {
            returnDataToParent(getSelectedRows());
        }
        close();
    }
}
