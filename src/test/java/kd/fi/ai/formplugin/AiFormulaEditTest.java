/*
 * Tests the formula editor form "ai_formula", which opens with a serialized formula built on the
 * source bill "ai_h5_srcbill". Its field tree lists header fields and entry entities under one
 * root and loads an entry's fields on request. Clicking a field appends its key to the expression
 * and its caption to a translated copy. On OK the expression is parsed: a valid one closes the
 * form and returns serialized return data holding the entry used and the formula, while an invalid
 * one keeps the form open with a message.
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
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.ai.VchReturnData;

class AiFormulaEditTest {

    /**
     * Opens the editor over "ai_h5_srcbill". A non-null scenario is passed as "srcMainEntityType",
     * which changes which nodes the tree offers.
     */
    private static FormView open(String expression, String scenario) {
        CRFormula formula = new CRFormula();
        formula.setExpression(expression);
        // This description becomes the initial translated text, which is why "ftranexpr" starts as
        // "Amount".
        formula.setDescription(new LocaleString("Amount"));
        Map<String, Object> params = new HashMap<>();
        params.put("build", "ai_h5_srcbill");
        params.put("entitynumber", "ai_h5_srcbill");
        params.put("formula", SerializationUtils.toJsonString(formula));
        params.put("ai_button_key", "ai_formula-fexpdesc");
        if (scenario != null) {
            params.put("srcMainEntityType", scenario);
        }
        return Host.open("ai_formula", params);
    }

    private static Set<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
    }

    @Test
    void buildsAFormulaFromTheFieldTreeAndReturnsItTranslated() {
        FormView view = open("amount", null);
        assertEquals("amount", view.getModel().getValue("fexpression"));
        assertEquals("Amount", view.getModel().getValue("ftranexpr"));
        TreeView tree = view.getControl("tv_fields");
        assertEquals(Set.of("id", "billno", "amount", "bizdate", "org", "entryentity", "costentry"), ids(tree.getNodes().get(0).getChildren()));
        // Asks the tree to load the entry node's fields, which are then read back through getNode.
        tree.queryTreeNodeChildren("ai_h5_srcbill", "entryentity");
        assertEquals(Set.of("entryentity.id", "entryentity.qty", "entryentity.remark"), ids(tree.getNode("entryentity").getChildren()));

        view.getModel().setValue("fexpression", "amount*");
        // Appends the field to both views of the formula: "amount*" plus "entryentity.qty" and
        // "Amount*" plus "Qty".
        tree.treeNodeClick("entryentity", "entryentity.qty");
        assertEquals("amount*entryentity.qty", view.getModel().getValue("fexpression"));
        assertEquals("Amount*Qty", view.getModel().getValue("ftranexpr"));

        ((Search) view.getControl("searchfield")).search("qty");
        assertEquals(Set.of("entryentity"), ids(tree.getNodes().get(0).getChildren()));

        view.click("btnok");
        assertTrue(view.isClosed());
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        // The return data names the entry whose field the formula uses.
        assertEquals("entryentity", ret.getEntryName());
        CRFormula back = SerializationUtils.fromJsonString(ret.getDataStr(), CRFormula.class);
        assertEquals("amount*entryentity.qty", back.getExpression());
        assertEquals("Amount*Qty", back.getExprTran());
    }

    @Test
    void aFormulaThatDoesNotParseIsNotReturned() {
        FormView view = open("amount", null);
        // A trailing operator fails to parse, so the form stays open and the first message reports
        // the syntax error.
        view.getModel().setValue("fexpression", "amount *");
        view.click("btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(0).startsWith("表达式有语法错误"), view.getMessages().toString());

        // "@autoCal" is accepted and closes the form, although it names no tree field.
        view.getModel().setValue("fexpression", "@autoCal");
        view.click("btnok");
        assertTrue(view.isClosed());
    }

    @Test
    void theVoucherCreatorTreeHasNoEntries() {
        // In the voucher-creator scenario the root keeps only header fields; both entry nodes are
        // gone.
        FormView view = open("billno", "VchCreatorEdit");
        TreeView tree = view.getControl("tv_fields");
        assertEquals(Set.of("id", "billno", "amount", "bizdate", "org"), ids(tree.getNodes().get(0).getChildren()));
    }
}
