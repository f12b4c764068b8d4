/*
 * Gives each application version a one-byte stored code: 0 for old, 1 for new.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 数据模型所属的应用版本：旧版（会计事件模型）或新版（外部数据模型），code 为存储值
 */
public enum AppVersionEnum {
    OLD_APP((byte) 0),
    NEW_APP((byte) 1);

    private final byte code;

    AppVersionEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
