/*
 * Names the background task types for data model migration export and import, each with the type
 * string written to task logs.
 */
package kd.fi.v2.fah.constant.enums.task;

/**
 * 后台任务类型，stringValue 为日志中的任务类型
 */
public enum BackgroundTaskTypeEnum {
    Ext_DataModel_Migration_Export("ext_datamodel_export"),
    Ext_DataModel_Migration_Import("ext_datamodel_import");

    private final String stringValue;

    BackgroundTaskTypeEnum(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
