// Stand-in for the host platform's operation service: runs the standard operations on stored data.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    /** Runs an operation on data entities or on the stored entities with the given pks. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataOrPks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // the voucher operations a bill declares ("operations": key to previewvoucher or generatevoucher) run the engine
        com.alibaba.fastjson.JSONObject declared = type.getMeta() == null ? null : type.getMeta().getJSONObject("operations");
        String declaredType = declared == null ? null : declared.getString(operationKey);
        if ("previewvoucher".equals(declaredType) || "generatevoucher".equals(declaredType)) {
            Object[] pks = new Object[dataOrPks.length];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = dataOrPks[i] instanceof DynamicObject ? ((DynamicObject) dataOrPks[i]).getPkValue() : dataOrPks[i];
            }
            return "previewvoucher".equals(declaredType) ? kd.fi.ai.mservice.builder.VoucherBuilder.preview(entityNumber, pks, option)
                    : kd.fi.ai.mservice.builder.VoucherBuilder.generate(entityNumber, pks, option);
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object o : dataOrPks) {
            DynamicObject obj = o instanceof DynamicObject ? (DynamicObject) o : EntityStore.loadById(type, o);
            if (obj != null) {
                objs.add(obj);
            }
        }
        OperationResult result = new OperationResult();
        String status = statusOf(operationKey);
        switch (operationKey) {
            case "save":
                break;
            case "delete":
                for (DynamicObject obj : objs) {
                    EntityStore.delete(entityNumber, new QFilter[] {new QFilter("id", "=", obj.getPkValue())});
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                return result;
            case "enable":
            case "disable":
                for (DynamicObject obj : objs) {
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
                break;
            default:
                if (status == null) {
                    objs.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
                    return result;
                }
                String field = type.getProperty("billstatus") != null ? "billstatus" : "status";
                for (DynamicObject obj : objs) {
                    obj.set(field, status);
                }
        }
        EntityStore.save(objs.toArray(new DynamicObject[0]));
        objs.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        return result;
    }

    /** The status an operation sets: submit B, audit C, unsubmit and unaudit back to A. */
    private static String statusOf(String operationKey) {
        switch (operationKey) {
            case "submit":
            case "unaudit":
                return "submit".equals(operationKey) ? "B" : "A";
            case "audit":
                return "C";
            case "unsubmit":
                return "A";
            default:
                return null;
        }
    }
}
