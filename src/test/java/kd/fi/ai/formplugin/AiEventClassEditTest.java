/*
 * Drives the event-model edit form through creating a model with header fields, an entry field
 * with its own child rows and an event reference, and through its formula, batch-add and
 * preceding-event pickers. Each save attempt is expected to be refused with a message for one
 * incomplete row until every row is filled; refused compares only the newest message. After
 * saving, creator and modifier are set to a stored user so the reopened form can show that user's
 * name, department and phone. Child forms are driven by returning data to the parent and closing
 * them.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AiEventClassEditTest {

    /**
     * Arguments alternate name and value, and the object is saved before it is returned so callers
     * can use its key.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** Saves and expects the save to be refused with the message. */
    private static void refused(FormView view, String message) {
        // Messages accumulate on the view, so only the last one is compared.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(message, lastMessage(view));
    }

    @Test
    void createAnEventModelWithItsFieldsAndEntries() {
        DynamicObject group = save("ai_eventgroup", "number", "ECE-G");
        DynamicObject region = save("bos_assistantdatagroup", "number", "ECE-REGION");
        DynamicObject other = save("ai_eventclass", "number", "ECE-OTHER");
        // Passing group_id is expected to preselect that group; a new model starts at appversion 0
        // with the child-row panel sonflex hidden and blankflex shown.
        FormView view = Host.open("ai_eventclass", Map.of("group_id", String.valueOf(group.getPkValue())));
        FormDataModel model = view.getModel();
        assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("group")).getPkValue());
        assertEquals("0", String.valueOf(model.getValue("appversion")));
        assertFalse(view.isVisible("sonflex"));
        assertTrue(view.isVisible("blankflex"));

        model.setValue("number", "ECE-1");
        EntryGrid fields = view.getControl("fieldentryentity");
        // Four field rows are created at once and filled by index; each rowClick selects the row
        // that the following checks read.
        model.batchCreateNewEntryRow("fieldentryentity", 4);
        fields.rowClick(0);
        model.setValue("fieldname", "amt-1", 0);
        model.setValue("fieldtype", "decimal", 0);
        // A decimal field takes no reference object, so refobj is disabled on that row.
        assertFalse(view.isEnabled("refobj", 0));
        // amt-1 is refused for its hyphen, then org is refused as a reserved code, and only then
        // is amount set.
        refused(view, "字段编码[amt-1]只支持数字、英文和下划线，请修改。");
        model.setValue("fieldname", "org", 0);
        refused(view, "字段编码不能为org和number。");
        model.setValue("fieldname", "amount", 0);

        fields.rowClick(1);
        model.setValue("fieldname", "customer", 1);
        model.setValue("fieldtype", "basedata", 1);
        // A basedata field enables refobj, and the save is refused until it is filled.
        assertTrue(view.isEnabled("refobj", 1));
        refused(view, "字段分录上字段编码为[customer]的行没选择基础资料。");
        model.setValue("refobj", "bd_customer", 1);

        fields.rowClick(2);
        model.setValue("fieldname", "lines", 2);
        model.setValue("fieldtype", "entry", 2);
        // Choosing type entry on the selected row shows the child panel where that field's own
        // rows go.
        assertTrue(view.isVisible("sonflex"));
        EntryGrid lines = view.getControl("entryentity");
        model.createNewEntryRow("entryentity");
        lines.rowClick(0);
        model.setValue("entryfieldname", "amount", 0);
        // Child field codes are checked against header codes too, so a child named amount clashes
        // with header field amount.
        refused(view, "存在重复的字段编码[amount]。");
        model.setValue("entryfieldname", "price", 0);
        model.setValue("entryfieldtype", "assistant", 0);
        // An assistant-type child field disables the basedata reference and enables the
        // assistant-data reference, which must then be filled.
        assertFalse(view.isEnabled("entryrefobj", 0));
        assertTrue(view.isEnabled("entryassistant", 0));
        refused(view, "字段[lines]对应的分录上字段编码为[price]的行没选择辅助资料。");
        model.setValue("entryassistant", region, 0);

        fields.rowClick(3);
        model.setValue("fieldname", "source", 3);
        model.setValue("fieldtype", "event", 3);
        // Type event fills refobj with ai_eventclass itself and locks it; the referenced model
        // goes into eventclass instead.
        assertEquals("ai_eventclass", ((DynamicObject) model.getValue("refobj", 3)).getPkValue());
        assertFalse(view.isEnabled("refobj", 3));
        refused(view, "分录上字段编码为[source]的行没选择会计事件。");
        model.setValue("eventclass", other, 3);

        assertTrue(view.invokeOperation("save").isSuccess());
        // User and department are saved and then set directly as creator and modifier, so the
        // reopened form has someone to show in its person labels.
        DynamicObject user = save("bos_user", "name", new LocaleString("Ada"), "phone", "555-01");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", save("bos_org", "name", new LocaleString("Finance")));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "ai_eventclass");
        stored.set("creator", user);
        stored.set("modifier", user);
        SaveServiceHelper.save(new DynamicObject[] {user, stored});

        FormView again = Host.openBill("ai_eventclass", stored.getPkValue());
        DynamicObjectCollection rows = again.getModel().getEntryEntity("fieldentryentity");
        // Rows reload in the order they were entered, and the entry row keeps its child price row.
        assertEquals(List.of("amount", "customer", "lines", "source"), rows.stream().map(r -> r.getString("fieldname")).toList());
        assertEquals("price", rows.get(2).getDynamicObjectCollection("entryentity").get(0).getString("entryfieldname"));
        // The child panel starts hidden on reopening and is shown once the entry row at index 2 is
        // clicked.
        assertFalse(again.isVisible("sonflex"));
        assertEquals(List.of("Ada", "Finance", "555-01"), List.of(((Label) again.getControl("personname")).getText(),
                ((Label) again.getControl("persondpt")).getText(), ((Label) again.getControl("personphone")).getText()));
        ((EntryGrid) again.getControl("fieldentryentity")).rowClick(2);
        assertTrue(again.isVisible("sonflex"));
    }

    @Test
    void formulasBatchAddAndPrecedingEventFields() {
        // The preceding model gets a header field qty, which the field selector is later expected
        // to offer under that model.
        DynamicObject preceding = save("ai_eventclass", "number", "ECE-PRE", "name", new LocaleString("Preceding"));
        preceding.getDynamicObjectCollection("fieldentryentity").addNew().set("fieldname", "qty");
        SaveServiceHelper.save(new DynamicObject[] {preceding});
        FormView view = Host.open("ai_eventclass");
        FormDataModel model = view.getModel();
        model.createNewEntryRow("fieldentryentity");
        model.setValue("fieldname", "customer", 0);
        model.setValue("fieldtype", "basedata", 0);

        // Opening the must-input formula first checks the field rows, so the basedata row without
        // refobj blocks it with the same message a save gives.
        view.click("mustinputformula");
        assertEquals("字段分录上字段编码为[customer]的行没选择基础资料。", lastMessage(view));
        model.setValue("refobj", "bd_customer", 0);
        view.click("mustinputformula");
        assertEquals("ai_eventformula", view.getShownForms().get(0).getFormId());
        // readentry is passed as the string false here, where the condition tests pass true.
        assertEquals("false", view.getShownForms().get(0).getCustomParam("readentry"));
        FormView formula = view.getLastChild();
        // The formula child returns CRCondition-shaped JSON, and its expression is expected to
        // land in mustinputformula on row 0.
        formula.returnDataToParent("{\"expression\":\"amount > 0\",\"exprTran\":\"amount > 0\"}");
        formula.close();
        assertEquals("amount > 0", model.getValue("mustinputformula", 0));
        // Turning ismustinput on and then off is expected to clear the formula description tag to
        // an empty string.
        model.setValue("ismustinput", true, 0);
        model.setValue("ismustinput", false, 0);
        assertEquals("", model.getValue("mustinputformuladesc_tag", 0));

        view.itemClick("advcontoolbarap", "batch_add", null);
        // Batch add needs a template first; once one is set, the picker receives the template id
        // ai_mapping as its id parameter.
        assertEquals("请选择单据模板。", lastMessage(view));
        model.setValue("templateno", save("bos_entityobject", "id", "ai_mapping", "number", "ai_mapping"));
        view.itemClick("advcontoolbarap", "batch_add", null);
        FormView picker = view.getLastChild();
        assertEquals("ai_mapping", picker.getFormShowParameter().getCustomParam("id"));
        // Picked rows are grouped by groupNumber: sourcebill and billbody, each heading its own
        // group, become field rows, and sourcefielddesc in group billbody becomes a child row of
        // the billbody entry field. The basedata row takes its data_schema as refobj and its
        // required flag as ismustinput.
        picker.returnDataToParent("[{\"number\":\"sourcebill\",\"groupNumber\":\"sourcebill\",\"data_type\":\"basedata\","
                + "\"data_schema\":\"bos_entityobject\",\"required\":true},{\"number\":\"billbody\",\"groupNumber\":\"billbody\","
                + "\"data_type\":\"entry\"},{\"number\":\"sourcefielddesc\",\"groupNumber\":\"billbody\",\"data_type\":\"text\"}]");
        picker.close();
        DynamicObjectCollection rows = model.getEntryEntity("fieldentryentity");
        assertEquals(List.of("sourcebill", "billbody"), rows.stream().map(r -> r.getString("fieldname")).toList());
        assertEquals("bos_entityobject", rows.get(0).getDynamicObject("refobj").getPkValue());
        assertEquals(true, rows.get(0).get("ismustinput"));
        assertEquals("sourcefielddesc", rows.get(1).getDynamicObjectCollection("entryentity").get(0).getString("entryfieldname"));

        EntryGrid preEvents = view.getControl("preevent");
        model.createNewEntryRow("preevent");
        // Clicking preevtfield before a preceding event is chosen is expected to open nothing,
        // leaving the two forms shown by the earlier pickers.
        preEvents.cellClick("preevtfield", 0);
        assertEquals(2, view.getShownForms().size());
        model.setValue("preeventclass", preceding, 0);
        preEvents.cellClick("preevtfield", 0);
        FormView selector = view.getLastChild();
        TreeView tree = selector.getControl("tv_fields");
        // The tree's parent node id is the preceding model's number ECE-PRE; choosing qty and
        // confirming writes it to preevtfield and leaves evtfield empty.
        tree.treeNodeClick("ECE-PRE", "qty");
        selector.click("btnok");
        assertEquals("qty", model.getValue("preevtfield", 0));
        assertNull(model.getValue("evtfield", 0));
    }
}
