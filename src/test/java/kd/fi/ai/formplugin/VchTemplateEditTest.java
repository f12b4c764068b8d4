/*
 * Runs the voucher template editor ai_vchtemplateedit end to end against stored data. Each test
 * saves an org, a book type, an account book linking them and the source bill entity. It then
 * opens a new template, passing the bill number, the creating org and the permitted orgs as
 * parameters. The entry row is filled through the model and through child dialogs, and the
 * template is saved with the toolbar. The tests check the stored fxml and messages, a reopen in
 * edit mode under the template's org, the refusal of an entry without direction, and a two-row
 * template whose preview balances debit and credit.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;

class VchTemplateEditTest {

    /**
     * Creates and saves a record from alternating name/value pairs. An odd count reads past the
     * array end and throws, and a name that is not a String throws ClassCastException.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** An org with a book of a book type, and the source bill ai_h6_srcbill. */
    private static DynamicObject[] orgAndBook(String prefix) {
        DynamicObject org = save("bos_org", "number", prefix + "ORG", "name", new LocaleString(prefix + " Org"));
        DynamicObject bookType = save("bd_accountbookstype", "number", prefix + "BT", "name", new LocaleString("Main"));
        // The account book is not returned; it ties the org to the book type, and the first test
        // expects that book type as the new template's default.
        save("gl_accountbook", "number", prefix + "BOOK", "org", org, "bookstype", bookType);
        save("bos_entityobject", "id", "ai_h6_srcbill", "number", "ai_h6_srcbill", "name", new LocaleString("Sales"));
        return new DynamicObject[] {org, bookType};
    }

    /**
     * permOrgs is a JSON array of org keys as strings with createorg as its only member; the first
     * test checks that the createorg field admits only that org.
     */
    private static FormView openNew(DynamicObject org) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", "ai_h6_srcbill");
        params.put("createorg", String.valueOf(org.getPkValue()));
        params.put("permOrgs", SerializationUtils.toJsonString(Arrays.asList(String.valueOf(org.getPkValue()))));
        return Host.open("ai_vchtemplateedit", params);
    }

    /** Fills the one entry row and the dates as their dialogs would; the original amount through its dialog. */
    private static void fillEntry(FormView view, boolean withDirection) {
        // The account is fixed to the constant id 4711, which the saved fxml must carry back.
        VchTplAccts accounts = new VchTplAccts();
        accounts.setSourcetype("fix");
        accounts.setConstid(4711L);
        accounts.setAcctName("1001 Cash");
        view.getModel().setValue("faccounts", SerializationUtils.toJsonString(accounts), 0);
        view.getModel().setValue("faccountdesc", "1001 Cash", 0);
        if (withDirection) {
            VchTplDcs dcs = new VchTplDcs();
            VchTplDc debit = new VchTplDc();
            debit.setDcName("Debit");
            dcs.getItems().add(debit);
            view.getModel().setValue("fdcvalue", SerializationUtils.toJsonString(dcs), 0);
            view.getModel().setValue("fdcdesc", "Debit", 0);
        } else {
            // the user clears the direction the new row got
            view.getModel().setValue("fdcvalue", "", 0);
            view.getModel().setValue("fdcdesc", "", 0);
        }
        // The original amount goes through the formula dialog, so foriamount is written by the
        // dialog's btnok; the local amount is set directly on the model.
        view.click("foriamountdesc");
        FormView formula = view.getLastChild();
        assertEquals("ai_formula", formula.getFormShowParameter().getFormId());
        formula.getModel().setValue("fexpression", "customer");
        formula.click("btnok");
        view.getModel().setValue("flocalamount", "customer", 0);
        // Both header dates use the same expression setting, serialized into fvoucherdate2 and
        // fbizDate2.
        VchExpireDate date = new VchExpireDate();
        date.setSourcetype("exp");
        date.setExp("bizdate");
        date.setDateName("Biz date");
        view.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(date));
        view.getModel().setValue("fbizDate2", SerializationUtils.toJsonString(date));
    }

    /**
     * Loads the template by number with only id, number and fxml, and returns null when none is
     * stored, which the no-direction test relies on.
     */
    private static DynamicObject stored(String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load("ai_vchtemplate", "id,number,fxml",
                new QFilter("number", "=", number).toArray());
        return found.length == 0 ? null : found[0];
    }

    @Test
    void aNewTemplateTakesItsDefaultsIsSavedAndEditedInPlace() {
        DynamicObject[] orgBook = orgAndBook("VTE1");
        DynamicObject other = save("bos_org", "number", "VTE1X", "name", new LocaleString("Other"));
        FormView view = openNew(orgBook[0]);
        // Defaults come from the bill and the parameters: the description is the bill's name, the
        // creating org is the passed org, and the book type is that of the org's book;
        // newsortorderdesc starts as 1,2 and the row currency as the text @bookCurrencyID.
        assertEquals("Sales", view.getModel().getValue("fdescription").toString());
        assertEquals("ai_h6_srcbill", ((DynamicObject) view.getModel().getValue("fsourcebill")).getPkValue());
        assertEquals(orgBook[0].getPkValue(), ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        DynamicObjectCollection bookTypes = (DynamicObjectCollection) view.getModel().getValue("booktype");
        assertEquals(orgBook[1].getPkValue(), bookTypes.get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals("1,2", view.getModel().getValue("newsortorderdesc"));
        assertEquals("@bookCurrencyID", view.getModel().getValue("foricurrency", 0));
        // only the permitted org can be chosen as the creating org
        QFilter orgFilter = ((BasedataEdit) view.getControl("createorg")).getQFilter();
        // Querying both orgs through the control's filter yields one row, so the other org is
        // filtered out.
        DynamicObjectCollection choosable = QueryServiceHelper.query("bos_org", "id",
                new QFilter[] {orgFilter, new QFilter("id", "in", Arrays.asList(orgBook[0].getPkValue(), other.getPkValue()))});
        assertEquals(1, choosable.size());

        fillEntry(view, true);
        assertEquals("customer", view.getModel().getValue("foriamount", 0));
        DynamicObject receipt = save("gl_vouchertype", "number", "VTE1-VT", "name", new LocaleString("Receipt"));
        // The voucher type dialog opens as a child; setting the group key in its row 0 and
        // confirming writes the group's name into the header's fvchtypedesc.
        view.click("fvchtypedesc");
        FormView groups = view.getLastChild();
        assertEquals("ai_vchgroupset", groups.getFormShowParameter().getFormId());
        groups.getModel().setValue("fvchgroupid", receipt.getPkValue(), 0);
        groups.click("btnok");
        assertEquals("Receipt", view.getModel().getValue("fvchtypedesc"));
        view.getModel().setValue("number", "VTE1-T");
        // The save runs from the toolbar, and its success is checked by the message text. The
        // stored fxml is then parsed back into a VCHTemplate to check the source bill, the fixed
        // account and the amount formula of the first entry in the first group.
        view.itemClick("toolbarap", "btnsave", "save");
        assertTrue(view.getMessages().contains("保存成功。"));
        DynamicObject saved = stored("VTE1-T");
        VCHTemplate template = VCHTemplate.deserializeFromString(saved.getString("fxml"), null);
        assertEquals("ai_h6_srcbill", template.getSourceBill());
        assertEquals(4711L, template.getBizGroups().get(0).getVchEntrys().get(0).getAcctsSet().getConstid());
        assertEquals("customer", template.getBizGroups().get(0).getVchEntrys().get(0).getOriAmountSet());

        // the configuration panel's change button, in the template's org
        Map<String, Object> params = new HashMap<>();
        params.put("pkvalue", String.valueOf(saved.getPkValue()));
        params.put("status", "EDIT");
        // The reopen runs in the template's org, so the kd.org.id system property is swapped. The
        // finally block restores it, falling back to 1 when it was unset, because
        // System.setProperty rejects a null value.
        String currentOrg = System.getProperty("kd.org.id");
        System.setProperty("kd.org.id", String.valueOf(orgBook[0].getPkValue()));
        try {
            // pkvalue with status EDIT opens the stored template, and each value set before the
            // first save is shown again.
            FormView reopened = Host.open("ai_vchtemplateedit", params);
            assertEquals("VTE1-T", reopened.getModel().getValue("number"));
            assertEquals("1001 Cash", reopened.getModel().getValue("faccountdesc", 0));
            assertEquals("Debit", reopened.getModel().getValue("fdcdesc", 0));
            assertEquals("customer", reopened.getModel().getValue("foriamount", 0));
            assertEquals("Receipt", reopened.getModel().getValue("fvchtypedesc"));
            reopened.getModel().setValue("fdescription", "Sales renamed");
            reopened.itemClick("toolbarap", "btnsave", "save");
        } finally {
            System.setProperty("kd.org.id", currentOrg == null ? "1" : currentOrg);
        }
        // After the second save the name has changed, and the fxml differs from the first only by
        // the renamed description. The number still matches one record, so the edit updated the
        // record in place instead of adding a copy.
        DynamicObject resaved = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "ai_vchtemplate");
        assertEquals("Sales renamed", resaved.getString("name"));
        assertEquals(saved.getString("fxml").replace("Sales", "Sales renamed"), resaved.getString("fxml"));
        assertEquals(1, QueryServiceHelper.query("ai_vchtemplate", "id", new QFilter("number", "=", "VTE1-T").toArray()).size());
    }

    @Test
    void anEntryWithoutDirectionIsNotSaved() {
        // With the direction cleared, the save is refused with its message, and no template with
        // that number is stored.
        DynamicObject[] orgBook = orgAndBook("VTE2");
        FormView view = openNew(orgBook[0]);
        fillEntry(view, false);
        view.getModel().setValue("number", "VTE2-T");
        view.itemClick("toolbarap", "btnsave", "save");
        assertTrue(view.getMessages().contains("请设置借贷方向。"), view.getMessages().toString());
        assertEquals(null, stored("VTE2-T"));
    }

    /** Fills an entry row with a fixed account and the bill's amount as its amounts. */
    private static void amountRow(FormView view, int row, Object accountId) {
        VchTplAccts accounts = new VchTplAccts();
        accounts.setSourcetype("fix");
        // The cast needs a Long key; the account's key is also shown as text in faccountdesc, and
        // both amounts use the bill field amount.
        accounts.setConstid((Long) accountId);
        view.getModel().setValue("faccounts", SerializationUtils.toJsonString(accounts), row);
        view.getModel().setValue("faccountdesc", String.valueOf(accountId), row);
        view.getModel().setValue("foriamount", "amount", row);
        view.getModel().setValue("flocalamount", "amount", row);
    }

    @Test
    void aCreditRowSetInTheDirectionDialogGivesABalancedVoucher() {
        DynamicObject[] orgBook = orgAndBook("VTE3");
        DynamicObject receivable = save("bd_accountview", "number", "VTE3-1122");
        DynamicObject income = save("bd_accountview", "number", "VTE3-6001");
        // The bill's amount of 250 is what both preview lines must show.
        DynamicObject bill = save("ar_finarbill", "billno", "VTE3-AR-1", "org", orgBook[0], "amount", new java.math.BigDecimal("250"));
        Map<String, Object> params = new HashMap<>();
        // The editor is opened on ar_finarbill, the entity of the bill saved above, instead of
        // ai_h6_srcbill.
        params.put("number", "ar_finarbill");
        params.put("createorg", String.valueOf(orgBook[0].getPkValue()));
        params.put("permOrgs", SerializationUtils.toJsonString(Arrays.asList(String.valueOf(orgBook[0].getPkValue()))));
        FormView view = Host.open("ai_vchtemplateedit", params);
        amountRow(view, 0, receivable.getPkValue());
        // createNewEntryRow returns the new row's index, here 1, which amountRow fills as the
        // second line.
        amountRow(view, view.getModel().createNewEntryRow("vchentry"), income.getPkValue());
        ((EntryGrid) view.getControl("vchentry")).rowClick(1);
        view.click("fdcdesc");
        FormView direction = view.getLastChild();
        assertEquals("ai_dcset", direction.getFormShowParameter().getFormId());
        assertEquals("1", direction.getModel().getValue("dc"));
        direction.getModel().setValue("dc", "-1");
        direction.click("btnok");
        assertEquals("贷", view.getModel().getValue("fdcdesc", 1));
        assertEquals("借", view.getModel().getValue("fdcdesc", 0));
        VchExpireDate date = new VchExpireDate();
        date.setSourcetype("exp");
        // Both dates take the billno expression in this test.
        date.setExp("billno");
        view.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(date));
        view.getModel().setValue("fbizDate2", SerializationUtils.toJsonString(date));
        view.getModel().setValue("number", "VTE3-T");
        view.itemClick("toolbarap", "btnsave", "save");
        assertTrue(view.getMessages().contains("保存成功。"), view.getMessages().toString());

        // Preview first opens a list of source bills. Selecting the saved bill, returning it to
        // the parent and closing the list opens ai_previewvoucher, where row 0 debits 250 and row
        // 1 credits 250.
        view.itemClick("toolbarap", "previewvoucher", null);
        ListView bills = (ListView) view.getLastChild();
        bills.selectRows(bill.getPkValue());
        bills.returnDataToParent(bills.getSelectedRows());
        bills.close();
        FormView preview = view.getLastChild();
        assertEquals("ai_previewvoucher", preview.getFormShowParameter().getFormId());
        // compareTo is used instead of equals, so values that differ only in scale, such as 250
        // and 250.00, still match.
        assertEquals(0, new java.math.BigDecimal("250").compareTo((java.math.BigDecimal) preview.getModel().getValue("debitlocal", 0)));
        assertEquals(0, new java.math.BigDecimal("250").compareTo((java.math.BigDecimal) preview.getModel().getValue("creditlocal", 1)));
    }
}
