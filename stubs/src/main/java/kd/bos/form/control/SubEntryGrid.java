// Stand-in for the host platform's grid of a sub-entry: it shows the rows of the parent entry's current row.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
