/*
 * Defines the value types a field can hold, each with a one-byte stored code and a flex-value
 * column position. Types are resolved from stored codes or from bill field type names.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 数据类型，code 为存储值（如结构属性的 attdatatype）。
 * flexValueColumnSeqNo 为弹性域值所在的数据位置：1 文本字段（ftxtattr*），0 ID字段（fidattr*），-1 不限。
 */
public enum DataValueTypeEnum {
    /**
     * Inside this enum the constant String obscures java.lang.String wherever an expression is
     * expected, which is why the static String calls below are written fully qualified.
     */
    String((byte) 1, 1),
    Decimal((byte) 2, -1),
    Date((byte) 3, -1),
    Bool((byte) 4, -1),
    BaseProp((byte) 5, 0),
    AssistProp((byte) 6, 0),
    BillNo((byte) 7, -1),
    FahValueSet((byte) 8, 1),
    Kingdee_AccountTable((byte) 9, 1),
    Kingdee_AcctAssistDim((byte) 10, 0),
    Kingdee_BillDropDownList((byte) 11, 1),
    Kingdee_CashFlow((byte) 12, 1);

    private final byte code;
    private final int flexValueColumnSeqNo;

    DataValueTypeEnum(byte code, int flexValueColumnSeqNo) {
        this.code = code;
        this.flexValueColumnSeqNo = flexValueColumnSeqNo;
    }

    public byte getCode() {
        return code;
    }

    public int getFlexValueColumnSeqNo() {
        return flexValueColumnSeqNo;
    }

    /**
     * 按存储值取类型，如 "8" 为数据值集；未知或为空返回 null
     */
    public static DataValueTypeEnum getEnum(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (DataValueTypeEnum value : values()) {
            // Both sides are compared as decimal text, so " 8 " finds FahValueSet after trimming,
            // but "08" finds nothing.
            if (java.lang.String.valueOf(value.code).equals(code.trim())) {
                return value;
            }
        }
        return null;
    }

    /**
     * 按存储值取类型；未知或为空返回 null
     */
    public static DataValueTypeEnum getEnum(Byte code) {
        // A Byte 8 becomes "8" and resolves exactly like the text form.
        return code == null ? null : getEnum(java.lang.String.valueOf(code));
    }

    /**
     * 按单据字段的类型名取类型，如 decimal 为 Decimal、basedata 为 BaseProp；其他类型为 String
     */
    public static DataValueTypeEnum getEnumByNumber(java.lang.String number) {
        if (number == null) {
            return String;
        }
        // Matching ignores case, so "Amount" or "QTY" yields Decimal, while an unknown name such
        // as "text" falls through to String.
        switch (number.toLowerCase()) {
            case "decimal":
            case "amount":
            case "price":
            case "qty":
            case "integer":
                return Decimal;
            case "date":
            case "datetime":
                return Date;
            case "boolean":
            case "checkbox":
                return Bool;
            case "basedata":
                return BaseProp;
            case "assistant":
                return AssistProp;
            case "billno":
                return BillNo;
            default:
                return String;
        }
    }
}
