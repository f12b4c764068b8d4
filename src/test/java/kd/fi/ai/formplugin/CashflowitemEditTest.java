/*
 * Tests the ai_cashflowitem form, opened with the parameters a voucher template row passes,
 * including an optional serialized cash-flow setting. One test picks a main and a supplementary
 * item in the default fix mode and reads back their id and descriptions. Another opens the
 * ai_cashflowconst child dialog from newconstdesc and carries its result into the returned
 * setting. The third switches to mapping mode and checks that the mapping picker offers only the
 * enabled mapping and fills factor rows from it. Results come back in a return wrapper whose form
 * id echoes ai_button_key.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;

class CashflowitemEditTest {

    /**
     * Its number and name make up the descriptions checked below.
     */
    private static DynamicObject item(String number, String name) {
        DynamicObject cf = BusinessDataServiceHelper.newDynamicObject("gl_cashflowitem");
        cf.set("number", number);
        cf.set("name", new LocaleString(name));
        cf.set("fullname", new LocaleString(name));
        SaveServiceHelper.save(new DynamicObject[] {cf});
        return cf;
    }

    /** The parameters the voucher template's showCashflowForm passes for a row. */
    private static Map<String, Object> templateParams(String cashflowJson) {
        // orgid is passed as a long. Passing null for vchcashflowset, as two of the tests do,
        // opens the form with no earlier setting.
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("vchcashflowset", cashflowJson);
        p.put("orgid", 100L);
        p.put("ai_button_key", "ai_cashflowitem-cashflowdesc");
        p.put("build", "ai_h7_srcbill");
        return p;
    }

    private static VchTplCashflow returned(FormView view) {
        // The wrapper's form id must equal the ai_button_key passed in.
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        assertEquals("ai_cashflowitem-cashflowdesc", ret.getFormId());
        return SerializationUtils.fromJsonString(ret.getDataStr(), VchTplCashflow.class);
    }

    @Test
    void fixedMainAndSupplementaryItemsAreReturned() {
        DynamicObject main = item("H7-CF-M1", "Sales receipts");
        DynamicObject supp = item("H7-CF-S1", "Other");
        FormView view = Host.open("ai_cashflowitem", templateParams(null));
        // With no saved setting, sourcetype starts as fix.
        assertEquals("fix", view.getModel().getValue("sourcetype"));
        ((BasedataEdit) view.getControl("const")).select(0, main.getPkValue());
        ((BasedataEdit) view.getControl("suppcfitem")).select(0, supp.getPkValue());
        view.click("btnok");

        VchTplCashflow back = returned(view);
        assertEquals("fix", back.getSourcetype());
        assertEquals(main.getPkValue(), back.getConstid());
        // Main and supplementary descriptions join number and name with a space, unlike the child
        // dialog's descriptions, which have no separator.
        assertEquals("H7-CF-M1 Sales receipts", back.getDescription());
        assertEquals("H7-CF-S1 Other", back.getSupdescription());
    }

    @Test
    void conditionalItemsComeFromTheFixedItemDialog() {
        DynamicObject cash = item("H7-CF-A", "Cash sales");
        // A saved setting with only sourcetype set is serialized and passed back in, so the form
        // starts in fix mode from existing JSON.
        VchTplCashflow saved = new VchTplCashflow();
        saved.setSourcetype("fix");
        FormView view = Host.open("ai_cashflowitem", templateParams(SerializationUtils.toJsonString(saved)));
        // Clicking newconstdesc opens the fixed-item dialog, which is then reached as the last
        // child view.
        view.click("newconstdesc");
        FormView fixed = view.getLastChild();
        assertEquals("ai_cashflowconst", fixed.getFormShowParameter().getFormId());
        ((BasedataEdit) fixed.getControl("cashflow")).select(0, cash.getPkValue());
        fixed.click("btnok");
        // The child's result fills newconstdesc with number and name run together, and the single
        // const field stays empty.
        assertEquals("H7-CF-ACash sales", view.getModel().getValue("newconstdesc"));
        assertNull(view.getModel().getValue("const"));

        view.click("btnok");
        VchTplCashflow back = returned(view);
        // The returned setting holds the fixed item list the child dialog produced.
        assertEquals(1, back.getVchFixData().size());
        assertEquals(cash.getPkValue(), back.getVchFixData().get(0).getCashflowConstId());
        assertEquals("H7-CF-ACash sales", back.getNewconstdesc());
    }

    @Test
    void aBaseDataMappingGivesTheFactorRows() {
        // Two mappings to gl_cashflowitem, each with one factor row; enable is 1 only for the
        // first.
        DynamicObject[] maps = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            maps[i] = BusinessDataServiceHelper.newDynamicObject("ai_basedatamapping");
            maps[i].set("number", "H7-BDM-" + i);
            maps[i].set("destbasedata", "gl_cashflowitem");
            maps[i].set("enable", i == 0 ? "1" : "0");
            DynamicObject factor = maps[i].getDynamicObjectCollection("fieldmapentry").addNew();
            factor.set("entityid", "bd_customer");
            factor.set("fieldname", "Customer");
        }
        SaveServiceHelper.save(maps);
        FormView view = Host.open("ai_cashflowitem", templateParams(null));
        view.getModel().setValue("sourcetype", "mapping");
        // Selecting a mapping hands back the picker's show parameter, whose list filters are
        // reused below.
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("fieldmapping"))
                .select(0, maps[0].getPkValue()).getFormShowParameter();
        // The number filter limits the query to these two mappings; a single result shows that the
        // picker's own filters exclude the one with enable 0.
        List<QFilter> offer = new ArrayList<>(f7.getListFilterParameter().getQFilters());
        offer.add(new QFilter("number", "like", "H7-BDM-%"));
        assertEquals(1, QueryServiceHelper.query("ai_basedatamapping", "id", offer.toArray(new QFilter[0])).size());
        // The chosen mapping's factor row fills mainfactorkey and mainfactorname in row 0.
        assertEquals("bd_customer", view.getModel().getValue("mainfactorkey", 0));
        assertEquals("Customer", view.getModel().getValue("mainfactorname", 0));
    }
}
