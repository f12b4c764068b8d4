/*
 * Names the display properties of a base-data field by their property string and by localized
 * label, with lookups in both directions.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础资料字段的显示属性：名称、编码、编码+名称
 */
public enum DisPlayPropEnum {
    NAME("name"),
    NUMBER("number"),
    NUMBERANDNAME("number,name");

    private final String number;

    DisPlayPropEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // NUMBERANDNAME is the only constant that reaches the default branch.
        switch (this) {
            case NAME:
                return ResManager.loadKDString("显示名称", "DisPlayPropEnum_0", "fi-ai-formplugin");
            case NUMBER:
                return ResManager.loadKDString("显示编码", "DisPlayPropEnum_1", "fi-ai-formplugin");
            default:
                return ResManager.loadKDString("显示编码+名称", "DisPlayPropEnum_2", "fi-ai-formplugin");
        }
    }

    public static DisPlayPropEnum getEnumByNumber(String number) {
        for (DisPlayPropEnum prop : values()) {
            // The match is exact, so "number,name" gives NUMBERANDNAME, while "name,number" or
            // null gives null.
            if (prop.number.equals(number)) {
                return prop;
            }
        }
        return null;
    }

    public static DisPlayPropEnum getEnumByName(String name) {
        for (DisPlayPropEnum prop : values()) {
            // Labels are compared as loaded for the current language, so a label in another
            // language finds nothing.
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * 显示属性标识对应的名称，未知时为null
     */
    public static String getNameByNumber(String number) {
        DisPlayPropEnum prop = getEnumByNumber(number);
        return prop == null ? null : prop.getName();
    }
}
