// Stand-in for the host platform's toolbar: items that may name an operation, and item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final Map<String, String> itemOperations = new HashMap<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** An item of the toolbar and the operation it runs (or null). */
    public void addItem(String itemKey, String operationKey) {
        itemOperations.put(itemKey, operationKey);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** A user's click on an item: beforeItemClick, the item's operation unless cancelled, then itemClick. */
    public void clickItem(String itemKey) {
        if (!itemOperations.containsKey(itemKey)) {
            throw new IllegalArgumentException("No item " + itemKey + " on " + getKey());
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (itemOperations.get(itemKey) != null) {
            getView().invokeOperation(itemOperations.get(itemKey));
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(e);
        }
    }
}
