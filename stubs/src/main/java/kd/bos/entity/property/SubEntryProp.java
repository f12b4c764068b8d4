// Stand-in for the host platform's sub-entry property: the rows of an entry nested in an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;
}
