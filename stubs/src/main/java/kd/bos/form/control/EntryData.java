// Stand-in for the host platform's data page of an entry grid: here always the whole entry.
package kd.bos.form.control;

public class EntryData {
    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    /** The index after the last row shown, that is the number of rows. */
    public int getEndIndex() {
        return endIndex;
    }
}
