/*
 * Opens the fah_ext_datamodel_formula form on a data model entity and a Base64 field
 * configuration, then follows the condition-editing path. An invalid expression keeps the form
 * open. A field picked in the tree is inserted by its number, while ftranexpr shows captions. On
 * save, the filter grid rows are joined with the expression in the returned CRCondition. The group
 * helper builds one-field groups whose long numbers decide where each field appears in the tree.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

class FahExtDataConditionEditTest {

    /**
     * Each call yields a group holding exactly one field with the given number, caption and data
     * type, so the model ends up with one field per group added.
     */
    private static DataModelFieldCollection group(String longNumber, String name, String field, String caption, DataValueTypeEnum type) {
        DataModelFieldCollection group = new DataModelFieldCollection(null, longNumber, name);
        DataModelFieldCfg f = new DataModelFieldCfg(null, field, caption);
        f.setDataType(type);
        group.addEx(f);
        return group;
    }

    @Test
    void conditionOnADataModelIsReturnedTranslated() {
        DataModelCfg cfg = new DataModelCfg();
        cfg.addEx(group("head", "Head", "amount", "Amount", DataValueTypeEnum.Decimal));
        cfg.addEx(group("entry|lines", "Lines", "price", "Price", DataValueTypeEnum.Decimal));
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
        Map<String, Object> params = new HashMap<>();
        params.put("readentry", "true");
        params.put("entityInfo", DynamicObjectSerializeUtil.serialize(new Object[] {model}, model.getDataEntityType()));
        params.put("datamodel", SerializationUtils.serializeToBase64(cfg));
        FormView view = Host.open("fah_ext_datamodel_formula", params);
        // A trailing operator leaves the expression incomplete, so btnok reports a message
        // starting with the syntax-error prefix and keeps the form open. The expression is then
        // cleared so the tree step starts from empty text.
        view.getModel().setValue("fexpression", "amount >");
        view.click("btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(0).startsWith("表达式有语法错误："), view.getMessages().toString());
        view.getModel().setValue("fexpression", "");

        TreeView tree = view.getControl("tv_fields");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("001", root.getId());
        // Under root 001 the head field appears directly as node amount, while the entry|lines
        // group appears as node lines, so head fields and entry groups sit side by side.
        assertEquals(Set.of("amount", "lines"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toSet()));
        tree.treeNodeClick("001", "amount");
        // The tree click writes amount into fexpression. Appending >= 3 then shows in ftranexpr
        // with the caption in place of the number, Amount >= 3.
        view.getModel().setValue("fexpression", view.getModel().getValue("fexpression") + " >= 3");
        assertEquals("Amount >= 3", view.getModel().getValue("ftranexpr"));

        FilterGrid grid = view.getControl("ffiltergrid");
        FilterCondition filter = new FilterCondition();
        // The entry field is addressed as lines.price. In the returned condition its translation
        // Lines.Price > 0 comes first, joined to Amount >= 3 by the conjunction, while
        // getExpression keeps only the raw amount >= 3.
        filter.getFilterRow().add(new SimpleFilterRow("lines.price", ">", "0"));
        grid.edit(filter);
        view.click("btnok");

        assertTrue(view.isClosed());
        CRCondition back = SerializationUtils.fromJsonString((String) view.getReturnData(), CRCondition.class);
        assertEquals("amount >= 3", back.getExpression());
        assertEquals("Lines.Price > 0 且 Amount >= 3", back.getExprTran());
    }
}
