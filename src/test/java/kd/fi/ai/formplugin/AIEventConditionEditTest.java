/*
 * Drives the event-formula form with an unsaved, serialized event model as its entityInfo. The
 * first case checks three things: a stored condition is shown translated through field aliases,
 * the field tree and filter grid are built from the model's fields and entry fields, and
 * confirming returns the edited condition as JSON. A second case expects an unbalanced expression
 * to keep the form open with a syntax-error message. Both cases pass readentry as the string true.
 */
package kd.fi.ai.formplugin;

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

class AIEventConditionEditTest {

    /** An event model, not saved, as its edit form passes it: a number field and an entry with a price. */
    private static String eventModel() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
        model.set("number", "EVT-H5");
        DynamicObject amount = model.getDynamicObjectCollection("fieldentryentity").addNew();
        amount.set("fieldname", "amount");
        amount.set("fieldalias", "Amount");
        amount.set("fieldtype", "number");
        DynamicObject items = model.getDynamicObjectCollection("fieldentryentity").addNew();
        items.set("fieldname", "items");
        items.set("fieldalias", "Items");
        items.set("fieldtype", "entry");
        // The price row sits in the items row's own entryentity collection, so the grid is
        // expected to expose it as the dotted column items.price.
        DynamicObject price = items.getDynamicObjectCollection("entryentity").addNew();
        price.set("entryfieldname", "price");
        price.set("entryfieldtype", "number");
        // The model is never saved, so the form has to work from this string; its number EVT-H5 is
        // reused as the tree's parent node id in treeNodeClick.
        return DynamicObjectSerializeUtil.serialize(new Object[] {model}, model.getDataEntityType());
    }

    @Test
    void conditionOnAnEventModelIsReturnedTranslated() {
        CRCondition old = new CRCondition();
        old.setExpression("amount > 1");
        Map<String, Object> params = new HashMap<>();
        params.put("readentry", "true");
        params.put("formula", SerializationUtils.toJsonString(old));
        params.put("entityInfo", eventModel());
        FormView view = Host.open("ai_eventformula", params);
        // Field amount has alias Amount, so the stored expression amount > 1 is expected to
        // display as Amount > 1.
        assertEquals("Amount > 1", view.getModel().getValue("ftranexpr"));
        TreeView tree = view.getControl("tv_fields");
        TreeNode root = tree.getNodes().get(0);
        assertEquals(Set.of("amount", "items"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toSet()));
        FilterGrid grid = view.getControl("ffiltergrid");
        assertTrue(grid.getFilterColumns().stream().anyMatch(c -> "items.price".equals(c.get("fieldName"))));

        // The expression is cleared first so that the node click leaves just amount in it, which
        // the next step extends to amount > 10.
        view.getModel().setValue("fexpression", "");
        tree.treeNodeClick("EVT-H5", "amount");
        view.getModel().setValue("fexpression", view.getModel().getValue("fexpression") + " > 10");
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().add(new SimpleFilterRow("items.price", "=", "5"));
        grid.edit(filter);
        view.click("btnok");

        assertTrue(view.isClosed());
        CRCondition back = SerializationUtils.fromJsonString((String) view.getReturnData(), CRCondition.class);
        assertEquals("amount > 10", back.getExpression());
        // The description puts the filter text first, joined to the expression by 且, and uses
        // aliases where the model has them: items becomes Items, while price has no alias and
        // stays price.
        assertEquals("Items.price = 5 且 Amount > 10", back.getExprDesc());
        assertEquals("items.price", back.getFilterCondition().getFilterRow().get(0).getFieldName());
    }

    @Test
    void brokenConditionShowsTheSyntaxErrorAndStaysOpen() {
        Map<String, Object> params = new HashMap<>();
        params.put("readentry", "true");
        params.put("entityInfo", eventModel());
        FormView view = Host.open("ai_eventformula", params);
        view.getModel().setValue("fexpression", "(amount > 10");
        view.click("btnok");

        assertFalse(view.isClosed());
        // The collected messages are passed as the failure text, so a mismatch shows what the form
        // actually said.
        assertTrue(view.getMessages().get(0).startsWith("表达式有语法错误："), view.getMessages().toString());
    }
}
