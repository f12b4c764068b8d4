package kd.fi.ai;

import java.io.Serializable;

/**
 * One debit/credit direction of a template entry: its code ("1" debit), caption, and the condition that selects it.
 */
public class VchTplDc implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A string code compared as text, with "1" for debit.
     */
    private String dc;
    private String dcName;
    /**
     * Starts as an empty expression, so the direction's condition reads without a null check.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
