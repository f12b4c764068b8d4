/*
 * Tests voucher preview from the template editor. A template is built in memory as a VCHTemplate
 * with one business group holding a debit entry and a credit entry on ar_finarbill. It is
 * serialized into fxml, stored, and opened in the editor by pkvalue. One test picks a bill from
 * the list the preview button opens and checks the resulting ai_previewvoucher form. The other
 * calls VchTempletePreVoucher.preViewVoucher directly and shows that the creating org decides
 * which bills preview can use.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;

class VchTempletePreVoucherTest {

    /**
     * Saves a record from alternating name/value pairs and returns it with its key set; an odd
     * count throws when reading past the array end.
     */
    private static DynamicObject stored(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Builds one entry with a fixed account key, the bill field amount as its original amount and
     * the explanation AR plus dc. A dc of D maps to direction 1 and any other text to -1, so C
     * becomes a credit.
     */
    private static VchTplEntry entry(Object accountId, String dc) {
        VchTplEntry entry = new VchTplEntry();
        entry.getAcctsSet().setConstid((Long) accountId);
        entry.setOriAmountSet("amount");
        entry.setExplanationSet("AR " + dc);
        VchTplDc direction = new VchTplDc();
        direction.setDc("D".equals(dc) ? "1" : "-1");
        direction.setDcName(dc);
        entry.getDcs().getItems().add(direction);
        return entry;
    }

    /**
     * Both entries sit in one business group, debit first, so preview rows 0 and 1 follow that
     * order. The stored fxml is the json value of the map serializeToString returns, and both
     * tests use the number VTP-T1.
     */
    private static DynamicObject template(DynamicObject org, Object debitAccount, Object creditAccount) {
        VCHTemplate tpl = new VCHTemplate();
        tpl.setSourceBill("ar_finarbill");
        VchTplBizGroup group = new VchTplBizGroup();
        group.getVchEntrys().add(entry(debitAccount, "D"));
        group.getVchEntrys().add(entry(creditAccount, "C"));
        tpl.getBizGroups().add(group);
        return stored("ai_vchtemplate", "number", "VTP-T1", "createorg", org, "fsourcebill", "ar_finarbill",
                "fxml", tpl.serializeToString().get("json"));
    }

    @Test
    void previewOfAChosenBillShowsTheVoucherTheTemplateBuilds() {
        DynamicObject org = stored("bos_org", "number", "VTP-ORG");
        DynamicObject receivable = stored("bd_accountview", "number", "VTP-1122");
        DynamicObject income = stored("bd_accountview", "number", "VTP-6001");
        DynamicObject tpl = template(org, receivable.getPkValue(), income.getPkValue());
        DynamicObject bill = stored("ar_finarbill", "billno", "VTP-AR-1", "org", org, "amount", new BigDecimal("250"));

        FormView edit = Host.open("ai_vchtemplateedit", Map.of("pkvalue", tpl.getPkValue().toString()));
        edit.getModel().setValue("fsourcebill", "ar_finarbill");
        edit.itemClick("toolbarap", "previewvoucher", null);
        ListView bills = (ListView) edit.getLastChild();
        // The preview button opens a list of the source bill; returning the selected bill and
        // closing the list leads to the preview form.
        assertEquals("ar_finarbill", bills.getBillFormId());
        bills.selectRows(bill.getPkValue());
        bills.returnDataToParent(bills.getSelectedRows());
        bills.close();

        FormView preview = edit.getLastChild();
        assertEquals("ai_previewvoucher", preview.getFormShowParameter().getFormId());
        // The preview voucher takes the bill's org and has one row per template entry, with the
        // debit entry's account in row 0. Row 0 shows 250 as debit and row 1 as credit, and the
        // save button is hidden.
        assertEquals(org.getPkValue(), ((DynamicObject) preview.getModel().getValue("org")).getPkValue());
        assertEquals(2, preview.getModel().getEntryRowCount("entries"));
        assertEquals(receivable.getPkValue(), ((DynamicObject) preview.getModel().getValue("account", 0)).getPkValue());
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) preview.getModel().getValue("debitlocal", 0)));
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) preview.getModel().getValue("creditlocal", 1)));
        assertEquals("AR C", preview.getModel().getValue("edescription", 1));
        assertFalse(preview.isVisible("save"));
    }

    @Test
    void previewOfTheTemplatesOrgRunsOnItsBillsOrSaysThereIsNone() {
        DynamicObject org = stored("bos_org", "number", "VTP-ORG2");
        DynamicObject other = stored("bos_org", "number", "VTP-ORG3");
        DynamicObject cash = stored("bd_accountview", "number", "VTP-1001");
        DynamicObject tpl = template(org, cash.getPkValue(), cash.getPkValue());
        stored("ar_finarbill", "billno", "VTP-AR-2", "org", org, "amount", new BigDecimal("80"));
        // The org field is added to the business org fields of the cached configuration for
        // ar_finarbill; the calls below then find bills only for a matching creating org.
        kd.fi.ai.dap.DapCache.getDapConfigCache("ar_finarbill").getBizOrgFields().add("org");

        FormView edit = Host.open("ai_vchtemplateedit", Map.of("pkvalue", tpl.getPkValue().toString()));
        edit.getModel().setValue("fsourcebill", "ar_finarbill");
        // With the creating org set to other, no bill of that org exists, and preview posts its
        // no-data message.
        edit.getModel().setValue("createorg", other);
        VchTempletePreVoucher.preViewVoucher(edit, tpl.getPkValue().toString());
        assertTrue(edit.getMessages().contains("单据没有符合条件数据，无法预览。"));

        // Switching back to org finds the bill of 80, which the preview debits in row 0.
        edit.getModel().setValue("createorg", org);
        VchTempletePreVoucher.preViewVoucher(edit, tpl.getPkValue().toString());
        FormView preview = edit.getLastChild();
        assertEquals("ai_previewvoucher", preview.getFormShowParameter().getFormId());
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) preview.getModel().getValue("debitlocal", 0)));
    }
}
