/*
 * Pairs one assistant value (its id, number and name) with the VchTplExpression condition that
 * selects it; VchTplAgrss gathers these into a list.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One assistant value of a conditional assistant setting, with the condition that selects it.
 */
public class VchTplAgrs implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A String id, unlike the Long accountid of VchTplAccount, so it is null, not 0, when unset.
     */
    private String asstid;
    private String asstNumber;
    private String asstName;
    /**
     * Created empty so a fresh value can be read without a null check.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public String getAsstid() {
        return asstid;
    }

    public void setAsstid(String asstid) {
        this.asstid = asstid;
    }

    public String getAsstNumber() {
        return asstNumber;
    }

    public void setAsstNumber(String asstNumber) {
        this.asstNumber = asstNumber;
    }

    public String getAsstName() {
        return asstName;
    }

    public void setAsstName(String asstName) {
        this.asstName = asstName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
