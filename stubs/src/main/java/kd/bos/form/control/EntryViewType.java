// Stand-in for the host platform's display mode of an entry grid.
package kd.bos.form.control;

public enum EntryViewType {
    ListView,
    TiledView
}
