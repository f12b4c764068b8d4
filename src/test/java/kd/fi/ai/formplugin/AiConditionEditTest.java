/*
 * Opens the condition form for the ai_h5_srcbill entity with a stored condition. It checks the
 * field tree, its search, the filter grid, the translated expression and what confirming returns.
 * The open helper passes the condition as JSON together with the entity, a button key and
 * hideExpression, which is expected to hide the expression tab. Confirming wraps the condition in
 * a VchReturnData that also names the entry the condition uses. A second case expects a condition
 * that does not parse, or that refers to two entries, to be refused with the form left open.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.ai.VchReturnData;

class AiConditionEditTest {

    /**
     * Takes the expression and any number of filter rows; with no rows the filter condition is
     * still set, but empty.
     */
    private static FormView open(String expression, SimpleFilterRow... rows) {
        CRCondition condition = new CRCondition();
        condition.setExpression(expression);
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().addAll(List.of(rows));
        condition.setFilterCondition(filter);
        Map<String, Object> params = new HashMap<>();
        params.put("build", "ai_h5_srcbill");
        params.put("entitynumber", "ai_h5_srcbill");
        params.put("formula", SerializationUtils.toJsonString(condition));
        params.put("ai_button_key", "ai_condition-fdatascopedesc");
        params.put("hideExpression", true);
        return Host.open("ai_condition", params);
    }

    private static Set<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
    }

    @Test
    void showsTheFieldTreeAndReturnsTheConditionTranslated() {
        FormView view = open("amount > 100", new SimpleFilterRow("billno", "like", "A"));
        assertEquals("Amount > 100", view.getModel().getValue("ftranexpr"));
        assertFalse(view.isVisible("tabpageap_expression"));
        FilterGrid grid = view.getControl("ffiltergrid");
        assertEquals("billno", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        // Entry fields appear in the grid as dotted entry.field columns, such as entryentity.qty.
        assertTrue(grid.getFilterColumns().stream().anyMatch(c -> "entryentity.qty".equals(c.get("fieldName"))));

        TreeView tree = view.getControl("tv_fields");
        // The root's children are the header fields and the two entries; the next call asks for
        // entryentity's children before they are checked.
        assertEquals(Set.of("billno", "amount", "bizdate", "org", "entryentity", "costentry"), ids(tree.getNodes().get(0).getChildren()));
        tree.queryTreeNodeChildren("ai_h5_srcbill", "entryentity");
        assertEquals(Set.of("entryentity.qty", "entryentity.remark"), ids(tree.getNode("entryentity").getChildren()));
        view.getModel().setValue("fexpression", "amount > 100 and ");
        // Clicking a field node appends its dotted name to the current text, so amount > 100 and
        // becomes amount > 100 and entryentity.qty.
        tree.treeNodeClick("entryentity", "entryentity.qty");
        assertEquals("amount > 100 and entryentity.qty", view.getModel().getValue("fexpression"));
        view.getModel().setValue("fexpression", "amount > 100 and entryentity.qty > 2");
        // Each field is translated to its display name without the entry prefix, so
        // entryentity.qty becomes Qty.
        assertEquals("Amount > 100 and Qty > 2", view.getModel().getValue("ftranexpr"));

        ((Search) view.getControl("searchfield")).search("remark");
        // Searching for remark leaves at the top level only the entry whose field matches.
        assertEquals(Set.of("entryentity"), ids(tree.getNodes().get(0).getChildren()));

        FilterCondition edited = new FilterCondition();
        edited.getFilterRow().add(new SimpleFilterRow("entryentity.remark", "=", "x"));
        grid.edit(edited);
        view.click("btnok");
        assertTrue(view.isClosed(), view.getMessages().toString());
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        // The returned entry name is entryentity, because both the expression's qty and the
        // filter's remark belong to that entry.
        assertEquals("entryentity", ret.getEntryName());
        CRCondition back = SerializationUtils.fromJsonString(ret.getDataStr(), CRCondition.class);
        assertEquals("amount > 100 and entryentity.qty > 2", back.getExpression());
        // The translation puts the filter first, then 且, then the expression; the filter field
        // keeps its entry's display name, Detail.Remark, unlike the bare Qty in the expression.
        assertEquals("Detail.Remark = x 且 Amount > 100 and Qty > 2", back.getExprTran());
        assertEquals("entryentity.remark", back.getFilterCondition().getFilterRow().get(0).getFieldName());
    }

    @Test
    void aConditionThatDoesNotParseOrMixesEntriesIsNotReturned() {
        FormView view = open("amount >");
        view.click("btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(0).startsWith("表达式有语法错误"), view.getMessages().toString());

        // qty lives in entryentity and cost lives in costentry; referring to both entries is
        // expected to add a second message and keep the form open.
        view.getModel().setValue("fexpression", "entryentity.qty > 1 and costentry.cost > 1");
        view.click("btnok");
        assertFalse(view.isClosed());
        // Messages accumulate, so a count of two means one new message after the syntax error.
        assertEquals(2, view.getMessages().size());
    }
}
