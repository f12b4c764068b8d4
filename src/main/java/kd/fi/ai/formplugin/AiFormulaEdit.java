/*
 * Runs the formula edit dialog. It loads an incoming formula into the fexpression, fdescription
 * and ftranexpr fields, and builds a field tree for the caller named by srcMainEntityType. The
 * full tree is serialized into the page cache under "treenodes". Translation, search and the base
 * click handler all read that cached tree. Some callers first get a shallow tree while the full
 * tree is built in a background task, and further levels load on demand through
 * queryTreeNodeChildren. Pressing OK checks the syntax, fills in the translation, runs entity
 * validation, and returns the formula as JSON to the parent.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 公式编辑控件扩展处理类
 *
 */
public class AiFormulaEdit extends FormulaEdit implements TreeNodeQueryListener, SearchEnterListener {
    /**
     * Custom parameter that both selects the entity source and switches tree building on; when it
     * is blank, afterBindData builds no tree.
     */
    private static final String BUILD = "build";
    /**
     * READ_CHILD and INCLUDE_ID are page-cache keys read through getBuildTreeParam, where only the
     * value "false" turns a flag off.
     */
    private static final String READ_CHILD = "readChild";
    private static final String INCLUDE_ID = "inCludeId";
    private static final String FALSE = "false";
    private static final String EXPRESSION = "expression";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = getView().getControl("tv_fields");
        // Registering here lets queryTreeNodeChildren supply children when a lazy node is
        // expanded.
        tv.addTreeNodeQueryListener(this);
        // 搜索框
        Search search = getView().getControl("searchfield");
        // The search box is optional on the form, so the listener is added only when that control
        // exists.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 公式内容
        String str = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(str)) {
            CRFormula crformula = SerializationUtils
                    .fromJsonString(str, CRFormula.class);
            this.getModel().setValue("fexpression", crformula.getExpression());
            // An empty stored translation falls back to the formula's description text.
            String exprTran = StringUtils.isEmpty(crformula.getExprTran()) ? crformula.getDescription().toString()
                    : crformula.getExprTran();
            this.getModel().setValue("fdescription", crformula.getDescription());
            this.getModel().setValue("ftranexpr", exprTran);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String build = (String) getView().getFormShowParameter().getCustomParam(BUILD);
        if(StringUtils.isBlank(build)){
            return;
        }

        MainEntityType srcMainET = getEntityType();
        String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
        TreeNode rootNode = new TreeNode();
        // Each named caller picks a tree shape: date fields from the header only, date fields
        // including child entries, decimal fields, or amount fields rooted at flocalamount. These
        // branches build and cache the full tree synchronously.
        if ("dateHead".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, false, DateTimeProp.class, true);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if ("dateBody".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, DateTimeProp.class, true);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if("VchTemplateRateEdit".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, DecimalProp.class, false);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if ("VchCreatorEdit".equals(srcMainEntityType)) {
            // 凭证生成方案
            getPageCache().put(READ_CHILD, FALSE);
            rootNode = getTreeNode(srcMainET);
        } else if ("VchReCommonFieldPlugin".equals(srcMainEntityType)) {
            // 原始凭证调整字段自定义
            getPageCache().put(READ_CHILD, FALSE);
            // This caller turns off both child-entry reading and the id field.
            getPageCache().put(INCLUDE_ID, FALSE);
            rootNode = getTreeNode(srcMainET);
        } else if ("formulaForm".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class, false);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if ("AiStandardeventEdit".equals(srcMainEntityType)) {
            // 标准事件平台自定义字段
            rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, null, true, false);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else {
            // 其余场景，完整树走异步
            rootNode = getTreeNode(srcMainET);
        }
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
    }

    private MainEntityType getEntityType() {
        final String build = (String) getView().getFormShowParameter().getCustomParam(BUILD);
        final String isEvent = (String) getView().getFormShowParameter().getCustomParam("event");
        MainEntityType srcMainET = BuildTree.getMainType(isEvent, build);
        return srcMainET;
    }

    private TreeNode getTreeNode(MainEntityType srcMainET) {
        boolean inCludeId = getBuildTreeParam(INCLUDE_ID);
        boolean readChild = getBuildTreeParam(READ_CHILD);
        // The full tree is built off the request thread and cached when ready, while the shallow
        // tree below is shown at once. Until that task finishes, "treenodes" may be absent, which
        // is why propertyChanged rebuilds it when null.
        ThreadPools.executeOnce("aiFormulaEditGetTree", () -> {
            TreeNode buildTree = BuildTree.buildTree(getEntityType(), EXPRESSION, ExpressionType.Formula, readChild, null, inCludeId);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(buildTree));
        });
        TreeNode rootNode = BuildTree.buildSimpleTree(srcMainET, EXPRESSION, ExpressionType.Formula, readChild, null, inCludeId);
        return rootNode;
    }

    /**
     * Maps a cached value to a flag: missing or empty gives true, "false" gives false, and any
     * other text such as "no" also gives true.
     */
    private boolean getBuildTreeParam(String param) {
        String value = getPageCache().get(param);
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        return !FALSE.equals(value);
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control ctlSource = (Control) evt.getSource();// 触发本次事件的控件对象。
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {// 如果单击的是确定按钮
                String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
                CRFormula formulaObj = deserialize(conditonJson);
                // 设置公式中的值
                this.getFormulaObj(formulaObj);
                // 测试解析公式的正确性
                try {
                    // The "@autoCal" marker is skipped. For other expressions, extractVariables
                    // acts only as a syntax check, and a FormulaException thrown there is reported
                    // by the first catch.
                    if (StringUtils.isNotBlank(formulaObj.getExpression())
                            && !"@autoCal".equalsIgnoreCase(formulaObj.getExpression()))
                        FormulaEngine.extractVariables(formulaObj.getExpression());
                    // 翻译表达式
                    if (StringUtils.isBlank(getModel().getValue("ftranexpr"))) {
                        String json = getPageCache().get("treenodes");
                        String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), json);
                        formulaObj.setExprTran(tranExpr);
                    } else {
                        formulaObj.setExprTran((String) getModel().getValue("ftranexpr"));
                    }
                } catch (FormulaException exp) {
                    // The cause's message is preferred because it carries the parser detail.
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("表达式有语法错误：%s", "AiFormulaEdit_0", "fi-ai-formplugin"),
                            exp.getCause() != null ? (exp.getCause().getMessage()) : exp.getMessage()));
                    return;
                } catch (Throwable exp) {
                    // Any other failure uses the same message template, loaded from a different
                    // resource project.
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("表达式有语法错误：%s", "AiFormulaEdit_0", "bos-designer-plugin"),
                            exp.getMessage()));
                    return;
                }
                String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
                String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
                String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
                VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
                // On success, the result goes to the parent and the cached tree is dropped before
                // the dialog closes. On failure with an empty message, nothing is shown and the
                // dialog stays open.
                if (returnData.isStatus()) {
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                    getPageCache().remove("treenodes");
                    this.getView().close();
                } else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                    this.getView().showTipNotification(returnData.getMessage());
                }
            } else {
                // super中会从getView().getFormShowParameter()取属性treenodes
                this.getView().getFormShowParameter().setCustomParam("treenodes", getPageCache().get("treenodes"));
                super.click(evt);
            }
        } catch (Throwable e) {
            // Errors from the base handler also end up here and are shown as a notification rather
            // than propagated.
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
            String expression = (String) this.getModel().getValue("fexpression");
            // Clearing the expression also clears its translation and description, so stale text
            // is not returned on OK.
            if (StringUtils.isBlank(expression)) {
                getModel().setValue("ftranexpr", "");
                getModel().setValue("fdescription", "");
                return;
            }
            String tranExpr = "";
            try {
                String json = getPageCache().get("treenodes");
                // If the background build has not cached the tree yet, it is built synchronously
                // with the same flags and cached for later calls.
                if (null == json) {
                    TreeNode buildTree = BuildTree.buildTree(getEntityType(), EXPRESSION,
                        ExpressionType.Formula, getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID));
                    json = SerializationUtils.toJsonString(buildTree);
                    getPageCache().put("treenodes", json);
                }
                tranExpr = BuildTree.tranExpression(expression, json);
            } catch (FormulaException exp) {
                // Translation errors are written into the translation field itself instead of
                // being raised as a notification.
                tranExpr = exp.getMessage();
            } catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "AiFormulaEdit_2", "fi-ai-formplugin");
            }
            this.getModel().setValue("ftranexpr", tranExpr);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeID = e.getNodeId().toString();
        // Node ids are braced, '#'-separated paths, and only the last segment is inserted, e.g.
        // "{head#org#number}" inserts "number".
        String[] split = nodeID.replace("{", "").replace("}", "").split("#");
        String expression = split[split.length - 1];
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", expression);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String json = getPageCache().get("treenodes");
        // Search does nothing until a full tree is cached; the filtered result replaces the tree's
        // nodes.
        if (StringUtils.equals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {
            String searchText = evt.getText();
            TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
            // 展示树
            TreeView tree = getView().getControl("tv_fields");
            tree.updateNode(BuildTree.searchTree(searchText, rootNode));
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        String nodeId = (String) event.getNodeId();
        // Children are built for the expanded node id with the same cached flags used for the
        // root, so lazy levels match the initial tree.
        List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(getEntityType(), EXPRESSION, ExpressionType.Formula,
            getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID), nodeId);
        treeView.addNodes(treeNodes);
    }
}
