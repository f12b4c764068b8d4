/*
 * Four serializable sort flags in two pairs, all false by default; toString reports at most one
 * chosen order from each pair, the first pair before the comma and the second after.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * How the entries of a voucher are sorted: the first and the second sort order that are chosen.
 */
public class VchTplEntryNewSortOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean firstOrder1 = Boolean.FALSE;
    private Boolean firstOrder4 = Boolean.FALSE;
    private Boolean secondOrder2 = Boolean.FALSE;
    private Boolean secondOrder3 = Boolean.FALSE;

    public Boolean getFirstOrder1() {
        return firstOrder1;
    }

    public void setFirstOrder1(Boolean firstOrder1) {
        this.firstOrder1 = firstOrder1;
    }

    public Boolean getFirstOrder4() {
        return firstOrder4;
    }

    public void setFirstOrder4(Boolean firstOrder4) {
        this.firstOrder4 = firstOrder4;
    }

    public Boolean getSecondOrder2() {
        return secondOrder2;
    }

    public void setSecondOrder2(Boolean secondOrder2) {
        this.secondOrder2 = secondOrder2;
    }

    public Boolean getSecondOrder3() {
        return secondOrder3;
    }

    public void setSecondOrder3(Boolean secondOrder3) {
        this.secondOrder3 = secondOrder3;
    }

    /**
     * The chosen orders, e.g. "1,2" for first order 1 and second order 2.
     */
    @Override
    public String toString() {
        StringBuilder desc = new StringBuilder();
        // When both flags of a pair are true, the lower number wins: firstOrder1 and firstOrder4
        // both true give "1", and neither true gives an empty part.
        desc.append(Boolean.TRUE.equals(firstOrder1) ? "1" : Boolean.TRUE.equals(firstOrder4) ? "4" : "");
        // The comma is always written, so with no flag set the result is "," and with only
        // secondOrder3 set it is ",3".
        desc.append(',');
        desc.append(Boolean.TRUE.equals(secondOrder2) ? "2" : Boolean.TRUE.equals(secondOrder3) ? "3" : "");
        return desc.toString();
    }
}
