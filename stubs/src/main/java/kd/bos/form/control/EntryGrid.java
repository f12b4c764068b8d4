// Stand-in for the host platform's entry grid: the grid that shows an entry's rows.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
