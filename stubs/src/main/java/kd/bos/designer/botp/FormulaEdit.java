// Stand-in for the host platform's formula editor form plug-in: a field tree (the "treenodes" parameter), the
// expression field (fexpression) with its translation (ftranexpr) and description (fdescription), OK and Cancel.
// OK returns the formula as JSON; a tree node click puts the node's variable into the expression.
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final Pattern VARIABLE = Pattern.compile("'[^']*'|\"[^\"]*\"|[A-Za-z_@][A-Za-z0-9_.]*");

    @Override
    public void initialize() {
        addClickListeners("btnok", "btncancel");
        TreeView tv = getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("formula");
        if (json != null && !json.trim().isEmpty()) {
            CRFormula formula = deserialize(json);
            getModel().setValue("fexpression", formula.getExpression());
            getModel().setValue("fdescription", formula.getDescription() == null ? "" : formula.getDescription().toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("treenodes");
        if (json != null && !json.trim().isEmpty()) {
            TreeView tv = getView().getControl("tv_fields");
            tv.addNode(SerializationUtils.fromJsonString(json, TreeNode.class));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            CRFormula formula = deserialize(getView().getFormShowParameter().getCustomParam("formula"));
            getFormulaObj(formula);
            formula.setExprTran(tranFormula(formula));
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", e.getNodeId().toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("fexpression".equalsIgnoreCase(e.getProperty().getName())) {
            try {
                getModel().setValue("ftranexpr", tranExpression((String) getModel().getValue("fexpression")));
            } catch (kd.bos.formula.excel.FormulaException unfinished) {
                // an expression still being typed keeps its last translation
            }
        }
    }

    /** The formula of a JSON text; a new one for a blank text. */
    protected CRFormula deserialize(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new CRFormula();
        }
        return SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    /** Fills the formula from the form's fields. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("fexpression"));
        Object desc = getModel().getValue("fdescription");
        formula.setDescription(desc instanceof LocaleString ? (LocaleString) desc : new LocaleString(desc == null ? "" : desc.toString()));
    }

    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }

    /**
     * The expression with each variable of the field tree replaced by the node's text; throws FormulaException
     * when the expression does not parse.
     */
    protected String tranExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return "";
        }
        FormulaEngine.extractVariables(expression);
        Map<String, String> texts = new HashMap<>();
        String json = getView().getFormShowParameter().getCustomParam("treenodes");
        if (json != null && !json.trim().isEmpty()) {
            collect(SerializationUtils.fromJsonString(json, TreeNode.class), texts);
        }
        StringBuffer sb = new StringBuffer();
        Matcher m = VARIABLE.matcher(expression);
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(texts.getOrDefault(m.group(), m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void collect(TreeNode node, Map<String, String> texts) {
        if (node.getId() != null && node.getText() != null) {
            texts.put(node.getId(), node.getText());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, texts));
        }
    }
}
