// Stand-in for the host platform's entry grid: the rows the user selected, and the listeners of hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).size());
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user's selection (the host's part). */
    public void setSelectRows(int... rows) {
        selectRows = rows.clone();
    }

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
