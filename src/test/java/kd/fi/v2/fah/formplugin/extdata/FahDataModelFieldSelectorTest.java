/*
 * Saves a data model with one head group and one entry group, each holding one field. It passes
 * the model serialized, with a control key, to the field selector form and checks the tree it
 * shows. OK must be refused while a group is selected and accepted once a field is. The return
 * holds the control key, field number and field name.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

class FahDataModelFieldSelectorTest {

    @Test
    void picksAHeadFieldOfTheModel() {
        // Loading with a null id supplies the DataModelCfg, taken from the key of the result, that
        // the test fills in.
        DataModelCfg cfg = DataModelDaoImpl.loadFromDBById(null).getKey();
        cfg.setNumber("fldsel");
        cfg.setName("Selector model");
        DataModelFieldCollection base = new DataModelFieldCollection(null, "head|base", "Base");
        base.addEx(new DataModelFieldCfg(null, "customer", "Customer"));
        DataModelFieldCollection lines = new DataModelFieldCollection(null, "entry|lines", "Lines");
        lines.addEx(new DataModelFieldCfg(null, "qty", "Quantity"));
        cfg.addEx(base);
        cfg.addEx(lines);
        long id = DataModelDaoImpl.save(cfg);

        Map<String, Object> params = new HashMap<>();
        params.put("CONTROL_KEY", "datafieldshow");
        // The model is reloaded by its saved id and passed as a Base64 string. CONTROL_KEY is
        // echoed back as the first returned item.
        params.put("datamodel", SerializationUtils.serializeToBase64(DataModelDaoImpl.loadFromDBById(id)));
        FormView view = Host.open("fah_ext_datamodel_select", params);
        TreeView tree = view.getControl("tv_fields");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("fldsel", root.getId());
        assertEquals("Selector model", root.getText());
        assertEquals(List.of("system", "head", "entry"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // The system node is expected to have no children, whether that is a null or an empty
        // list.
        assertTrue(root.getChildren().get(0).getChildren() == null || root.getChildren().get(0).getChildren().isEmpty());
        assertEquals("customer", tree.getNode("head|base").getChildren().get(0).getId());
        // The entry group's node is absent, so only head group fields are offered.
        assertNull(tree.getNode("entry|lines"));

        tree.treeNodeClick("head", "head|base");
        view.click("btnok");
        // With a group node selected, OK shows a message and the form stays open.
        assertEquals("请选择一个字段", view.getMessages().get(0));
        assertFalse(view.isClosed());

        tree.treeNodeClick("head|base", "customer");
        view.click("btnok");
        assertTrue(view.isClosed());
        // The return data is a JSON array of three strings: control key, field number and field
        // name.
        assertArrayEquals(new String[] {"datafieldshow", "customer", "Customer"},
                SerializationUtils.fromJsonString((String) view.getReturnData(), String[].class));
    }
}
