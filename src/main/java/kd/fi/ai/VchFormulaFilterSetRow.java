package kd.fi.ai;

import java.io.Serializable;

/**
 * One row of a date setting: a formula with the key of its row.
 */
public class VchFormulaFilterSetRow implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, so it is null until set.
     */
    private Long pkValue;
    /**
     * May be null; VchExpireDate.getDescriptionString skips such rows.
     */
    private VchTplExpression fieldExp;

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public VchTplExpression getFieldExp() {
        return fieldExp;
    }

    public void setFieldExp(VchTplExpression fieldExp) {
        this.fieldExp = fieldExp;
    }
}
