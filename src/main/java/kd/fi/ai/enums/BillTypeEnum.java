/*
 * Maps each source kind to its stored code: "1" for bills and "2" for events.
 */
package kd.fi.ai.enums;

/**
 * 标准事件分录的来源类型：单据或会计事件
 */
public enum BillTypeEnum {
    BILL("1"),
    EVENT("2");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
