package kd.fi.v2.fah.constant.enums;

/**
 * 数据模型的默认字段分组，key 为分组编码
 */
public enum DefaultDataFieldGroupEnum {
    SYSTEM("system"),
    HEAD("head"),
    ENTRY("entry"),
    CUSTOM("custom");

    private final String key;

    DefaultDataFieldGroupEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
