/*
 * Lists the three levels of a task log, from Info through Warn to Error.
 */
package kd.fi.v2.fah.log;

/**
 * 任务日志级别
 */
public enum LogLevelEnum {
    Info,
    Warn,
    Error
}
