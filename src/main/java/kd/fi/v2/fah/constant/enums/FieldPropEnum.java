/*
 * Names the configurable properties of a data model field by their camel-case key and looks a
 * property up by that key.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 数据模型字段的属性，number 为属性标识
 */
public enum FieldPropEnum {
    MAXLENGTH("maxLength"),
    SCALE("scale"),
    DATEFORMAT("dateFormat"),
    DISPLAY("displayProp"),
    DEFVALUE("defValue"),
    DEFVALUEDESIGN("defValueDesign"),
    FIELDDESCRIPTION("fieldDescription");

    private final String number;

    FieldPropEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 按属性标识取属性，未知时为null
     */
    public static FieldPropEnum getEnumByNumber(String number) {
        for (FieldPropEnum prop : values()) {
            // Case matters: "maxLength" gives MAXLENGTH, but "maxlength" gives null.
            if (prop.number.equals(number)) {
                return prop;
            }
        }
        return null;
    }
}
