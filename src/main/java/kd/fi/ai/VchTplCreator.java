/*
 * Describes who creates a voucher: sourcetype chooses between a fixed user (constid, with
 * description as its text) and a field expression held in fieldExp.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * The creator setting of a voucher: a fixed user or a field expression.
 */
public class VchTplCreator implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * String tag; no values are checked here.
     */
    private String sourcetype;
    private long constid;
    private String description;
    /**
     * Unlike the filter fields of other template beans, this one starts null and is set only
     * through setFieldExp.
     */
    private VchTplExpression fieldExp;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public VchTplExpression getFieldExp() {
        return fieldExp;
    }

    public void setFieldExp(VchTplExpression fieldExp) {
        this.fieldExp = fieldExp;
    }
}
