/*
 * Tests the ai_checkrebilltodaptracker form, which copies ai_daptracker rows recorded for main
 * bills onto paired bills. The header names the main and paired bill types, and each entry row
 * pairs a main bill number with a paired bill number. Clicking check reports how many rows were
 * copied. Copied rows keep the voucher and operation and take the paired bill's id and type.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CheckRebillToDapTrackerDataTest {

    /**
     * Saves a bill holding only its number, which the entry rows refer to.
     */
    private static DynamicObject bill(String entity, String no) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(entity);
        b.set("billno", no);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /**
     * A tracker row linking a voucher id to a source bill, with no other fields set.
     */
    private static void track(DynamicObject source, long voucherId) {
        DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        tracker.set("voucherid", voucherId);
        tracker.set("sourcebillid", source.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {tracker});
    }

    @Test
    void copiesTrackerRowsOfMainBillsToTheirPairedBills() {
        DynamicObject bus = bill("ar_busbill", "CRB-BUS-1");
        DynamicObject fin = bill("ar_finarbill", "CRB-FIN-1");
        // A tracker with a voucher and an operation set, so the copy can be checked for both.
        DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        tracker.set("voucherid", 4711L);
        tracker.set("sourcebillid", bus.getPkValue());
        tracker.set("vchtemplateid", 9L);
        tracker.set("oper", "add");
        SaveServiceHelper.save(new DynamicObject[] {tracker});

        FormView view = Host.open("ai_checkrebilltodaptracker");
        // With no types or rows filled in, check gives exactly these two messages and copies
        // nothing.
        view.click("check");
        assertEquals(java.util.List.of("A!!!", "success!   size:0"), view.getMessages());

        view.getModel().setValue("main", "ar_busbill");
        view.getModel().setValue("reloper", "ar_finarbill");
        view.getModel().setValue("mainno", "CRB-BUS-1", 0);
        view.getModel().setValue("reloperno", "CRB-FIN-1", 0);
        view.click("check");
        // Messages accumulate on the view, so the second click's result is the third message.
        assertEquals("success!   size:1", view.getMessages().get(2));

        // Copies are found through the paired bill's id, which they carry as the source bill id.
        DynamicObjectCollection copied = QueryServiceHelper.query("ai_daptracker", "voucherid,billtype,vchtemplateid,oper",
                new QFilter("sourcebillid", "=", fin.getPkValue()).toArray());
        assertEquals(1, copied.size());
        assertEquals(4711L, copied.get(0).getLong("voucherid"));
        assertEquals("ar_finarbill", copied.get(0).getString("billtype"));
        assertEquals("add", copied.get(0).getString("oper"));
    }

    @Test
    void copiesEveryTrackerRowOfABillAndNoneForAnUnknownPair() {
        DynamicObject bus = bill("ar_busbill", "CRB-BUS-2");
        DynamicObject fin = bill("ar_finarbill", "CRB-FIN-2");
        // Nine tracker rows for one bill; all nine are expected to be copied.
        for (long voucher = 1; voucher <= 9; voucher++) {
            track(bus, voucher);
        }
        // This bill's pair number in the entry matches no stored bill, so no copy may appear for
        // its voucher.
        track(bill("ar_busbill", "CRB-BUS-3"), 4712L);

        FormView view = Host.open("ai_checkrebilltodaptracker");
        view.getModel().setValue("main", "ar_busbill");
        view.getModel().setValue("reloper", "ar_finarbill");
        view.getModel().setValue("mainno", "CRB-BUS-2", 0);
        view.getModel().setValue("reloperno", "CRB-FIN-2", 0);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("mainno", "CRB-BUS-3", 1);
        view.getModel().setValue("reloperno", "CRB-FIN-NONE", 1);
        view.click("check");
        // The single message counts nine: every row of the first pair, and nothing for the
        // unmatched second row.
        assertEquals(java.util.List.of("success!   size:9"), view.getMessages());
        assertEquals(9, QueryServiceHelper.query("ai_daptracker", "id",
                new QFilter("sourcebillid", "=", fin.getPkValue()).toArray()).size());
        assertEquals(0, QueryServiceHelper.query("ai_daptracker", "id",
                new QFilter("voucherid", "=", 4712L).and(new QFilter("billtype", "=", "ar_finarbill")).toArray()).size());
    }
}
