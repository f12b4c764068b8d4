/*
 * Pairs each field creation type with the lowercase string stored for it.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 字段的创建方式：系统预置或用户自定义，name 为存储值
 */
public enum CreateTypeEnum {
    PRESET("preset"),
    CUSTOM("custom");

    private final String name;

    CreateTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
