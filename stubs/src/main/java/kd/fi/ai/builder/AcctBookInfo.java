// Stand-in for the voucher-building engine (not rebuilt here): the account book a task builds into.
package kd.fi.ai.builder;

import java.util.Date;

public class AcctBookInfo {
    private long acctOrgId;
    private long accountTableId;
    private BuildVoucherType buildVoucherType;
    private Date selectDateStart;

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public Date getSelectDateStart() {
        return selectDateStart;
    }

    public void setSelectDateStart(Date selectDateStart) {
        this.selectDateStart = selectDateStart;
    }
}
