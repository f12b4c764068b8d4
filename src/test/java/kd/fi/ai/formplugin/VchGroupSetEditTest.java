/*
 * Exercises the voucher group dialog ai_vchgroupset with the parameters the template editor
 * passes. Each test saves gl_vouchertype records and serializes a one-item VchTplVoucherTypes
 * list, holding a group and its filter condition, into the vchgroupset parameter. It then opens
 * the form through Host.open. The tests check that the grid is filled from that JSON and that
 * btnok closes the form and returns a VchReturnData whose dataStr carries the edited list. They
 * also check that a row cache naming a different entry blocks the return, and that clicking a
 * row's condition opens ai_condition with the row's formula.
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;

class VchGroupSetEditTest {

    /**
     * Saves a voucher group so it has a primary key that groups() and the assertions read back;
     * each test passes its own number.
     */
    private static DynamicObject group(String number, String name) {
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("gl_vouchertype");
        g.set("number", number);
        g.set("name", new LocaleString(name));
        SaveServiceHelper.save(new DynamicObject[] {g});
        return g;
    }

    /** The parameters the voucher template's showVchGroupSet passes. */
    private static Map<String, Object> templateParams(String groupsJson, String rowCache) {
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        // vchgroupset carries the JSON list built by groups(); ai_vchtemplatecachekey carries the
        // row cache, and is null when a test sets none.
        p.put("vchgroupset", groupsJson);
        p.put("build", "ai_h7_srcbill");
        p.put("orgid", 100L);
        p.put("ai_vchtemplatecachekey", rowCache);
        // The button key comes back unchanged as the return data's form id, as the first test
        // asserts.
        p.put("ai_button_key", "ai_expression-fvchtypedesc");
        return p;
    }

    /**
     * Builds the list the dialog reads, referring to the group only by its key and attaching the
     * filter expression and its description; the result is the serialized JSON text.
     */
    private static String groups(DynamicObject g, String expression, String description) {
        VchTplExpression filter = new VchTplExpression();
        filter.setExpression(expression);
        filter.setDescription(new LocaleString(description));
        VchTplVoucherType type = new VchTplVoucherType();
        // The cast needs the saved key to be a Long, otherwise ClassCastException is thrown here.
        type.setVchGrpId((Long) g.getPkValue());
        type.setFilterSet(filter);
        VchTplVoucherTypes types = new VchTplVoucherTypes();
        types.getItems().add(type);
        return SerializationUtils.toJsonString(types);
    }

    @Test
    void returnsTheGroupsWithTheirConditions() {
        DynamicObject pay = group("GV-PAY", "Payment");
        DynamicObject rec = group("GV-REC", "Receipt");
        // Row 0 of the grid is built from the JSON: its group field holds the saved record and
        // ffilterdescription the description text.
        FormView view = Host.open("ai_vchgroupset", templateParams(groups(pay, "entryentity.amount > 0", "Amount over 0"), null));
        assertEquals(pay.getPkValue(), ((DynamicObject) view.getModel().getValue("fvchgroupid", 0)).getPkValue());
        assertEquals("Amount over 0", view.getModel().getValue("ffilterdescription", 0));

        // A second row is added and given rec through the base data control's select, as a user's
        // pick would do it; its filter is left unset.
        view.getModel().createNewEntryRow("vchgrpentry");
        ((BasedataEdit) view.getControl("fvchgroupid")).select(1, rec.getPkValue());
        view.click("btnok");

        assertTrue(view.isClosed());
        // The dialog is closed by btnok, and its return data is JSON text for a VchReturnData.
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        assertEquals("entryentity", ret.getEntryName());
        assertEquals("ai_expression-fvchtypedesc", ret.getFormId());
        // dataStr holds the whole list again in row order: item 0 keeps its expression, while item
        // 1 gets rec's number and name and a null expression because no condition was set for it.
        VchTplVoucherTypes back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplVoucherTypes.class);
        assertEquals(2, back.getItems().size());
        assertEquals("entryentity.amount > 0", back.getItems().get(0).getFilterSet().getExpression());
        assertEquals("GV-REC", back.getItems().get(1).getVchGrpNumber());
        assertEquals("Receipt", back.getItems().get(1).getVchGrpName().getLocaleValue());
        assertNull(back.getItems().get(1).getFilterSet().getExpression());
    }

    @Test
    void conditionOnAnotherEntryThanTheRowIsRefused() {
        DynamicObject pay = group("GV-PAY2", "Payment");
        // The row cache is a JSON map whose value costentry names an entry other than entryentity,
        // which the condition refers to.
        String rowCache = SerializationUtils.toJsonString(Map.of("ai_vchacct-faccountdesc", "costentry"));
        FormView view = Host.open("ai_vchgroupset", templateParams(groups(pay, "entryentity.amount > 0", "Amount"), rowCache));
        // The click is refused: the form stays open, nothing is returned and the first message
        // names costentry; the full message list is given as the failure text.
        view.click("btnok");
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
        assertTrue(view.getMessages().get(0).contains("costentry"), view.getMessages().toString());
    }

    @Test
    void conditionOfARowIsEditedInTheConditionForm() {
        DynamicObject pay = group("GV-PAY3", "Payment");
        FormView view = Host.open("ai_vchgroupset", templateParams(groups(pay, "entryentity.amount > 0", "Amount"), null));
        // Clicking the description cell opens the condition editor, whose custom parameters carry
        // the row's formula, the build entity from templateParams and a function type list that
        // starts with an XML root tag.
        view.click("ffilterdescription");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("ai_condition", shown.getFormId());
        assertTrue(((String) shown.getCustomParam("formula")).contains("entryentity.amount > 0"));
        assertEquals("ai_h7_srcbill", shown.getCustomParam("build"));
        assertTrue(((String) shown.getCustomParam("functiontypes")).startsWith("<FunctionTypes>"));
    }
}
