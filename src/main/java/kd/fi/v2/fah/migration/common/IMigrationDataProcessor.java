/*
 * Imports one deserialized item; ZipFormatMigrationHelper merges the returned statuses into one
 * task status.
 */
package kd.fi.v2.fah.migration.common;

import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * 迁入一条数据，返回其结果状态
 */
public interface IMigrationDataProcessor<T> {

    TaskStatusEnum process(DataMigrationContext context, IDataMigrationLogHandler logHandler, T data);
}
