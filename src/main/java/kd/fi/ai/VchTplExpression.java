package kd.fi.ai;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;

/**
 * An expression of a voucher template: a condition (filter rows plus expression) that also says
 * which kind of expression it is.
 */
public class VchTplExpression extends CRCondition {
    private static final long serialVersionUID = 1L;
    private ExpressionType exprType;

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    /**
     * An expression is blank when it has neither an expression nor a filter row.
     */
    @JSONField(serialize = false)
    public boolean isBlank() {
        // An expression of only whitespace counts as blank. The method is kept out of the JSON
        // output because its result comes from the other fields.
        return StringUtils.isBlank(getExpression()) && getFilterCondition().getFilterRow().isEmpty();
    }
}
