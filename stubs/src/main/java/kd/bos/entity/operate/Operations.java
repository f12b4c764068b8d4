// Stand-in for the host platform's operations of an entity: the key of its audit operation.
package kd.bos.entity.operate;

public class Operations {
    private String audit;

    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }
}
