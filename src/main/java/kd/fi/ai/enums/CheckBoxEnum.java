/*
 * A single constant giving "1" as the stored value of a ticked checkbox.
 */
package kd.fi.ai.enums;

/**
 * 复选框的存储值
 */
public enum CheckBoxEnum {
    TRUE("1");

    private final String value;

    CheckBoxEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
