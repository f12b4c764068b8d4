/*
 * Runs direct SQL on the fi route, plus entity saves, to expire external data, remove blocking and
 * unfinished entry rows, append entry rows to new-version data and store validation errors. The
 * SQL methods build one ? placeholder per value with marks. They return at once on null or empty
 * input, since an empty list would produce an in () clause, which SQL does not accept.
 */
package kd.fi.v2.fah.dao.biz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * 外部数据的保存、失效与清理
 */
public class ExtDataSaveHelper {

    private static final DBRoute ROUTE = DBRoute.of("fi");

    /** 外部数据的失效状态 */
    private static final String STATUS_EXPIRED = "2";

    /**
     * 外部数据头（ai_event）置为失效
     */
    public static void updateToExpired(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(ids.size() + 1);
        // The status is added first because its placeholder precedes the in list; the ids follow
        // in collection order.
        params.add(STATUS_EXPIRED);
        params.addAll(ids);
        // For three ids the statement ends with in (?,?,?) and receives four parameters.
        DB.execute(ROUTE, "update t_ai_event set fstatus = ? where fid in (" + marks(ids.size()) + ")", params.toArray());
    }

    /**
     * 新版模型：模型物理表中这些编码的数据置为失效
     */
    public static void updateToExpired(String tableName, List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(numbers.size() + 1);
        params.add(STATUS_EXPIRED);
        params.addAll(numbers);
        // The table name is joined into the statement text, while the status and numbers go in as
        // parameters.
        DB.execute(ROUTE, "update " + tableName + " set fstatus = ? where fnumber in (" + marks(numbers.size()) + ")", params.toArray());
    }

    /**
     * 删除这些外部数据等待生成凭证的阻塞记录
     */
    public static void deleteBlock(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DB.execute(ROUTE, "delete from t_fah_eventblock where feventid in (" + marks(ids.size()) + ")", ids.toArray());
    }

    /**
     * 删除这些外部数据未完成（追加中）的分录数据；新旧模型追加的分录都记在 ai_event_en
     */
    public static void deleteUnfinishedEntryData(Collection<Long> ids, String modelNumber, boolean isNewModel) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DB.execute(ROUTE, "delete from t_ai_event_en where feventid in (" + marks(ids.size()) + ")", ids.toArray());
    }

    /**
     * 新版模型：数据包中的分录行追加到外部数据（模型数据实体）已有的分录之后
     */
    public static void appendEntries(SimpleDynamicObject sdo) {
        if (sdo == null || sdo.getEntries().isEmpty()) {
            return;
        }
        // The whole record is loaded by the package id from the metadata entity that
        // getMetaEntityNumber gives for the package's entity number, so new rows land after the
        // existing ones.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(sdo.get("id"), DataModelDaoImpl.getMetaEntityNumber(sdo.getEntityNumber()));
        for (Map.Entry<String, List<SimpleDynamicObject>> entry : sdo.getEntries().entrySet()) {
            // Each entry key must name an entry collection of that entity.
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getKey());
            for (SimpleDynamicObject row : entry.getValue()) {
                DynamicObject newRow = rows.addNew();
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    // seq is left out so incoming row numbers are not written onto the appended
                    // rows, and keys the row type lacks are dropped instead of set.
                    if (!"seq".equals(value.getKey()) && newRow.containsProperty(value.getKey())) {
                        newRow.set(value.getKey(), value.getValue());
                    }
                }
            }
        }
        // All appended entries are saved in one call.
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * 保存校验错误（未处理状态）
     */
    public static void saveErrorMsg(List<MsgInfo> msgInfos) {
        if (msgInfos == null || msgInfos.isEmpty()) {
            return;
        }
        List<DynamicObject> errors = new ArrayList<>(msgInfos.size());
        for (MsgInfo msgInfo : msgInfos) {
            DynamicObject error = BusinessDataServiceHelper.newDynamicObject("fah_ext_data_err");
            error.set("dataid", msgInfo.getDataId());
            error.set("fieldid", msgInfo.getFieldId());
            error.set("msg", msgInfo.getMsg());
            error.set("status", "0");
            errors.add(error);
        }
        // All errors go in one save call.
        SaveServiceHelper.save(errors.toArray(new DynamicObject[0]));
    }

    private static String marks(int count) {
        // marks(3) gives ?,?,?.
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
