/*
 * Tests the build-report list "ai_buildreport": its filters, link columns and hidden clear button.
 * The source-bill filter offers the registered bill, and its picker is filtered on the "voucher"
 * property. "glvoucherno" opens the voucher bill, "sourcebillno" opens the source bill from the
 * report's stored form id and bill id, and the check toolbar item opens "ai_checkdata". Once the
 * voucher is deleted, its link throws a business exception instead of opening.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.host.Host;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

class BuildReportListTest {

    /**
     * Display index of the row with this primary key, or -1 if it is not listed.
     */
    private static int rowOf(ListView list, Object pk) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (pk.equals(list.getRows().get(i).getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void filtersAndLinksOpenTheReportsVoucherAndSourceBill() {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "ar_busbill");
        entity.set("number", "ar_busbill");
        entity.set("name", "AR business bill");
        // The voucher flag is set on the entity, the same property the source-bill picker filters
        // on.
        entity.set("voucher", true);
        SaveServiceHelper.save(new DynamicObject[] {entity});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "BRL-ORG");
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", "BRL-GL-1");
        voucher.set("org", org);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_busbill");
        bill.set("billno", "BRL-AR-1");
        bill.set("org", org);
        // The org is saved in the same batch as the voucher and bill that refer to it.
        SaveServiceHelper.save(new DynamicObject[] {org, voucher, bill});
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
        report.set("billno", "BRL-R1");
        report.set("glvoucher", voucher.getPkValue());
        // The report holds the voucher's key, the source bill's id and the source form id; the two
        // links read these.
        report.set("fsourcebillid", bill.getPkValue());
        report.set("sourcebill", "ar_busbill");
        SaveServiceHelper.save(new DynamicObject[] {report});

        ListView list = Host.openList("ai_buildreport");
        CommonFilterColumn sourceBill = (CommonFilterColumn) list.getFilterColumns().stream()
                .filter(c -> "sourcebill.name".equals(c.getFieldName())).findFirst().get();
        assertTrue(sourceBill.getComboItems().stream().anyMatch(c -> "ar_busbill".equals(c.getValue())));
        QFilter f7 = ((FilterContainer) list.getControl("filtercontainerap")).beforeF7Select("sourcebill.name").get(0);
        assertEquals("voucher", f7.getProperty());
        assertTrue(list.getListColumns().stream().filter(IListColumn::isHyperlink).anyMatch(c -> "sourcebillno".equals(c.getListFieldKey())));
        assertFalse(list.isVisible("clearreport"));
        // The shortcut payload [16,77] reveals the clear button.
        list.customEvent("clearreport", "shortCuts", "[16,77]");
        assertTrue(list.isVisible("clearreport"));

        int row = rowOf(list, report.getPkValue());
        list.hyperLinkClick("glvoucherno", row);
        // Forms are read by index 0, 1 and 2 because nothing else was opened from this list
        // earlier.
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("gl_voucher", shown.getFormId());
        assertEquals(voucher.getPkValue(), shown.getPkId());

        list.hyperLinkClick("sourcebillno", row);
        shown = (BillShowParameter) list.getShownForms().get(1);
        assertEquals("ar_busbill", shown.getFormId());
        assertEquals(bill.getPkValue(), shown.getPkId());

        list.itemClick("toolbarap", "check", null);
        assertEquals("ai_checkdata", list.getShownForms().get(2).getFormId());

        // The voucher is deleted behind the list's back, so the same link now fails with a
        // business exception.
        DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "=", voucher.getPkValue()).toArray());
        KDBizException gone = assertThrows(KDBizException.class, () -> list.hyperLinkClick("glvoucherno", row));
        assertEquals("凭证已经不存在。", gone.getMessage());
    }
}
