// Stand-in for the voucher-building engine (not rebuilt here): the account of a condition-expression account list. The stand-in takes the list's first
// account, as [id, number].
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.builder.ISingleTaskContext;

public class AccountDirectoryGetHandle extends AbstractGetValueHandle<List<Object>> {
    private final VchTplAcccounts accounts;

    public AccountDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAcccounts accounts) {
        super(taskContext);
        this.accounts = accounts;
    }

    @Override
    public List<Object> GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra) {
        List<Object> result = new ArrayList<>(2);
        if (accounts != null && !accounts.getItems().isEmpty()) {
            VchTplAccount first = accounts.getItems().get(0);
            result.add(first.getAccountid() == null ? 0L : first.getAccountid());
            result.add(first.getAccountNumber() == null ? "" : first.getAccountNumber());
        }
        return result;
    }
}
