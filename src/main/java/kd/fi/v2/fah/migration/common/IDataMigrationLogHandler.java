/*
 * Sink for one migration task's log lines; ZipFormatMigrationHelper calls flush once after all
 * items are processed.
 */
package kd.fi.v2.fah.migration.common;

import kd.fi.v2.fah.log.LogLevelEnum;

/**
 * 迁入迁出任务的日志
 */
public interface IDataMigrationLogHandler {

    void log(DataMigrationContext context, LogLevelEnum level, String message);

    /**
     * 任务结束时保存日志
     */
    void flush(DataMigrationContext context);
}
