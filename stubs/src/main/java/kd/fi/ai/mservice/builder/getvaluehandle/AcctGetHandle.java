// Stand-in for the voucher-building engine (not rebuilt here): the account of a template entry. A fixed account is the template's constant; an expression
// is read as a formula over the source row (a field or a constant, e.g. an account number); a mapping goes to its
// own getter.
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

public class AcctGetHandle extends AbstractGetValueHandle<Object> {
    private final VchTplAccts vchTempAccts;
    private AbstractGetValueHandle<Object> handler = this;

    public AcctGetHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    /** The getter that fetches the account: a mapping's own getter, else this one. */
    public AbstractGetValueHandle<Object> getHandler() {
        return handler;
    }

    @Override
    public void Compile() {
        String sourceType = vchTempAccts.getSourcetype();
        if ("mapping".equalsIgnoreCase(sourceType)) {
            handler = new AccountGetFromMapHandle(taskContext, vchTempAccts.getMappingid());
        } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
            handler = new VchFlexMappingGetHandle(taskContext, vchTempAccts.getFlexMappingId());
        } else if ("exp".equalsIgnoreCase(sourceType)) {
            addFieldVar(vchTempAccts.getExp());
        }
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra) {
        if (handler != this) {
            return handler.GetVchFldValue(fldProperties, sourceRow, extra);
        }
        if ("exp".equalsIgnoreCase(vchTempAccts.getSourcetype())) {
            String full = fullName(vchTempAccts.getExp());
            return new FormulaMode<Object>(taskContext, full == null ? vchTempAccts.getExp() : full).GetValue(fldProperties, sourceRow, extra);
        }
        return vchTempAccts.getConstid();
    }
}
