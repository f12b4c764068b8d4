/*
 * Lists background task states, each mapped to the single-digit code written to logs.
 */
package kd.fi.v2.fah.task.status;

/**
 * 后台任务状态，code 为日志中的状态；WAIN 为完成但有警告
 */
public enum TaskStatusEnum {
    PROCESSING("0"),
    COMPLETED("1"),
    WAIN("2"),
    FAILURE("3");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
