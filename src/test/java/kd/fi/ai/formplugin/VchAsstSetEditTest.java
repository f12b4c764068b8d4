/*
 * Tests the assistant-value set dialog, which lists values for one assistant type, each with an
 * optional filter, and returns them as a VchTplAgrss inside a VchReturnData. It opens with a saved
 * list of one value and shows that row. A new row is then filled by clicking asst, which opens a
 * lookup list on the entity set as the type's valuesource. The returned list keeps the saved
 * item's filter and adds the picked customer.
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
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;

class VchAsstSetEditTest {

    @Test
    void assistantValuesArePickedFromTheTypesSourceAndReturned() {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "ai_h7_customer");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("number", "AS-CUST");
        type.set("valuetype", "1");
        type.set("valuesource", entity);
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("ai_h7_customer");
        customer.set("number", "C-007");
        customer.set("name", new LocaleString("Acme"));
        SaveServiceHelper.save(new DynamicObject[] {entity, type, customer});

        VchTplExpression filter = new VchTplExpression();
        filter.setExpression("entryentity.amount > 100");
        filter.setDescription(new LocaleString("Large"));
        VchTplAgrs first = new VchTplAgrs();
        // The saved item uses id "1" and number C-001, which no saved record has. It is shown from
        // its stored name and returned with its filter intact.
        first.setAsstid("1");
        first.setAsstNumber("C-001");
        first.setAsstName("First");
        first.setFilterSet(filter);
        VchTplAgrss saved = new VchTplAgrss();
        saved.getItems().add(first);

        // the parameters the assistant dimension dialog's showVchAsst passes for its row 0
        Map<String, Object> p = new HashMap<>();
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("orgid", 100L);
        // The saved list's key ends in the same 0 that is passed as index.
        p.put("asstJson0", SerializationUtils.toJsonString(saved));
        p.put("index", 0);
        p.put("isevent", false);
        p.put("build", "ai_h7_srcbill");
        p.put("ai_button_key", "ai_vchasst-fasstdesc");
        // assttype is the type's pk as a string. The lookup list opened below is on that type's
        // valuesource entity.
        p.put("assttype", type.getPkValue().toString());
        FormView view = Host.open("ai_asstset", p);
        assertEquals("First", view.getModel().getValue("asst", 0));
        assertEquals("Large", view.getModel().getValue("ffilterdescription", 0));

        view.getModel().createNewEntryRow("vchasstentry");
        // Making row 1 current sends the lookup result to the new row rather than to row 0.
        view.getModel().setEntryCurrentRowIndex("vchasstentry", 1);
        view.click("asst");
        ListView list = (ListView) view.getLastChild();
        // The list opens in lookup mode on ai_h7_customer, the entity saved as the type's
        // valuesource.
        assertEquals("ai_h7_customer", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertTrue(((ListShowParameter) list.getFormShowParameter()).isLookUp());
        list.selectRows(customer.getPkValue());
        list.returnDataToParent(list.getBillList().getSelectedRows());
        list.close();
        // Returning the selected rows fills row 1's number and name from the customer record.
        assertEquals("C-007", view.getModel().getValue("asstnumber", 1));
        assertEquals("Acme", view.getModel().getValue("asst", 1));

        view.click("btnok");
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        VchTplAgrss back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplAgrss.class);
        assertEquals(2, back.getItems().size());
        assertEquals("entryentity.amount > 100", back.getItems().get(0).getFilterSet().getExpression());
        // Item 1's asstid is the customer's pk as a string.
        assertEquals(customer.getPkValue().toString(), back.getItems().get(1).getAsstid());
        assertEquals("C-007", back.getItems().get(1).getAsstNumber());
    }
}
