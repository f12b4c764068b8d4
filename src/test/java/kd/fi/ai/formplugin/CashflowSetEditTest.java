/*
 * Tests the two cash-flow dialogs, ai_cashflowconst for fixed items and ai_suppcfitem for
 * supplementary ones, which receive a serialized cash-flow setting under vchcashflowset. A helper
 * builds a setting with one fixed item and one supplementary item, each with a filter and a
 * description, and serializes it to JSON. After btnok the dialog's return data is parsed into a
 * return wrapper whose data string holds the edited setting. Each test edits one side and checks
 * that the other side, including its description, comes back unchanged.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplSuppcfitem;

class CashflowSetEditTest {

    /**
     * Stores the same text as both name and full name; the dialogs build their descriptions from
     * number and name.
     */
    private static DynamicObject item(String number, String name) {
        DynamicObject cf = BusinessDataServiceHelper.newDynamicObject("gl_cashflowitem");
        cf.set("number", number);
        cf.set("name", new LocaleString(name));
        cf.set("fullname", new LocaleString(name));
        SaveServiceHelper.save(new DynamicObject[] {cf});
        return cf;
    }

    /**
     * Pairs an expression with its description text; the dialogs show that text in
     * ffilterdescription.
     */
    private static VchTplExpression filter(String expression, String description) {
        VchTplExpression f = new VchTplExpression();
        f.setExpression(expression);
        f.setDescription(new LocaleString(description));
        return f;
    }

    /** A cash-flow setting with one fixed item and one supplementary item. */
    private static String cashflow(DynamicObject main, DynamicObject supp) {
        // Ids are cast from getPkValue to Long, so these items need long keys. Each side gets a
        // distinct old description, so a test can tell whether that side was rewritten or passed
        // through.
        VchTplCashflow cashflow = new VchTplCashflow();
        VchTplCashflowConst fixed = new VchTplCashflowConst();
        fixed.setCashflowConstId((Long) main.getPkValue());
        fixed.setFilterSet(filter("entryentity.amount > 0", "Positive"));
        cashflow.getVchFixData().add(fixed);
        cashflow.setNewconstdesc("old const");
        VchTplSuppcfitem sup = new VchTplSuppcfitem();
        sup.setSuppcfitemId((Long) supp.getPkValue());
        sup.setFilterSet(filter("entryentity.amount < 0", "Negative"));
        cashflow.getVchFixSuppcfData().add(sup);
        cashflow.setNewsuppcfitemdesc("old supp");
        return SerializationUtils.toJsonString(cashflow);
    }

    /** The parameters the cash-flow item dialog's showFormulaFormFix passes. */
    private static Map<String, Object> dialogParams(String cashflowJson) {
        // Every source-entity key names the same bill, so whichever key a dialog reads, it gets
        // the same entity.
        Map<String, Object> p = new HashMap<>();
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("build", "ai_h7_srcbill");
        p.put("ai_button_key", "ai_cashflowitem-cashflowdesc");
        p.put("isevent", false);
        p.put("vchcashflowset", cashflowJson);
        return p;
    }

    private static VchTplCashflow returned(FormView view) {
        // The return data is a JSON string; the status must be true and the entry name entryentity
        // before the inner setting is parsed.
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        assertEquals("entryentity", ret.getEntryName());
        return SerializationUtils.fromJsonString(ret.getDataStr(), VchTplCashflow.class);
    }

    @Test
    void fixedCashflowItemsAreReturnedKeepingTheSupplementaryOnes() {
        DynamicObject cash = item("CF-A1", "Cash");
        DynamicObject bank = item("CF-B2", "Bank");
        DynamicObject supp = item("CF-S1", "Supp");
        FormView view = Host.open("ai_cashflowconst", dialogParams(cashflow(cash, supp)));
        // Row 0 is filled from the setting's fixed item and shows its filter's description.
        assertEquals("Positive", view.getModel().getValue("ffilterdescription", 0));
        // A second row is added and given the Bank item, so two fixed items come back.
        view.getModel().createNewEntryRow("entryentity");
        ((BasedataEdit) view.getControl("cashflow")).select(1, bank.getPkValue());
        view.click("btnok");

        VchTplCashflow back = returned(view);
        assertEquals(2, back.getVchFixData().size());
        assertEquals("CF-B2", back.getVchFixData().get(1).getCashflowConstNumber());
        // Each fixed item's number and name are run together, and the rows are joined by a slash:
        // CF-A1 with Cash, then CF-B2 with Bank.
        assertEquals("CF-A1Cash/CF-B2Bank", back.getNewconstdesc());
        assertEquals(supp.getPkValue(), back.getVchFixSuppcfData().get(0).getSuppcfitemId());
        assertEquals("old supp", back.getNewsuppcfitemdesc());
    }

    @Test
    void supplementaryItemsAreReturnedKeepingTheFixedOnes() {
        DynamicObject cash = item("CF-A3", "Cash");
        DynamicObject supp = item("CF-S3", "Supp");
        FormView view = Host.open("ai_suppcfitem", dialogParams(cashflow(cash, supp)));
        // The supplementary dialog loads the setting's item into row 0.
        assertEquals(supp.getPkValue(), ((DynamicObject) view.getModel().getValue("suppcfitem", 0)).getPkValue());
        // Clearing the filter description also clears the filter field, and the returned item then
        // has a null expression.
        view.getModel().setValue("ffilterdescription", "", 0);
        assertNull(view.getModel().getValue("ffilter", 0));
        view.click("btnok");

        VchTplCashflow back = returned(view);
        assertNull(back.getVchFixSuppcfData().get(0).getFilterSet().getExpression());
        // The supplementary description is rebuilt as number and name with no separator: CF-S3
        // followed by Supp.
        assertEquals("CF-S3Supp", back.getNewsuppcfitemdesc());
        assertEquals(cash.getPkValue(), back.getVchFixData().get(0).getCashflowConstId());
        assertEquals("old const", back.getNewconstdesc());
    }
}
