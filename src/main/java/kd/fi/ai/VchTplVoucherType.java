/*
 * Serializable record of one voucher group, held by id, number and localised name, paired with a
 * VchTplExpression that decides when it applies. Getters and setters pass values through
 * unchanged.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One voucher type of a template, with the condition that selects it.
 */
public class VchTplVoucherType implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long vchGrpId;
    private String vchGrpNumber;
    /**
     * The name and the condition both start as empty objects rather than null, so a fresh instance
     * can be read without null checks until a setter replaces them.
     */
    private LocaleString vchGrpName = new LocaleString();
    private VchTplExpression filterSet = new VchTplExpression();

    public Long getVchGrpId() {
        return vchGrpId;
    }

    public void setVchGrpId(Long vchGrpId) {
        this.vchGrpId = vchGrpId;
    }

    public String getVchGrpNumber() {
        return vchGrpNumber;
    }

    public void setVchGrpNumber(String vchGrpNumber) {
        this.vchGrpNumber = vchGrpNumber;
    }

    public LocaleString getVchGrpName() {
        return vchGrpName;
    }

    public void setVchGrpName(LocaleString vchGrpName) {
        this.vchGrpName = vchGrpName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
