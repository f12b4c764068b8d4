/*
 * Carries one sub-entry of a business-voucher entry: the ids that link it to its detail and entry,
 * its position, and the flex field with its value kept as text.
 */
package kd.fi.ai;

/**
 * 业务凭证分录的子分录：一个业务要素（弹性域字段）及其取值
 */
public class BizVouSubEntry {

    private long detailid;
    private long entryId;
    /**
     * Because this is a primitive int, it reads 0 until it is set.
     */
    private int seq;
    private String flexField;
    private String value;

    public long getDetailid() {
        return detailid;
    }

    public void setDetailid(long detailid) {
        this.detailid = detailid;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
