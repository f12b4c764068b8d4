/*
 * Opens the fah_dynamic_valueimput form with parameter maps from params and checks three things
 * for a given field type: which input control is visible, how btnok validates the entered value,
 * and what the form returns when it closes. The assistant case saves a real assistant data item
 * first, so the key chosen in the form can come back as that item's number, name and id.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahDynamicValueImputTest {

    /**
     * Callers such as the assistant case pass null as value and add their own keys, for example
     * assistprop or DATA_NAMRPROP_NULL, to the returned mutable map.
     */
    private static Map<String, Object> params(String number, String fieldType, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        params.put("fieldtype", fieldType);
        params.put("value", value);
        return params;
    }

    @Test
    void assistantDefaultReturnsTheChosenItem() {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
        item.set("number", "RED");
        item.set("name", "Red");
        SaveServiceHelper.save(new DynamicObject[] {item});
        Map<String, Object> params = params("defValueDesign", "6", null);
        params.put("assistprop", "colour");
        FormView view = Host.open("fah_dynamic_valueimput", params);
        assertTrue(view.isVisible("assistantfield"));
        assertFalse(view.isVisible("textfield"));
        assertFalse(view.isVisible("basedataimport"));

        // The first click happens with nothing chosen, so the dialog must stay open. Only after
        // assistantfield holds the saved item's key does the second click close it.
        view.click("btnok");
        assertFalse(view.isClosed());
        view.getModel().setValue("assistantfield", item.getPkValue());
        view.click("btnok");
        assertTrue(view.isClosed());
        // The return data is a JSON string. The id is compared through String.valueOf so that the
        // primary key and whatever number type the parser produces compare as equal text.
        Map<?, ?> data = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        assertEquals("RED", data.get("BASEDATA_NUMBER"));
        assertEquals("Red", data.get("BASEDATA_NAME"));
        assertEquals(String.valueOf(item.getPkValue()), String.valueOf(data.get("BASEDATA_ID")));
    }

    @Test
    void lengthAndDisplayValuesAreChecked() {
        FormView length = Host.open("fah_dynamic_valueimput", params("maxLength", "1", "50"));
        assertEquals("50", String.valueOf(length.getModel().getValue("integerfield")));
        // 2001 is one past the 1 to 2000 range named in the expected message, so validation
        // rejects it and the form stays open.
        length.getModel().setValue("integerfield", 2001);
        length.click("btnok");
        assertEquals("字段长度的属性值应为1-2000整数，请重新输入。", length.getMessages().get(0));
        assertFalse(length.isClosed());

        Map<String, Object> params = params("displayProp", "5", "显示名称");
        // With this flag the default name choice fails on the first click, and the form itself
        // switches combofield to number. The second click then closes the form and returns that
        // value as the JSON string "\"number\"".
        params.put("DATA_NAMRPROP_NULL", "true");
        FormView display = Host.open("fah_dynamic_valueimput", params);
        assertEquals("name", display.getModel().getValue("combofield"));
        display.click("btnok");
        assertEquals("该基础资料没有名称字段，无法显示名称。", display.getMessages().get(0));
        assertEquals("number", display.getModel().getValue("combofield"));
        display.click("btnok");
        assertTrue(display.isClosed());
        assertEquals("\"number\"", display.getReturnData());
    }
}
