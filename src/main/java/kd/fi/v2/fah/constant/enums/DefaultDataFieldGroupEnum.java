/*
 * Lists the default field groups, each with a group key, a display name and a stored group type.
 * Groups are looked up by key or by stored type, and both lookups fall back to CUSTOM.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 数据模型的默认字段分组，key 为分组编码
 */
public enum DefaultDataFieldGroupEnum {
    SYSTEM("system", "系统字段", "0"),
    HEAD("head", "数据头", "1"),
    ENTRY("entry", "数据分录", "2"),
    CUSTOM("custom", "自定义分组", "3");

    private final String key;
    /** 分组名称 */
    private final String value;
    /** 分组类型的存储值（分组表的 grouptype） */
    private final String code;

    DefaultDataFieldGroupEnum(String key, String value, String code) {
        this.key = key;
        this.value = value;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按分组编码取默认分组，不是默认分组的为 CUSTOM
     */
    public static DefaultDataFieldGroupEnum getEnumByNumber(String number) {
        for (DefaultDataFieldGroupEnum group : values()) {
            // Comparing from the constant's side means a null number simply fails to match and
            // ends at CUSTOM; "entry" gives ENTRY.
            if (group.key.equals(number)) {
                return group;
            }
        }
        return CUSTOM;
    }

    /**
     * 按分组类型的存储值取默认分组
     */
    public static DefaultDataFieldGroupEnum getEnumByCode(String code) {
        for (DefaultDataFieldGroupEnum group : values()) {
            if (group.code.equals(code)) {
                return group;
            }
        }
        // Any unknown or null type, as well as "3", yields CUSTOM.
        return CUSTOM;
    }
}
