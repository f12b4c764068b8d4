/*
 * Pairs each permission item with its fixed permission id string, which getPermId returns.
 */
package kd.fi.ai.enums;

/**
 * 权限项
 */
public enum PermissonType {
    /** 查看 */
    VIEW("47150e89000000ac"),
    /** 新增 */
    NEW("47156aff000000ac");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
