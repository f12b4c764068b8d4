/*
 * Plain holder of three long ids that link an organisation to a book type and an account table. It
 * is not Serializable, and each id is 0 until it is set.
 */
package kd.fi.ai.accsys;

/**
 * An accounting book of an organisation: its book type and account table.
 */
public class AccountBookInfo {
    private long orgId;
    private long bookTypeId;
    private long accountTableId;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }
}
