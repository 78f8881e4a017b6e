// Stand-in host: the data model of an open form, telling its plug-ins of each change.
package kd.bos.standin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel extends AbstractFormDataModel implements IBillModel {
    private final FormView view;

    public FormModel(FormView view, MainEntityType type) {
        super(type);
        this.view = view;
    }

    @Override
    protected void fireChanged(PropertyChangedArgs args) {
        view.plugins().forEach(p -> p.propertyChanged(args));
    }
}
