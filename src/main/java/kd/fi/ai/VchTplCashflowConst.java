/*
 * Pairs one cash-flow item (its id, number and name) with the VchTplExpression condition that
 * selects it; VchTplCashflow keeps a list of these in vchFixData.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One cash-flow item of a conditional cash-flow setting, with the condition that selects it.
 */
public class VchTplCashflowConst implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, so an item not yet chosen is null rather than 0.
     */
    private Long cashflowConstId;
    private String cashflowConstNumber;
    private String cashflowConstName;
    /**
     * Created empty so a fresh item can be read without a null check, unless setFilterSet later
     * stores null.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public Long getCashflowConstId() {
        return cashflowConstId;
    }

    public void setCashflowConstId(Long cashflowConstId) {
        this.cashflowConstId = cashflowConstId;
    }

    public String getCashflowConstNumber() {
        return cashflowConstNumber;
    }

    public void setCashflowConstNumber(String cashflowConstNumber) {
        this.cashflowConstNumber = cashflowConstNumber;
    }

    public String getCashflowConstName() {
        return cashflowConstName;
    }

    public void setCashflowConstName(String cashflowConstName) {
        this.cashflowConstName = cashflowConstName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
