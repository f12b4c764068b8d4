/*
 * Opens one voucher read-only in a new main tab from the given view, passing the org id as custom
 * parameter "org".
 */
package kd.fi.ai.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 联查单张凭证
 */
public class TraceSingleVoucherUtil {

    /**
     * 在新页签中以查看状态打开凭证
     */
    public static void showVoucher(long voucherId, long orgId, IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("gl_voucher");
        // The voucher is opened by primary key, so voucherId must be a gl_voucher id.
        showParameter.setPkId(voucherId);
        showParameter.setCustomParam("org", orgId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }
}
