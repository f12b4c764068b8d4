package kd.fi.ai.enums;

/**
 * 外部数据的分页（提交）状态，对应 ai_event 的 paging 字段
 */
public enum EventPagingEnum {
    /** 已提交 */
    COMMIT("0"),
    /** 未提交（分页接入中，还可追加数据） */
    NO_COMMIT("1");

    /**
     * These are the stored paging codes, where "0" means committed and "1" means not committed.
     */
    private final String status;

    EventPagingEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
