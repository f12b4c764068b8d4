/*
 * Drives the field-group dialog fah_ext_model_fldgrp through the host, once adding a group and
 * once editing one. The shared params helper builds a model holding groups entry (id 5) and
 * entry|lines (id 7, with field qty), serializes it into the open parameters and adds the status,
 * long number, sibling numbers and sequence. Each test then sets form values, presses btnok and
 * checks either the newest message or the JSON the closed form returns.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

class FahExtModelFldgrpTest {

    /**
     * id is 5 for ADDNEW, the id given to the entry collection, and 7 otherwise, the id of
     * entry|lines, which the edit test opens.
     */
    private static Map<String, Object> params(String status, String longNumber) {
        DataModelCfg model = new DataModelCfg();
        DataModelFieldCollection lines = new DataModelFieldCollection(7L, "entry|lines", "Lines");
        lines.addEx(new DataModelFieldCfg(null, "qty", "Quantity"));
        model.addEx(new DataModelFieldCollection(5L, "entry", "Entry"));
        model.addEx(lines);
        Map<String, Object> params = new HashMap<>();
        params.put("status", status);
        params.put("longNumber", longNumber);
        params.put("grouptypeName", "Entry");
        // The existing sibling number lines goes in as a JSON set, and the duplicate test types
        // Lines, so the form is expected to compare numbers after lowercasing them.
        params.put("groupNumberSet", SerializationUtils.toJsonString(Set.of("lines")));
        params.put("extDataModel", SerializationUtils.serializeToBase64(model));
        params.put("extDataModelNumber", "mdl");
        params.put("groupType", "entry");
        params.put("seq", 2);
        params.put("currentNodeName", "Lines");
        params.put("isEditNumber", false);
        params.put("isEditable", true);
        params.put("id", "ADDNEW".equals(status) ? 5L : 7L);
        return params;
    }

    /**
     * Messages pile up in the same view across clicks, so the newest one is the last in the list.
     */
    private static String tryNumber(FormView view, String number) {
        view.getModel().setValue("groupnumber", number);
        view.click("btnok");
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void newGroupIsCheckedAndReturnedUnderItsParent() {
        FormView view = Host.open("fah_ext_model_fldgrp", params("ADDNEW", "entry"));
        view.click("btnok");
        assertEquals("请先填写“名称”。", view.getMessages().get(0));
        view.getModel().setValue("groupname", "Tax lines");
        // 9tax starts with a digit, Lines repeats the sibling lines, MDL matches the model number
        // mdl ignoring case, and qty matches the first field of group Lines.
        assertEquals("“编码”只能由小写字母开头，且由字母、下划线和数字组成。", tryNumber(view, "9tax"));
        assertEquals("存在重复编码【lines】。", tryNumber(view, "Lines"));
        assertEquals("分组编码与模型编码重复，请重新输入。", tryNumber(view, "MDL"));
        assertEquals("分组编码与分组Lines下的第1行字段编码重复，请重新输入。", tryNumber(view, "qty"));
        assertFalse(view.isClosed());

        // Tax passes and is expected back lowercased as tax, joined to the parent long number
        // entry as entry|tax, with seq 3, one above the passed 2.
        view.getModel().setValue("groupnumber", "Tax");
        view.click("btnok");
        assertTrue(view.isClosed());
        Map<?, ?> group = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        assertEquals("entry|tax", group.get("longnumber"));
        assertEquals("tax", group.get("groupnumber"));
        assertEquals("entry", group.get("groupLongNumber"));
        assertEquals(5, ((Number) group.get("parentid")).intValue());
        assertEquals(3, group.get("seq"));
        assertEquals("ADDNEW", group.get("status"));
        assertTrue(((Number) group.get("id")).longValue() > 0);
    }

    @Test
    void editedGroupKeepsItsNumberLockedAndItsPlace() {
        // Opened on entry|lines, the form is expected to fill number and name from that collection
        // and lock only the number.
        FormView view = Host.open("fah_ext_model_fldgrp", params("EDIT", "entry|lines"));
        assertEquals("lines", view.getModel().getValue("groupnumber"));
        assertEquals("Lines", view.getModel().getValue("groupname"));
        assertFalse(view.isEnabled("groupnumber"));
        assertTrue(view.isEnabled("groupname"));
        view.getModel().setValue("groupname", "Order lines");
        view.click("btnok");
        assertTrue(view.isClosed());
        Map<?, ?> group = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        // Long number and status come back as passed, and only the name changes.
        assertEquals("entry|lines", group.get("longnumber"));
        assertEquals("Order lines", group.get("groupname"));
        assertEquals("EDIT", group.get("status"));
    }
}
