// Stand-in for the host platform's entry grid: the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}
