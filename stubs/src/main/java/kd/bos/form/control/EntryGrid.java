// Stand-in for the host platform's grid of an entry (its key is the entry's): the rows the user selected.
package kd.bos.form.control;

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
}
