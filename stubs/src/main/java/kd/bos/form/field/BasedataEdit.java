// Stand-in for the host platform's basedata field control, whose F7 lists the referenced entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private boolean f7Click;

    /** Whether the F7 being prepared was opened by a click (not by typing into the field). */
    public boolean isF7Click() {
        return f7Click;
    }

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    /** Opens the field's F7 as a click on its button does. */
    public void click() {
        ((kd.bos.standin.FormView) getView()).openF7(getKey(), -1);
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.entity.MainEntityType type = kd.bos.standin.Metadata.type(getView().getFormShowParameter().getFormId());
        return type.getAllEntities().get(kd.bos.standin.Metadata.holderOf(type, getKey())).getProperty(getKey());
    }
}
