// Stand-in for the host platform's multi-select basedata property: rows with a fbasedataid reference,
// stored in their own table.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
