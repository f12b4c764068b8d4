/*
 * Each logged line is an array of the level, the task status at the moment of logging, and the
 * message. flush passes the whole buffer to BgTaskLogDao in one call.
 */
package kd.fi.v2.fah.migration.datamodels;

import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;

/**
 * 数据模型迁入迁出日志：任务结束时按任务id存入后台任务日志
 */
public class DataModelMigrationLogHandler implements IDataMigrationLogHandler {
    private final List<Object[]> details = new ArrayList<>();

    @Override
    public void log(DataMigrationContext context, LogLevelEnum level, String message) {
        details.add(new Object[]{level, context.getTaskStatus(), message});
    }

    @Override
    public void flush(DataMigrationContext context) {
        BgTaskLogDao.saveTaskLog(context.getTaskId(), context.getTaskType(), context.getTaskStatus(), details);
        // Emptying the buffer lets the same handler be flushed again without saving earlier lines
        // twice.
        details.clear();
    }
}
