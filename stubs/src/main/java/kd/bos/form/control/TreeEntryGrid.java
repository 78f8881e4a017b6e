// Stand-in for the host platform's tree entry grid.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
