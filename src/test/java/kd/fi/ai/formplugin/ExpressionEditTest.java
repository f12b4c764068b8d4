/*
 * Tests for the expression editor "ai_expression". The form keeps a formula as raw text in
 * fexpression, with field keys in braces, and as a translated copy in ftranexpr, with display
 * names in braces. The open helper passes a formula-type expression as JSON together with the
 * entity number and a button key. The tests add fields by clicking tree nodes and search the tree.
 * They check that OK returns a VchReturnData whose data string is the edited expression, and that
 * a formula mixing fields of two entries is refused.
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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;

class ExpressionEditTest {

    /**
     * Builds every parameter the form reads: the entity whose fields are listed, the expression as
     * JSON, and the button key, which comes back as the return data's form id. The description
     * starts as "old" so the test can see it replaced.
     */
    private static FormView open(String expression) {
        VchTplExpression expr = new VchTplExpression();
        expr.setExprType(ExpressionType.Formula);
        expr.setExpression(expression);
        expr.setDescription(new LocaleString("old"));
        Map<String, Object> params = new HashMap<>();
        params.put("build", "ai_h5_srcbill");
        params.put("entitynumber", "ai_h5_srcbill");
        params.put("expression", SerializationUtils.toJsonString(expr));
        params.put("ai_button_key", "ai_expression-fexplanationdesc");
        return Host.open("ai_expression", params);
    }

    /**
     * Maps nodes to their ids, so child lists can be compared as plain strings.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void buildsTheExpressionFromTheTreeAndReturnsItTranslated() {
        FormView view = open("{amount}");
        // The stored expression is translated as soon as the form opens: {amount} shows as
        // {Amount}.
        assertEquals("{Amount}", view.getModel().getValue("ftranexpr"));
        TreeView tree = view.getControl("tv_fields");
        TreeNode root = tree.getNodes().get(0);
        // Compared as a set because child order is not asserted. The entries entryentity and
        // costentry sit under the root beside the header fields.
        assertEquals(Set.of("billno", "amount", "bizdate", "org", "entryentity", "costentry"), Set.copyOf(ids(root.getChildren())));

        // The children of a reference field such as org are queried on demand, so they are loaded
        // before org.number can be clicked.
        tree.queryTreeNodeChildren("ai_h5_srcbill", "org");
        assertTrue(ids(tree.getNode("org").getChildren()).contains("org.number"));
        // After btnadd, the next clicked field is appended with a plus: {amount} becomes
        // {amount}+{org.number}, shown as {Amount}+{Org.number}.
        view.click("btnadd");
        tree.treeNodeClick("org", "org.number");
        assertEquals("{amount}+{org.number}", view.getModel().getValue("fexpression"));
        assertEquals("{Amount}+{Org.number}", view.getModel().getValue("ftranexpr"));

        ((Search) view.getControl("searchfield")).search("numb");
        // Searching "numb" leaves only the path to the match: root, then org, then org.number.
        TreeNode found = tree.getNodes().get(0);
        assertEquals(List.of("org"), ids(found.getChildren()));
        assertEquals(List.of("org.number"), ids(found.getChildren().get(0).getChildren()));

        view.click("btnok");
        assertTrue(view.isClosed());
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        assertEquals("ai_expression-fexplanationdesc", ret.getFormId());
        VchTplExpression back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplExpression.class);
        assertEquals(ExpressionType.Formula, back.getExprType());
        assertEquals("{amount}+{org.number}", back.getExpression());
        assertEquals("{Amount}+{Org.number}", back.getExprTran());
        // The description, which was "old", now holds the translated expression.
        assertEquals("{Amount}+{Org.number}", back.getDescription().toString());
    }

    @Test
    void fieldsOfTwoEntriesAreRefused() {
        // qty belongs to entryentity and cost to costentry. A formula spanning both gives one
        // message and the form stays open.
        FormView view = open("{entryentity.qty}*{costentry.cost}");
        view.click("btnok");
        assertFalse(view.isClosed());
        assertEquals(1, view.getMessages().size());

        // Cancel closes the form even though the expression is invalid.
        view.click("btncancel");
        assertTrue(view.isClosed());
    }

    @Test
    void aFieldPickedOnANewExpressionStartsIt() {
        // No expression parameter is passed, so the formula starts empty and the clicked field
        // becomes the whole expression rather than being appended.
        Map<String, Object> params = new HashMap<>();
        params.put("build", "ai_h5_srcbill");
        params.put("entitynumber", "ai_h5_srcbill");
        FormView view = Host.open("ai_expression", params);
        ((TreeView) view.getControl("tv_fields")).treeNodeClick("ai_h5_srcbill", "billno");
        assertEquals("{billno}", view.getModel().getValue("fexpression"));
    }
}
