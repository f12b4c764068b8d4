// Stand-in for the host platform's type of a sub-entry (an entry of an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType(String name) {
        super(name);
    }
}
