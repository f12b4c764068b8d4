/*
 * Tests the list of build-report heads "ai_newbuildreporthead". Its detail button works only on a
 * single selected head that has entry rows, and then opens the entry list for that head. The
 * "opdate" link opens the dynamic report form carrying the head's voucher number. Messages
 * accumulate in order, so each refusal is read by its index.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AiNewBuildReportListTest {

    /**
     * Saves a head that carries only a voucher number.
     */
    private static DynamicObject head(String glNo) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreporthead");
        head.set("glvoucherno", glNo);
        SaveServiceHelper.save(new DynamicObject[] {head});
        return head;
    }

    @Test
    void showsTheDetailRowsAndOpensAReport() {
        DynamicObject head = head("NBR-GL-1");
        DynamicObject empty = head("NBR-GL-2");
        // Two entry rows are tied to the first head through buildreportheadid; the second head
        // gets none.
        for (String item : new String[] {"account", "amount"}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreportentry");
            row.set("buildreportheadid", head.getPkValue());
            row.set("checkitem", item);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }

        ListView list = Host.openList("ai_newbuildreporthead");
        list.selectRows(head.getPkValue(), empty.getPkValue());
        // Two heads selected at once are refused.
        list.itemClick("toolbarap", "showdetail", "showdetail");
        assertEquals("不支持批量查看。", list.getMessages().get(0));

        list.selectRows(empty.getPkValue());
        list.itemClick("toolbarap", "showdetail", "showdetail");
        assertEquals("没有明细分录。", list.getMessages().get(1));

        list.selectRows(head.getPkValue());
        list.itemClick("toolbarap", "showdetail", "showdetail");
        ListView detail = (ListView) list.getLastChild();
        assertEquals("ai_newbuildreportentry", detail.getBillFormId());
        assertEquals(2, detail.getRows().size());

        // The head's display row is found by scanning; the loop assumes the head is listed.
        int row = 0;
        while (!head.getPkValue().equals(list.getRows().get(row).getPkValue())) {
            row++;
        }
        list.hyperLinkClick("opdate", row);
        FormView report = list.getLastChild();
        assertEquals("ai_buildreport_dyn", report.getFormShowParameter().getFormId());
        assertEquals("NBR-GL-1", report.getModel().getValue("glvoucherno"));
        // Opening the detail list and the report adds no message, so only the two refusals are
        // recorded.
        assertTrue(list.getMessages().size() == 2);
    }
}
