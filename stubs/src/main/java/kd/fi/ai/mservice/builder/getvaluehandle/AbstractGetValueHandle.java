// Stand-in for the voucher-building engine (not rebuilt here): a getter of one template value: compiling finds the source bill fields it reads,
// fetching computes the value from a source row.
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

public abstract class AbstractGetValueHandle<T> {
    protected final ISingleTaskContext taskContext;
    protected final Map<String, IVariableMode> vars = new LinkedHashMap<>();
    protected final StringBuilder info = new StringBuilder();

    protected AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public void Compile() {
    }

    public Map<String, IVariableMode> getVars() {
        return vars;
    }

    public String getInfo() {
        return info.toString();
    }

    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra);

    /** Adds the source bill field a key names (a header field, entry.field or an entry's field) as a variable. */
    protected void addFieldVar(String key) {
        String full = fullName(key);
        if (full != null) {
            vars.put(full, new SourceBillFieldMode(property(full), full));
        }
    }

    /** The full property name (entry.field for an entry's field) of the source bill field a key names, or null. */
    protected String fullName(String key) {
        MainEntityType type = taskContext.getSrcEntityType();
        if (key == null || key.trim().isEmpty() || type == null) {
            return null;
        }
        key = key.trim();
        if (type.getProperty(key) != null) {
            return key;
        }
        int dot = key.indexOf('.');
        for (EntryType entry : type.getEntryTypes()) {
            if (dot > 0 && entry.getName().equals(key.substring(0, dot)) && entry.getProperty(key.substring(dot + 1)) != null) {
                return key;
            } else if (dot < 0 && entry.getProperty(key) != null) {
                return entry.getName() + "." + key;
            }
        }
        return null;
    }

    private IDataEntityProperty property(String full) {
        MainEntityType type = taskContext.getSrcEntityType();
        int dot = full.indexOf('.');
        if (dot < 0) {
            return type.getProperty(full);
        }
        for (EntryType entry : type.getEntryTypes()) {
            if (entry.getName().equals(full.substring(0, dot))) {
                return entry.getProperty(full.substring(dot + 1));
            }
        }
        return null;
    }

    /** The value of a source bill field in a source row, read by the alias it was selected under. */
    protected Object valueOf(String key, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        String full = fullName(key);
        DynamicProperty prop = full == null || fldProperties == null ? null : fldProperties.get(full);
        return prop == null || sourceRow == null ? null : sourceRow.get(prop.getName());
    }
}
