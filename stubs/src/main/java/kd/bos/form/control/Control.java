// Stand-in for the host platform's control: a key on a view, click listeners, and the operation it may run.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private String operationKey;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void init(String key, IFormView view, String operationKey) {
        this.key = key;
        this.view = view;
        this.operationKey = operationKey;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
