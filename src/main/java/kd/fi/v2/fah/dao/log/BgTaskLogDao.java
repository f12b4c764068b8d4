/*
 * Writes one background-task log record and its detail entries in a single save, then returns the
 * record's id. The overload without an id passes 0, so the platform assigns a new one.
 */
package kd.fi.v2.fah.dao.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * 后台任务日志
 */
public class BgTaskLogDao {

    /**
     * 保存一次任务的日志，明细为 {日志级别, 状态, 消息}
     */
    public static long saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum taskStatus, List<Object[]> details) {
        // 0 is the marker for "assign a new id".
        return saveTaskLog(0L, taskType, taskStatus, details);
    }

    /**
     * 以指定的任务id保存日志；id为0时取新id
     */
    public static long saveTaskLog(long taskId, BackgroundTaskTypeEnum taskType, TaskStatusEnum taskStatus, List<Object[]> details) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_BGTASK_LOG);
        // A nonzero id is set before saving, so the log record gets that id instead of a generated
        // one.
        if (taskId != 0L) {
            log.set("id", taskId);
        }
        log.set("tasktype", taskType.getStringValue());
        log.set("taskstatus", taskStatus.getCode());
        // Start and end are the same instant, so the record marks a moment rather than a duration.
        Date now = new Date();
        log.set("starttime", now);
        log.set("endtime", now);
        log.set("creator", RequestContext.get().getCurrUserId());
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // Each detail must hold at least three elements. The level in detail[0] is stored via
        // String.valueOf, so a LogLevelEnum value is stored by its name, such as "Error".
        for (Object[] detail : details) {
            DynamicObject entry = entries.addNew();
            entry.set("loglevel", String.valueOf(detail[0]));
            // A TaskStatusEnum is stored by its code, the same form as the header status; any
            // other value is stored as its text.
            entry.set("status", detail[1] instanceof TaskStatusEnum ? ((TaskStatusEnum) detail[1]).getCode() : String.valueOf(detail[1]));
            // A null message stays null instead of becoming the text "null".
            entry.set("message", detail[2] == null ? null : String.valueOf(detail[2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        // After the save this is either the id given by the caller or the one the platform
        // assigned.
        return (Long) log.getPkValue();
    }
}
