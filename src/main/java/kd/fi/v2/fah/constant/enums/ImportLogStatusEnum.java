/*
 * Gives each import log status its stored code: 0 processing, 1 succeeded, 2 failed.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 引入日志状态
 */
public enum ImportLogStatusEnum {
    PROCESSING("0"),
    SUCCEED("1"),
    FAILED("2");

    private final String code;

    ImportLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
