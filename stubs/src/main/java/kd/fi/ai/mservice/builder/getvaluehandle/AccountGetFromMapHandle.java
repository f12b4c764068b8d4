// Stand-in for the voucher-building engine (not rebuilt here): the account from an account map type. The stand-in takes the map type's first mapped
// account (its "entryentity.accfield" when the map type has such rows), else none (0).
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;

public class AccountGetFromMapHandle extends AbstractGetValueHandle<Object> {
    private final long mappingId;
    private boolean aiAutoCheck;

    public AccountGetFromMapHandle(ISingleTaskContext taskContext, long mappingId) {
        super(taskContext);
        this.mappingId = mappingId;
    }

    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingId, "ai_accountmaptype");
        long accountId = 0L;
        if (mapping != null && mapping.containsProperty("entryentity")) {
            for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
                DynamicObject acct = row.getDynamicObject("accfield");
                if (acct != null) {
                    accountId = acct.getLong("id");
                    break;
                }
            }
        }
        if (aiAutoCheck) {
            info.append("mapping ").append(mappingId).append(mapping == null ? " not found" : " -> " + accountId).append('\n');
        }
        return accountId;
    }
}
