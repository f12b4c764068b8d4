// Stand-in for the host platform's assistant data field property (a basedata reference to assistant data).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    private String asstTypeId;

    /** The assistant data group the field takes its values from. */
    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    private String asstParentId;

    public String getAsstParentId() {
        return asstParentId;
    }

    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }
}
