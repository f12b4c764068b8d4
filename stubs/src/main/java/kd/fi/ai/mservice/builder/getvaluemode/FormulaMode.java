// Stand-in for the voucher-building engine (not rebuilt here): a formula over the source row. The stand-in knows the plainest formulas: a field of the
// source bill (read from the row by its selected alias) or a constant (quotes dropped).
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

public class FormulaMode<T> implements IVariableMode {
    private final ISingleTaskContext taskContext;
    private final String formula;

    public FormulaMode(ISingleTaskContext taskContext, String formula) {
        this.taskContext = taskContext;
        this.formula = formula == null ? "" : formula.trim();
    }

    @Override
    public String getVar() {
        return formula;
    }

    @SuppressWarnings("unchecked")
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra) {
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(formula);
        if (prop != null && sourceRow != null) {
            return (T) sourceRow.get(prop.getName());
        }
        String constant = formula;
        if (constant.length() >= 2 && (constant.startsWith("\"") && constant.endsWith("\"") || constant.startsWith("'") && constant.endsWith("'"))) {
            constant = constant.substring(1, constant.length() - 1);
        }
        return (T) constant;
    }
}
