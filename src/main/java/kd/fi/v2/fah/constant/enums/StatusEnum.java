/*
 * Stores the publish state of a data model as A when unpublished and C when published.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 数据模型的发布状态，code 为存储值
 */
public enum StatusEnum {
    UNPUBLISHED("A"),
    PUBLISHED("C");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
