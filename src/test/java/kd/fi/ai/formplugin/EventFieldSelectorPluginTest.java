/*
 * Tests for the event field selector form "ai_eventfieldsel", which works in two modes. Opened
 * with an event class primary key, it builds a tree from that class's field rows. Opened with a
 * serialized source bill under the mapping-edit parameter, it builds a tree of entity properties
 * that reaches into entries. Each test checks that confirming without a usable pick keeps the form
 * open, and that a valid pick becomes the return data and closes the form.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EventFieldSelectorPluginTest {

    @Test
    void buildsTheEventClassTreeAndReturnsADoubleClickedField() {
        // The number gets a nanoTime suffix, so each run saves an event class with a distinct
        // number.
        DynamicObject evtClass = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
        evtClass.set("number", "EFS-" + System.nanoTime());
        evtClass.set("name", "Payments");
        DynamicObject amount = evtClass.getDynamicObjectCollection("fieldentryentity").addNew();
        amount.set("fieldname", "amount");
        amount.set("fieldalias", "Amount");
        amount.set("fieldtype", "number");
        // The "lines" row is entry-typed and has no alias. The root's single child below is
        // "Amount", so this row is expected to stay out of the tree.
        DynamicObject lines = evtClass.getDynamicObjectCollection("fieldentryentity").addNew();
        lines.set("fieldname", "lines");
        lines.set("fieldtype", "entry");
        SaveServiceHelper.save(new DynamicObject[] {evtClass});

        FormView view = Host.open("ai_eventfieldsel", Map.of(EventFieldSelectorPlugin.PARAM_EVENTCLASS, evtClass.getPkValue()));
        TreeView tree = view.getControl("tv_fields");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("Payments", root.getText());
        assertEquals(1, root.getChildren().size());
        assertEquals("Amount", root.getChildren().get(0).getText());

        // Clicking OK before anything is picked is expected to give exactly one message and leave
        // the form open.
        view.click("btnok");
        assertEquals(1, view.getMessages().size());
        assertFalse(view.isClosed());

        // Double-clicking the node with id "amount" returns the field name, not its alias
        // "Amount", and closes the form.
        tree.treeNodeDoubleClick(root.getId(), "amount");
        assertEquals("amount", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void mappingTreeGoesIntoEntriesAndReturnsIdWithText() {
        // A minimal in-memory entity type with only id and name, enough to be serialized to Base64
        // and passed as the source bill.
        DynamicObjectType billType = new DynamicObjectType("bos_entityobject");
        billType.addProperty(new DynamicSimpleProperty("id", String.class, null));
        billType.addProperty(new DynamicSimpleProperty("name", String.class, null));
        DynamicObject bill = new DynamicObject(billType);
        bill.set("id", "ai_eventclass");
        bill.set("name", "Event class");
        Map<String, Object> params = new HashMap<>();
        // The mapping-edit parameter's value is the same key under which the serialized bill is
        // put.
        params.put("AiMappingEdit", "sourcebill");
        params.put("sourcebill", SerializationUtils.serializeToBase64(bill));

        FormView view = Host.open("ai_eventfieldsel", params);
        TreeView tree = view.getControl("tv_fields");
        // Nodes are found by id. The fieldentryentity node holds field nodes and a nested
        // entryentity node, and the bill's own "id" property is expected to have no node.
        TreeNode entry = tree.getNode("fieldentryentity");
        assertEquals("Field name", entry.getTreeNode("fieldname").getText());
        assertTrue(entry.getTreeNode("entryentity").getTreeNode("entryfieldname") != null);
        assertNull(tree.getNode("id"));

        // Picking the entry node itself and confirming leaves the form open, so an entry is not
        // accepted as a pick.
        tree.treeNodeClick("fieldentryentity", "fieldentryentity");
        view.click("btnok");
        assertFalse(view.isClosed());

        tree.treeNodeClick("fieldentryentity", "fieldname");
        view.click("btnok");
        // The return value joins the node id and its text with a comma: "fieldname" and "Field
        // name" give "fieldname,Field name".
        assertEquals("fieldname,Field name", view.getReturnData());
        assertTrue(view.isClosed());
    }
}
