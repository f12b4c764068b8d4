/*
 * Carries the account data that voucher building reads: the ids, numbers, owning organisation and
 * account table. Each field has a plain getter and setter, and no method checks or derives a
 * value.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 会计科目：凭证生成取数用到的科目信息
 */
public class AccountView implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String longNumber;
    /**
     * Both this field and acctTableId are primitive longs, so an account that was never filled in
     * reads 0 for them rather than null.
     */
    private long orgid;
    private long acctTableId;
    private boolean isleft;
    /**
     * The list starts empty and not null, but the setter stores any list it is given, including
     * null.
     */
    private List<String> asstactitemFlexFields = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    /**
     * 是否明细科目
     */
    public boolean isIsleft() {
        return isleft;
    }

    public void setIsleft(boolean isleft) {
        this.isleft = isleft;
    }

    /**
     * 科目核算维度对应的弹性域字段
     */
    public List<String> getAsstactitemFlexFields() {
        return asstactitemFlexFields;
    }

    public void setAsstactitemFlexFields(List<String> asstactitemFlexFields) {
        this.asstactitemFlexFields = asstactitemFlexFields;
    }
}
