// Stand-in for the host platform's event before a toolbar item click, which a listener may cancel.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
