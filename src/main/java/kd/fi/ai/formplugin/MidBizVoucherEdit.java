/*
 * Bill plugin that reloads the form after a successful generatebizvoucher operation, so the
 * generated voucher data shows without a manual refresh.
 */
package kd.fi.ai.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class MidBizVoucherEdit extends AbstractBillPlugIn {
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 生成业务凭证成功后刷新界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //操作标识
        if ("generatebizvoucher".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
