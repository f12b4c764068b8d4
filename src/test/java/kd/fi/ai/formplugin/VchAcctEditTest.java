/*
 * Tests the voucher-account dialog, which returns a VchTplAccts describing where a voucher entry's
 * account comes from. A saved fixed-account setting is shown as a condition list and edited
 * through the child ai_accountset dialog, whose result rewrites the description field. A new
 * setting with nothing saved goes through the same child. A mapping source loads the mapping's
 * factors and blocks confirmation while a factor has no source field. Helpers save an account
 * table and leaf accounts, and build the parameters the template form passes for row 0.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;

class VchAcctEditTest {

    /**
     * Accounts are always saved as leaves, so the child account-set dialog accepts them.
     */
    private static DynamicObject account(DynamicObject table, String number, String name) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acct.set("number", number);
        acct.set("name", new LocaleString(name));
        acct.set("fullname", new LocaleString(name));
        acct.set("isleaf", true);
        acct.set("accounttable", table);
        SaveServiceHelper.save(new DynamicObject[] {acct});
        return acct;
    }

    /** The parameters the voucher template's showAcctsSetForm passes for a row. */
    private static Map<String, Object> templateParams(DynamicObject table, String accountsJson) {
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("vchaccounts", accountsJson);
        p.put("orgid", 100L);
        p.put("booktypeid", 0L);
        p.put("accttableid", table.getPkValue());
        // ai_button_key comes back as the VchReturnData formId, which the first test asserts.
        p.put("ai_button_key", "ai_vchacct-faccountdesc");
        p.put("ai_row_index", 0);
        p.put("build", "ai_h7_srcbill");
        return p;
    }

    private static DynamicObject table(String number) {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        table.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {table});
        return table;
    }

    @Test
    void fixedAccountBecomesAConditionListEditedInTheAccountSet() {
        DynamicObject table = table("H7-AT-V1");
        DynamicObject cash = account(table, "H7-1001", "Cash");
        DynamicObject bank = account(table, "H7-1002", "Bank");
        VchTplAccts fixed = new VchTplAccts();
        // A fix source with cash as constid is loaded as conditionexp, and acctName is kept as the
        // shown description.
        fixed.setSourcetype("fix");
        fixed.setConstid((Long) cash.getPkValue());
        fixed.setAcctName("H7-1001 Cash");

        FormView view = Host.open("ai_vchacct", templateParams(table, SerializationUtils.toJsonString(fixed)));
        assertEquals("conditionexp", view.getModel().getValue("sourcetype"));
        assertEquals("H7-1001 Cash", view.getModel().getValue("expcondesc"));

        // Clicking the description opens ai_accountset as the last child, with row 0 filled from
        // the constid account.
        view.click("expcondesc");
        FormView set = view.getLastChild();
        assertEquals("ai_accountset", set.getFormShowParameter().getFormId());
        assertEquals(cash.getPkValue(), ((DynamicObject) set.getModel().getValue("account", 0)).getPkValue());
        set.getModel().createNewEntryRow("vchgrpentry");
        ((BasedataEdit) set.getControl("account")).select(1, bank.getPkValue());
        set.click("btnok");
        // After the child confirms, the description is rebuilt from each account's number and name
        // with no space between them, joined by "/". For example, H7-1001 and Cash give
        // "H7-1001Cash", then "/H7-1002Bank" is added.
        assertEquals("H7-1001Cash/H7-1002Bank", view.getModel().getValue("expcondesc"));

        view.click("btnok");
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        assertEquals("ai_vchacct-faccountdesc", ret.getFormId());
        // dataStr holds the VchTplAccts. Its list carries both accounts in order, and item 1 is
        // the one picked in the child.
        VchTplAccts back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplAccts.class);
        assertEquals("conditionexp", back.getSourcetype());
        assertEquals(2, back.getVchTplAcccounts().getItems().size());
        assertEquals("H7-1002", back.getVchTplAcccounts().getItems().get(1).getAccountNumber());
    }

    @Test
    void aNewRowKeepsTheAccountsPickedInTheAccountSet() {
        DynamicObject table = table("H7-AT-V3");
        DynamicObject bank = account(table, "H7-1003", "Bank");
        FormView view = Host.open("ai_vchacct", templateParams(table, null));
        view.click("expcondesc");
        FormView set = view.getLastChild();
        ((BasedataEdit) set.getControl("account")).select(0, bank.getPkValue());
        set.click("btnok");
        view.click("btnok");
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        VchTplAccts back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplAccts.class);
        // Even with nothing saved, picking accounts in the child leaves the source as
        // conditionexp.
        assertEquals("conditionexp", back.getSourcetype());
        assertEquals("H7-1003", back.getVchTplAcccounts().getItems().get(0).getAccountNumber());
    }

    @Test
    void mappedAccountNeedsASourceForEveryFactor() {
        DynamicObject table = table("H7-AT-V2");
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("ai_accountmaptype");
        map.set("number", "H7-AM");
        map.set("name", new LocaleString("By supplier"));
        map.set("enable", "1");
        // The map is linked to the dialog's account table through mulaccttable and has one factor
        // on bd_supplier. It is the only map saved here, and the test expects it to be chosen
        // automatically.
        map.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", table);
        DynamicObject factor = map.getDynamicObjectCollection("fieldmapentry").addNew();
        factor.set("entityid", "bd_supplier");
        factor.set("fieldname", "Supplier");
        SaveServiceHelper.save(new DynamicObject[] {map});

        FormView view = Host.open("ai_vchacct", templateParams(table, null));
        // Switching the source to mapping selects the map and fills one factor row with the key
        // and name taken from its fieldmapentry.
        view.getModel().setValue("sourcetype", "mapping");
        assertEquals(map.getPkValue(), ((DynamicObject) view.getModel().getValue("accountmap")).getPkValue());
        assertEquals("bd_supplier", view.getModel().getValue("ffactorkey", 0));
        assertEquals("Supplier", view.getModel().getValue("ffactorname", 0));

        // The factor row has no source field, so confirming fails with this message, leaves the
        // dialog open and sets no return data.
        view.click("btnok");
        assertEquals("请检查科目影响因素来源，科目影响因素不为空，而来源字段为空。", view.getMessages().get(0));
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
    }
}
