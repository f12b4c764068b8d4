/*
 * Checks that running generatebizvoucher on an open ai_midbizvoucher bill reloads it. The business
 * voucher number is changed directly in the database, and the page must then show the stored
 * value.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MidBizVoucherEditTest {

    @Test
    void generatingBizVoucherRefreshesTheBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ai_midbizvoucher");
        bill.set("billno", "MID-1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormView view = Host.openBill("ai_midbizvoucher", bill.getPkValue());
        // the generation writes the business voucher number behind the open page
        DB.execute(DBRoute.of("ai"), "update t_ai_midbizvoucher set fbizvoucherno = ? where fid = ?",
                new Object[] {"BIZ-1", bill.getPkValue()});
        // If the bill were not reloaded after the operation, the model would keep the value read
        // when the page opened, and bizvoucherno would not be "BIZ-1".
        view.invokeOperation("generatebizvoucher");
        assertEquals("BIZ-1", view.getModel().getValue("bizvoucherno"));
    }
}
