// Stand-in for the voucher-building engine (not rebuilt here): the account from a common (flex) mapping. The stand-in keeps no flex mappings, so it finds
// none (0) and says so.
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

public class VchFlexMappingGetHandle extends AbstractGetValueHandle<Object> {
    private final long flexMappingId;
    private boolean autoCheck;

    public VchFlexMappingGetHandle(ISingleTaskContext taskContext, long flexMappingId) {
        super(taskContext);
        this.flexMappingId = flexMappingId;
    }

    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra, Date date) {
        return GetVchFldValue(fldProperties, sourceRow, extra);
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra) {
        if (autoCheck) {
            info.append("flex mapping ").append(flexMappingId).append(": no value\n");
        }
        return 0L;
    }
}
