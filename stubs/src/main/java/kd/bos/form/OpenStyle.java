// Stand-in for the host platform's open style of a form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    private String targetKey;

    public String getTargetKey() {
        return targetKey;
    }

    /** The container of the parent form that shows the form. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
