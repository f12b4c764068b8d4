/*
 * Writes and reads import log records for flex-domain data, using a generated id as the batch
 * number. A caller takes an id from genGlobalLongId, logs the import under it and later queries
 * that batch's status.
 */
package kd.fi.v2.fah.dao;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormConstant;

/**
 * 弹性域数据（值集、值映射）的引入日志
 */
public class FahImportLogDao {

    /**
     * 新的全局 id，用作一次引入的批次号
     */
    public static Long genGlobalLongId() {
        // The id comes from the database id generator keyed by the import log table name.
        return DB.genLongId("t_fah_flex_importlog");
    }

    /**
     * 登记一次引入
     */
    public static void insertImportLog(Long batchId, String sourceType, Long dataTypeId, String status, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_FLEX_IMPORTLOG);
        log.set("batchid", batchId);
        log.set("sourcetype", sourceType);
        log.set("datatypeid", dataTypeId);
        log.set("status", status);
        log.set("message", message);
        // Creator and creation time are taken from the current user and the clock, not from the
        // caller.
        log.set("creator", ContextUtil.getUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 某批次引入的状态，没有该批次返回 null
     */
    public static String queryImportLog(Long batchId) {
        DynamicObject log = QueryServiceHelper.queryOne(FormConstant.FAH_FLEX_IMPORTLOG, "status",
                new QFilter[]{new QFilter("batchid", "=", batchId)});
        return log == null ? null : log.getString("status");
    }
}
