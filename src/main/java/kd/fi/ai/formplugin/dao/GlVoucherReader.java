/*
 * Checks whether a general-ledger voucher with the given id still exists, using an existence query
 * on gl_voucher.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账凭证读取
 */
public class GlVoucherReader {
    private static final String FormKey_GLVOUCHER = "gl_voucher";

    /**
     * 凭证是否仍存在
     */
    public static boolean isExist(long voucherId) {
        return QueryServiceHelper.exists(FormKey_GLVOUCHER, new QFilter[] {new QFilter("id", "=", voucherId)});
    }
}
