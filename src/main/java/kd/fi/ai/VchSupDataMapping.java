/*
 * Carries one factor's value source for a supplementary cash-flow mapping as five plain
 * properties. VchTplCashflow keeps a list of these for each entry, and nothing here checks that
 * the flag agrees with which key is filled in.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * Where one factor of a supplementary cash-flow item mapping takes its value: a source field or an
 * entity expression.
 */
public class VchSupDataMapping implements Serializable {
    /**
     * Fixed serialization id, kept so serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;
    private String factorkey;
    private String factorsource;
    /**
     * Primitive flag, false until set.
     */
    private boolean field;
    private String expkey;
    private String expdescentity;

    public String getFactorkey() {
        return factorkey;
    }

    public void setFactorkey(String factorkey) {
        this.factorkey = factorkey;
    }

    public String getFactorsource() {
        return factorsource;
    }

    public void setFactorsource(String factorsource) {
        this.factorsource = factorsource;
    }

    public boolean isField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    public String getExpkey() {
        return expkey;
    }

    public void setExpkey(String expkey) {
        this.expkey = expkey;
    }

    public String getExpdescentity() {
        return expdescentity;
    }

    public void setExpdescentity(String expdescentity) {
        this.expdescentity = expdescentity;
    }
}
