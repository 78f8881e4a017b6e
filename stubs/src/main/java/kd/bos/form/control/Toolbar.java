// Stand-in for the host platform's toolbar: its items (each may name the operation it runs) and item-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final Map<String, String> itemOperations = new HashMap<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Adds an item; operationKey may be null. */
    public void addItem(String itemKey, String operationKey) {
        itemOperations.put(itemKey, operationKey);
    }

    public boolean hasItem(String itemKey) {
        return itemOperations.containsKey(itemKey);
    }

    public String getItemOperation(String itemKey) {
        return itemOperations.get(itemKey);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
