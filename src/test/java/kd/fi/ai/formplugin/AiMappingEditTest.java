/*
 * Tests the mapping form "ai_mapping", which pairs fields of a source bill with fields of a target
 * bill through rows of the "billbody" grid. Saving checks, in turn, that both bills are set, that
 * they differ, that field rows exist, that no row lacks a field, that no field repeats and that
 * "seq" is not mapped; each refusal leaves its message last. A successful save writes an
 * "ai_dapconfig" record for the target bill that points back to the source bill. Changing a bill
 * afterwards clears that side's field columns.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AiMappingEditTest {

    /**
     * Registers an entity object whose id and number are both the given form number, so the form
     * can be chosen as source or target bill.
     */
    private static void entityObject(String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        obj.set("id", number);
        obj.set("number", number);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Most recent message; each check reads only this, since earlier messages stay in the list.
     */
    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** Clicks a cell of the mapping grid and picks a field in the selector that opens. */
    private static void pick(FormView view, String column, int row, String field) {
        EntryGrid grid = view.getControl("billbody");
        grid.cellClick(column, row);
        // The cell click opens a field selector as the view's newest child form.
        FormView selector = view.getLastChild();
        TreeView tree = selector.getControl("tv_fields");
        // Picks the field under the tree's first root node, then confirms with OK.
        tree.treeNodeClick(tree.getNodes().get(0).getId(), field);
        selector.click("btnok");
    }

    @Test
    void linksAreMaintainedAndCheckedOnSave() {
        entityObject("ai_eventclass", "Event model");
        entityObject("ai_asstacttype", "Assistant type");
        FormView view = Host.open("ai_mapping");

        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("公共表单和源表单不能为空。", lastMessage(view));
        view.getModel().setValue("sourcebill", "ai_eventclass");
        view.getModel().setValue("targetbill", "ai_eventclass");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("公共表单和源表单不能为同一表单。", lastMessage(view));
        view.getModel().setValue("targetbill", "ai_asstacttype");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("公共表单和源表单字段不能为空。", lastMessage(view));

        view.getModel().createNewEntryRow("billbody");
        pick(view, "sourcefieldfull", 0, "fieldname");
        // Picking fills the description column with the field key and the full column with the key
        // and caption joined by a comma.
        assertEquals("fieldname", view.getModel().getValue("sourcefielddesc", 0));
        assertEquals("fieldname,Field name", view.getModel().getValue("sourcefieldfull", 0));
        assertFalse(view.invokeOperation("save").isSuccess());
        // Row 1 still has no target field, so the save is refused naming row 1.
        assertEquals("源表单字段第1行为空。", lastMessage(view));
        pick(view, "targetfieldfull", 0, "number");
        assertEquals("number", view.getModel().getValue("targetfielddesc", 0));

        view.getModel().createNewEntryRow("billbody");
        // Row 2 repeats row 1's source field "fieldname" with a different target field, and the
        // save is refused naming rows 1 and 2.
        view.getModel().setValue("sourcefielddesc", "fieldname", 1);
        view.getModel().setValue("targetfielddesc", "name", 1);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("公共表单字段第1行和第2行重复。", lastMessage(view));
        view.getModel().setValue("sourcefielddesc", "seq", 1);
        // Only the message is checked here, not whether the save succeeded.
        view.invokeOperation("save");
        assertEquals("分录行号不能作为映射列。", lastMessage(view));
        view.getModel().deleteEntryRow("billbody", 1);

        assertTrue(view.invokeOperation("save").isSuccess());
        // A second save still leaves exactly one config for the target bill, so saving again does
        // not add a duplicate.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject[] configs = BusinessDataServiceHelper.load("ai_dapconfig", "billentity,parentbill",
                new QFilter[] {new QFilter("billentity", "=", "ai_asstacttype")});
        assertEquals(1, configs.length);
        assertEquals("ai_eventclass", configs[0].getDynamicObject("parentbill").getPkValue());

        // Changing the target bill blanks the target field of row 0 but keeps its source field;
        // changing the source bill then blanks both source columns.
        view.getModel().setValue("targetbill", "ai_eventclass");
        assertEquals("", view.getModel().getValue("targetfielddesc", 0));
        assertEquals("fieldname", view.getModel().getValue("sourcefielddesc", 0));
        view.getModel().setValue("sourcebill", "ai_asstacttype");
        assertEquals(List.of("", ""), List.of(view.getModel().getValue("sourcefielddesc", 0), view.getModel().getValue("sourcefieldfull", 0)));
    }
}
