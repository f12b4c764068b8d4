/*
 * Drives the field-property dialog fah_ext_model_fldprop: open passes a field type code, an
 * optional base-data entity and the given property configs as JSON under properties_tag. The tests
 * check the rows the form builds in entryentity, the messages btnok gives, and the JSON it
 * returns, read back with DataModelUtils into a store keyed by property number. The form is
 * expected to add rows of its own: for type 1 a defValue row between the two passed properties,
 * for type 3 a first row with a date pattern, and for type 5 two rows beyond the two passed.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.DataModelUtils;

class FahExtModelFldpropTest {

    /**
     * With no props the JSON is an empty array, and baseprop is put only when given.
     */
    private static FormView open(String fieldType, String baseProp, DataModelFieldPropCfg... props) {
        Map<String, Object> params = new HashMap<>();
        params.put("fieldtype", fieldType);
        if (baseProp != null) {
            params.put("baseprop", baseProp);
        }
        params.put("properties_tag", JSON.toJSONString(props));
        return Host.open("fah_ext_model_fldprop", params);
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void textPropertiesAreCheckedEditedAndReturnedAsJson() {
        FormView view = open("1", null, new DataModelFieldPropCfg("maxLength", Integer.class, "10", "Length"),
                new DataModelFieldPropCfg("fieldDescription", String.class, "Customer code", "Description"));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("10", view.getModel().getValue("value", 0));
        assertEquals("defValue", view.getModel().getValue("number", 1));
        assertEquals("Customer code", view.getModel().getValue("value", 2));

        // Row 1 is the default value; 12 characters against maxLength 10 is rejected, and the view
        // stays open.
        view.getModel().setValue("value", "ABCDEFGHIJKL", 1);
        view.click("btnok");
        assertEquals("默认值长度不符合字段属性设置，请重新输入。", lastMessage(view));
        assertFalse(view.isClosed());

        // the length is edited in the value dialog
        ((EntryGrid) view.getControl("entryentity")).rowClick(0);
        view.click("value");
        FormView input = view.getLastChild();
        // The value dialog gets the clicked row's property number, and its integer 20 comes back
        // into row 0 as the text 20.
        assertEquals("maxLength", input.getFormShowParameter().getCustomParam("number"));
        input.getModel().setValue("integerfield", 20);
        input.click("btnok");
        assertTrue(input.isClosed());
        assertEquals("20", view.getModel().getValue("value", 0));

        view.click("btnok");
        assertTrue(view.isClosed());
        // The returned JSON keeps each property's type: maxLength stays Integer and defValue
        // String, and the 12-character default now fits length 20.
        BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = DataModelUtils.fromJsonToDataModelField((String) view.getReturnData());
        assertEquals(3, props.size());
        assertEquals("20", props.get("maxLength").getPropValue());
        assertEquals(Integer.class, props.get("maxLength").getDataType());
        assertEquals("ABCDEFGHIJKL", props.get("defValue").getPropValue());
        assertEquals(String.class, props.get("defValue").getDataType());
    }

    @Test
    void decimalAndDateDefaultsMustFitTheirSettings() {
        // Type 2 with scale 2: 1.234 has three decimals and is rejected, and 1.23 closes the form.
        FormView decimal = open("2", null, new DataModelFieldPropCfg("scale", Integer.class, "2", "Scale"));
        decimal.getModel().setValue("value", "1.234", 1);
        decimal.click("btnok");
        assertEquals("默认值精度不符合字段属性设置，请重新输入。", lastMessage(decimal));
        decimal.getModel().setValue("value", "1.23", 1);
        decimal.click("btnok");
        assertTrue(decimal.isClosed());

        // 2023-04-31 matches the pattern yyyy-MM-dd, but April has 30 days, so it is expected to
        // fail as a date.
        FormView date = open("3", null);
        assertEquals("yyyy-MM-dd", date.getModel().getValue("value", 0));
        date.getModel().setValue("value", "2023-04-31", 1);
        date.click("btnok");
        assertEquals("默认值不符合日期格式，请重新输入。", lastMessage(date));
        assertFalse(date.isClosed());
    }

    @Test
    void basedataDefaultShowsTheChosenRecordAndReturnsItsId() {
        // A saved user gives the base-data default a real record to look up.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U-77");
        user.set("name", "Bob");
        SaveServiceHelper.save(new DynamicObject[] {user});
        // funcParameter is itself escaped JSON holding the user id; for id 42 it reads {"id":42}.
        String design = "{\"funcType\":\"getBasedata\",\"funcParameter\":\"{\\\"id\\\":" + user.getPkValue() + "}\"}";
        FormView view = open("5", "bos_user", new DataModelFieldPropCfg("displayProp", String.class, "number", "Display"),
                new DataModelFieldPropCfg("defValueDesign", String.class, design, "Default"));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        // Row 1 shows displayProp number as its label, and row 2 shows the chosen record's number
        // U-77.
        assertEquals("显示编码", view.getModel().getValue("value", 1));
        assertEquals("U-77", view.getModel().getValue("value", 2));

        view.click("btnok");
        BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = DataModelUtils.fromJsonToDataModelField((String) view.getReturnData());
        // The returned default carries the record's name and its id as a string.
        assertEquals("number", props.get("displayProp").getPropValue());
        assertEquals("Bob", props.get("defValueDesign").valueByProp("name"));
        assertEquals(String.valueOf(user.getPkValue()), props.get("defValueDesign").valueByProp("id"));
    }
}
