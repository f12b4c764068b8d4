// Stand-in for the voucher-building engine (not rebuilt here): a variable that is a field of the source bill (header or entry), by its full property name.
package kd.fi.ai.mservice.builder.getvaluemode;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SourceBillFieldMode implements IVariableMode {
    private final IDataEntityProperty sourceField;
    private final String fullPropName;

    public SourceBillFieldMode(IDataEntityProperty sourceField, String fullPropName) {
        this.sourceField = sourceField;
        this.fullPropName = fullPropName;
    }

    @Override
    public String getVar() {
        return fullPropName;
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
