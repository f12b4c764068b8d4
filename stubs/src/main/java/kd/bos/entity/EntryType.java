// Stand-in for the host platform's entry type: rows stored in their own table under a parent's fid.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;
    /** Whether rows carry a sequence number (fseq); multi-select basedata rows do not. */
    private boolean sequenced = true;

    public EntryType(String name) {
        super(name);
    }

    public boolean isSequenced() {
        return sequenced;
    }

    public void setSequenced(boolean sequenced) {
        this.sequenced = sequenced;
    }
}
