/*
 * Tests the assistant-dimension dialog. It saves a customer entity, an assistant type of value
 * type "1" whose values come from that entity, and one customer record. It then opens the dialog
 * with a setting whose single dimension takes its value from the bill field customer. The test
 * checks three things: a duplicate dimension row blocks confirmation; values chosen through the
 * child ai_asstset dialog and its lookup list replace the bill field; and the returned VchTplAsst
 * keeps the chosen value's id and name.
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
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAsst;

class VchAsstEditTest {

    @Test
    void accountDimensionTakesOneSourceEitherABillFieldOrChosenValues() {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "ai_h7_customer");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("number", "H7-AS-CUST");
        type.set("name", new LocaleString("Customer"));
        type.set("valuetype", "1");
        type.set("valuesource", entity);
        DynamicObject acme = BusinessDataServiceHelper.newDynamicObject("ai_h7_customer");
        acme.set("number", "H7-C-ACME");
        acme.set("name", new LocaleString("Acme"));
        SaveServiceHelper.save(new DynamicObject[] {entity, type, acme});

        VchTplAcctItemMap item = new VchTplAcctItemMap();
        // itemClass holds the type's pk as a string, the same form used in the origin list passed
        // below.
        item.setItemClass(type.getPkValue().toString());
        item.setItemName("Customer");
        item.setSourceFieldKey("customer");
        VchTplAsst assts = new VchTplAsst();
        assts.getItemClassMaps().add(item);
        // the parameters the voucher template's showAsstSetForm passes for an account with this dimension
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("sourcetype", "fix");
        p.put("accttype", "fix");
        p.put("vchassts", SerializationUtils.toJsonString(assts));
        p.put("origin", SerializationUtils.toJsonString(List.of(type.getPkValue().toString())));
        p.put("build", "ai_h7_srcbill");
        p.put("orgid", 100L);
        p.put("ai_button_key", "ai_vchasst-fasstdesc");
        FormView view = Host.open("ai_vchasst", p);
        assertEquals("Customer", ((DynamicObject) view.getModel().getValue("assttype", 0)).getString("name"));
        assertEquals("customer", view.getModel().getValue("asstbillfield", 0));
        // The bill-field combo must offer customer for the saved selection to be shown.
        assertTrue(((ComboEdit) view.getControl("asstbillfield")).getComboItems().stream().anyMatch(i -> "customer".equals(i.getValue())));

        // A second row with the same type triggers the duplicate check on confirm, and the message
        // starts with the type's name. The row is deleted afterwards so that the later confirm
        // passes.
        int copy = view.getModel().createNewEntryRow("asstitemsubentry");
        view.getModel().setValue("assttype", type.getPkValue(), copy);
        view.click("btnok");
        assertEquals("Customer不允许重复添加", view.getMessages().get(0));
        assertFalse(view.isClosed());
        view.getModel().deleteEntryRow("asstitemsubentry", copy);

        // The current row decides which dimension the child dialog edits.
        view.getModel().setEntryCurrentRowIndex("asstitemsubentry", 0);
        view.click("asstexpdesc");
        FormView set = view.getLastChild();
        assertEquals("ai_asstset", set.getFormShowParameter().getFormId());
        set.click("asst");
        ListView list = (ListView) set.getLastChild();
        list.selectRows(acme.getPkValue());
        // The selected rows go back to the set dialog as a lookup would send them. The list is
        // closed before the set dialog is confirmed.
        list.returnDataToParent(list.getBillList().getSelectedRows());
        list.close();
        set.click("btnok");
        assertEquals("Acme", view.getModel().getValue("asstexpdesc", 0));
        // Chosen values replace the bill field, leaving asstbillfield null, so the dimension keeps
        // a single source.
        assertNull(view.getModel().getValue("asstbillfield", 0));

        view.click("btnok");
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        AbstractVchTplItemMap back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplAsst.class).getItemClassMaps().get(0);
        assertEquals("Customer", back.getItemName());
        // After values replaced the bill field, the item type reads "1". The single value item
        // carries Acme's pk as a string.
        assertEquals("1", back.getItemType());
        assertEquals("Acme", back.getVchTplAgrssName());
        assertEquals(acme.getPkValue().toString(), back.getVchTplAgrss().getItems().get(0).getAsstid());
    }
}
