/*
 * Tests the common-assistant dialog, which lists the common assistant items of an account table
 * and lets each take either a bill field or a fixed value, returning a VchTplComAssist. It saves a
 * customer type with value type "1" sourced from an entity, and a region type with value type "2"
 * tied to an assistant-data group that has one detail. Both types are added to a table's
 * comassistentry, and the dialog is opened with only the table id. Row 0 gets a bill field, and
 * row 1 gets a fixed value through the child ai_comassistset dialog and its lookup list.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchComAssistEntryInfo;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplComAssist;

class VchComassistEditTest {

    /**
     * Builds a type without saving it, so the caller can save every record in one call. Callers
     * pass either a value source or an assistant group, leaving the other null.
     */
    private static DynamicObject asstType(String number, String name, String valueType, DynamicObject source, DynamicObject group) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("number", number);
        type.set("name", new LocaleString(name));
        type.set("valuetype", valueType);
        type.set("valuesource", source);
        type.set("assistanttype", group);
        return type;
    }

    @Test
    void commonItemsOfTheAccountTableTakeABillFieldOrAFixedValue() {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "ai_h7_customer");
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_assistantdatagroup");
        group.set("number", "H7-REGION");
        DynamicObject south = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
        south.set("number", "H7-S");
        south.set("name", new LocaleString("South"));
        south.set("group", group);
        DynamicObject customerType = asstType("H7-CA-CUST", "Customer", "1", entity, null);
        DynamicObject regionType = asstType("H7-CA-REG", "Region", "2", null, group);
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        table.set("number", "H7-AT-CA");
        table.getDynamicObjectCollection("comassistentry").addNew().set("comassist", customerType);
        table.getDynamicObjectCollection("comassistentry").addNew().set("comassist", regionType);
        SaveServiceHelper.save(new DynamicObject[] {entity, group, south, customerType, regionType, table});

        // the parameters the voucher template's showComAssistForm passes for a row without a setting
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("accounttableid", table.getPkValue());
        p.put("orgId", 100L);
        p.put("build", "ai_h7_srcbill");
        p.put("ai_button_key", "ai_comassist-fcomassistdesc");
        FormView view = Host.open("ai_comassist", p);
        // There is one row per comassistentry row, in table order, so row 1 is Region.
        assertEquals(2, view.getModel().getEntryRowCount("asstitemsubentry"));
        assertEquals("Region", view.getModel().getValue("comassistname", 1));
        ComboEdit fields = view.getControl("asstbillfield");
        // Combo index 1 is customer, with the caption prefixed by "Sales bill.". Index 0 is not
        // checked.
        assertEquals("customer", fields.getComboItems().get(1).getValue());
        assertEquals("Sales bill.Customer", fields.getComboItems().get(1).getCaption().getLocaleValue());

        view.getModel().setValue("asstbillfield", "customer", 0);
        view.getModel().setEntryCurrentRowIndex("asstitemsubentry", 1);
        // a fixed value replaces an expression given before
        view.getModel().setValue("asstfieldexpdesc", "{billno}", 1);
        // The child dialog edits the current row 1.
        view.click("asstexpdesc");
        FormView set = view.getLastChild();
        assertEquals("ai_comassistset", set.getFormShowParameter().getFormId());
        set.click("asst");
        ListView list = (ListView) set.getLastChild();
        list.selectRows(south.getPkValue());
        list.returnDataToParent(list.getBillList().getSelectedRows());
        list.close();
        set.click("btnok");
        // Row 1's description becomes the picked detail's name.
        assertEquals("South", view.getModel().getValue("asstexpdesc", 1));

        view.click("btnok");
        // Unlike the other dialogs, the return data here is the VchTplComAssist JSON itself, not
        // wrapped in a VchReturnData.
        VchTplComAssist back = SerializationUtils.fromJsonString((String) view.getReturnData(), VchTplComAssist.class);
        // desc joins the item names with "/" in row order.
        assertEquals("Customer/Region", back.getDesc());
        VchComAssistEntryInfo byField = back.getItemClassMaps().get(0);
        // A bill-field item has type "2" and keeps the field key and its caption. The fixed item
        // below has type "1" and stores its values as VchTplAgrss JSON in comAsst.
        assertEquals("2", byField.getType());
        assertEquals("customer", byField.getComAssistItem());
        assertEquals("Sales bill.Customer", byField.getComAssistItemdesc());
        VchComAssistEntryInfo fixed = back.getItemClassMaps().get(1);
        assertEquals("1", fixed.getType());
        assertEquals("South", fixed.getComAssistdesc());
        assertEquals(south.getPkValue().toString(),
                SerializationUtils.fromJsonString(fixed.getComAsst(), VchTplAgrss.class).getItems().get(0).getAsstid());
        // Confirming closes the dialog.
        assertTrue(view.isClosed());
    }
}
