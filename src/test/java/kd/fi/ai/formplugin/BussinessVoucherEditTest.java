/*
 * Opens a stored ai_bizvoucher bill and checks what the edit form derives on load: the linked
 * ledger voucher's number in a label, which of the generate and delete operations are visible, a
 * per-row description built from flex values, per-row original amounts, and the cashtotal,
 * cashunused and pltotal fields. It then clicks the label to open the linked voucher and runs
 * bizdeletevoucher to unlink it. Records are saved through a name/value helper, and amounts are
 * compared by numeric value.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BussinessVoucherEditTest {

    /**
     * Reads alternating names and values, so an odd-length argument list throws on the missing
     * last value; the object is saved before it is returned.
     */
    private static DynamicObject stored(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static void same(String expected, Object actual) {
        // Uses compareTo so scale is ignored, for example 100 and 100.00 match; the actual value
        // must be a BigDecimal, or the cast throws.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void showsEntriesFlexValuesCashFlowTotalsAndTheLinkedGlVoucher() {
        DynamicObject plType = stored("bd_accounttype", "number", "BVE-PL", "accounttype", "6");
        DynamicObject cash = stored("bd_accountview", "number", "BVE-1001", "iscash", true);
        DynamicObject income = stored("bd_accountview", "number", "BVE-6001", "accounttype", plType);
        DynamicObject inflow = stored("gl_cashflowitem", "number", "BVE-CF1", "direction", "i");
        DynamicObject cny = stored("bd_currency", "number", "BVE-CNY");
        DynamicObject book = stored("gl_accountbook", "number", "BVE-BOOK");
        DynamicObject gl = stored("gl_voucher", "billno", "BVE-GL-0001");
        // An assist type named Contract bound to flex field fbve01; the flex row below uses the
        // same field, which is how the form can show Contract:C-77.
        stored("ai_asstacttype", "number", "BVE-CT", "name", "Contract", "flexfiled", "fbve01", "datatype", "3");

        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        biz.set("billno", "BVE-BIZ-1");
        biz.set("book", book);
        // The ledger voucher link is stored only as its key; the label is expected to show billno
        // BVE-GL-0001 from that key.
        biz.set("glvoucherid", gl.getPkValue());
        biz.set("localcur", cny);
        biz.set("bookeddate", new Date());
        DynamicObject cashRow = biz.getDynamicObjectCollection("entryentity").addNew();
        cashRow.set("account", cash);
        cashRow.set("currency", cny);
        cashRow.set("debitori", new BigDecimal("100"));
        cashRow.set("debitlocal", new BigDecimal("100"));
        DynamicObject flex = cashRow.getDynamicObjectCollection("subentryentity").addNew();
        flex.set("flexfield", "fbve01");
        flex.set("value", "C-77");
        DynamicObject plRow = biz.getDynamicObjectCollection("entryentity").addNew();
        plRow.set("account", income);
        plRow.set("currency", cny);
        plRow.set("creditori", new BigDecimal("100"));
        plRow.set("creditlocal", new BigDecimal("100"));
        plRow.set("maincfitem", inflow);
        // Only 30 of the 100 is given a cash-flow item; cashunused is expected at 70, which is the
        // cash total of 100 less these 30.
        plRow.set("maincfamount", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[] {biz});

        FormView view = Host.openBill("ai_bizvoucher", biz.getPkValue());
        assertEquals("BVE-GL-0001", ((Label) view.getControl("glbillnolabel")).getText());
        assertFalse(view.isVisible("bizgeneratevoucher"));
        assertTrue(view.isVisible("bizdeletevoucher"));
        // Row 0 has a flex value, so its description is name:value; row 1 has none and gets an
        // empty string.
        assertEquals("Contract:C-77", view.getModel().getValue("businessmsgdesc", 0));
        assertEquals("", view.getModel().getValue("businessmsgdesc", 1));
        same("100", view.getModel().getValue("oriamount", 0));
        // Both rows show 100 as the original amount, although one is a debit and the other a
        // credit.
        same("100", view.getModel().getValue("oriamount", 1));
        assertEquals("0", view.getModel().getValue("ratetype", 1));
        same("100", view.getModel().getValue("cashtotal"));
        same("70", view.getModel().getValue("cashunused"));
        // The only row on this account type is a credit of 100, and pltotal is expected at -100,
        // so credits count as negative.
        same("-100", view.getModel().getValue("pltotal"));
        assertFalse(view.isVisible("quantity"));
        assertFalse(view.isVisible("comassist1"));

        // Clicking the label opens the linked voucher as a bill, keyed by the voucher's primary
        // key.
        view.click("glbillnolabel");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("gl_voucher", shown.getFormId());
        assertEquals(gl.getPkValue(), shown.getPkId());

        // Unlinking empties the label, sets glvoucherid to 0L, and shows the generate operation
        // again.
        view.invokeOperation("bizdeletevoucher");
        assertEquals("", ((Label) view.getControl("glbillnolabel")).getText());
        assertEquals(0L, view.getModel().getValue("glvoucherid"));
        assertTrue(view.isVisible("bizgeneratevoucher"));
    }
}
