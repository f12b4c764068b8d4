package kd.fi.ai;

import java.io.Serializable;

/**
 * One debit/credit direction of a template entry.
 */
public class VchTplDc implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dcName;

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }
}
