/*
 * Serializable record of one supplementary cash-flow item, held as id, number and name, together
 * with a VchTplExpression that serves as its selecting condition. Getters and setters store and
 * return values as given.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One supplementary cash-flow item of a conditional setting, with the condition that selects it.
 */
public class VchTplSuppcfitem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long suppcfitemId;
    private String suppcfitemNumber;
    private String suppcfitemName;
    /**
     * Starts as an empty expression, so getFilterSet returns non-null unless a caller sets null.
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public Long getSuppcfitemId() {
        return suppcfitemId;
    }

    public void setSuppcfitemId(Long suppcfitemId) {
        this.suppcfitemId = suppcfitemId;
    }

    public String getSuppcfitemNumber() {
        return suppcfitemNumber;
    }

    public void setSuppcfitemNumber(String suppcfitemNumber) {
        this.suppcfitemNumber = suppcfitemNumber;
    }

    public String getSuppcfitemName() {
        return suppcfitemName;
    }

    public void setSuppcfitemName(String suppcfitemName) {
        this.suppcfitemName = suppcfitemName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
