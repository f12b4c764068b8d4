/*
 * Pairs one candidate account (its id, number and name) with the VchTplExpression condition under
 * which it applies; VchTplAcccounts gathers these into a list.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One account of a conditional account setting, with the condition that selects it.
 */
public class VchTplAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, so an account not yet chosen is null rather than 0.
     */
    private Long accountid;
    private String accountNumber;
    private String acctName;
    /**
     * Starts as an empty expression so a fresh instance can be read without a null check, unless
     * setFilterSet later stores null.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public Long getAccountid() {
        return accountid;
    }

    public void setAccountid(Long accountid) {
        this.accountid = accountid;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
