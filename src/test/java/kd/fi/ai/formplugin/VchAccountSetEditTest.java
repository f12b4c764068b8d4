/*
 * Tests the account-set dialog, which edits a list of accounts, each with an optional filter, and
 * returns the list serialized inside a VchReturnData. Helpers save an account table and accounts
 * under it and build the parameters the dialog expects. returned() unwraps the result, asserting
 * its status on the way. One test opens the dialog with a saved list and adds a second account
 * through the F7 field. The other opens it in hand-input mode and walks a typed number through
 * each validation failure before a valid leaf account is accepted.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplExpression;

class VchAccountSetEditTest {

    /**
     * Saves an enabled account under the given table. The leaf flag matters because the hand-input
     * test relies on a non-leaf number being rejected.
     */
    private static DynamicObject account(DynamicObject table, String number, String name, boolean leaf) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acct.set("number", number);
        acct.set("name", new LocaleString(name));
        acct.set("fullname", new LocaleString(name));
        acct.set("isleaf", leaf);
        acct.set("enable", "1");
        acct.set("accounttable", table);
        SaveServiceHelper.save(new DynamicObject[] {acct});
        return acct;
    }

    /** The parameters the account dialog's showVchAccout passes. */
    private static Map<String, Object> dialogParams(DynamicObject table, String accountsJson, String handInput) {
        Map<String, Object> p = new HashMap<>();
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("accttableid", table.getPkValue());
        p.put("orgid", 100L);
        p.put("vchacctset", accountsJson);
        p.put("build", "ai_h7_srcbill");
        // With handinput null, the account picker column is shown and accountnumber is hidden.
        // With "true", accountnumber is used and the picker is hidden, as the two tests'
        // visibility checks show.
        p.put("handinput", handInput);
        p.put("ai_button_key", "ai_vchacct-faccountdesc");
        p.put("isevent", false);
        return p;
    }

    private static DynamicObject table(String number) {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        table.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {table});
        return table;
    }

    private static VchTplAcccounts returned(FormView view) {
        // The result is two levels of JSON: an outer VchReturnData whose dataStr holds the
        // VchTplAcccounts list.
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        return SerializationUtils.fromJsonString(ret.getDataStr(), VchTplAcccounts.class);
    }

    @Test
    void chosenAccountsAreReturnedWithTheirConditions() {
        DynamicObject table = table("AT-1");
        DynamicObject cash = account(table, "1001", "Cash", true);
        DynamicObject bank = account(table, "1002", "Bank", true);
        VchTplExpression filter = new VchTplExpression();
        filter.setExpression("entryentity.amount > 0");
        filter.setDescription(new LocaleString("In"));
        VchTplAccount first = new VchTplAccount();
        first.setAccountid((Long) cash.getPkValue());
        first.setFilterSet(filter);
        VchTplAcccounts saved = new VchTplAcccounts();
        saved.getItems().add(first);

        // The saved list has one item carrying only an account id and a filter. The dialog fills
        // row 0 from it and shows the filter's description in ffilterdescription.
        FormView view = Host.open("ai_accountset", dialogParams(table, SerializationUtils.toJsonString(saved), null));
        assertFalse(view.isVisible("accountnumber"));
        assertEquals("In", view.getModel().getValue("ffilterdescription", 0));
        view.getModel().createNewEntryRow("vchgrpentry");
        // Selecting bank on the new row 1 fires the before-F7 event. Exactly one custom QFilter is
        // expected to be added, but its content is not checked.
        BeforeF7SelectEvent f7 = ((BasedataEdit) view.getControl("account")).select(1, bank.getPkValue());
        assertEquals(1, f7.getCustomQFilters().size());
        view.click("btnok");

        List<VchTplAccount> back = returned(view).getItems();
        // Item 0 came in with only an id yet returns with number 1001, so the dialog resolves the
        // number when returning. Its filter expression comes back unchanged.
        assertEquals("1001", back.get(0).getAccountNumber());
        assertEquals("entryentity.amount > 0", back.get(0).getFilterSet().getExpression());
        assertEquals(bank.getPkValue(), back.get(1).getAccountid());
        assertEquals("Bank", back.get(1).getAcctName());
    }

    @Test
    void typedAccountNumbersMustBeKnownLeafAccounts() {
        DynamicObject table = table("AT-2");
        account(table, "H7-2201", "Payables", false);
        account(table, "H7-220101", "Trade payables", true);
        FormView view = Host.open("ai_accountset", dialogParams(table, null, "true"));
        assertFalse(view.isVisible("account"));

        // The first click, with row 0's number empty, gives message 0. Each later failing click
        // appends one message, so indexes 1 and 2 follow the order of the clicks.
        view.click("btnok");
        assertEquals("第1行请输入科目编码。", view.getMessages().get(0));
        view.getModel().setValue("accountnumber", "H7-9999", 0);
        view.click("btnok");
        // H7-9999 was never saved in this table.
        assertEquals("该组织下不存在该科目编码。", view.getMessages().get(1));
        view.getModel().setValue("accountnumber", "H7-2201", 0);
        view.click("btnok");
        // H7-2201 exists, but it was saved with leaf set to false.
        assertEquals("该科目编码不是叶子科目。", view.getMessages().get(2));
        // After a failed check the dialog stays open and sets no return data.
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());

        view.getModel().setValue("accountnumber", "H7-220101", 0);
        view.click("btnok");
        // H7-220101 is a saved leaf, so confirming now produces return data, with the name looked
        // up from the account.
        VchTplAccount back = returned(view).getItems().get(0);
        assertEquals("H7-220101", back.getAccountNumber());
        assertEquals("Trade payables", back.getAcctName());
    }
}
