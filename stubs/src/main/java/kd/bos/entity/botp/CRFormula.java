// Stand-in for the host platform's conversion-rule formula: an expression, its translation and a description.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula implements Serializable {
    private static final long serialVersionUID = 1L;
    private String expression;
    private String exprTran;
    private LocaleString description = new LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    /** The description when it has a text, else the translated expression. */
    public String getExprDesc() {
        String desc = description == null ? "" : description.toString();
        return desc.trim().isEmpty() ? exprTran : desc;
    }
}
