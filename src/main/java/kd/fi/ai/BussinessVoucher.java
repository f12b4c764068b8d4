package kd.fi.ai;

/**
 * 业务凭证（ai_bizvoucher）的字段标识
 */
public class BussinessVoucher {

    /**
     * 基础资料字段的内码字段标识，如 currency 的 currency_id
     */
    public static String id_(String field) {
        // No check is made, so null gives "null_id" and "" gives "_id".
        return field + "_id";
    }
}
