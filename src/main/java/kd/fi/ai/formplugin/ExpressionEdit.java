/*
 * Drives a form for composing a condition expression: clicks on field nodes in a tree, operator
 * buttons and a function picker each add tokens to fexpression. Each change to fexpression is
 * handled in propertyChanged, which translates the expression into readable text in ftranexpr
 * using a serialized field tree held in the page cache under "treenodes". That tree comes from a
 * passed-in JSON parameter or is built from the entity type that the "build" and "event"
 * parameters resolve. On OK the fields are packed into a VchTplExpression, validated, and returned
 * to the parent form as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 模板取数公式
 * setValue("fdescription")值固定，分录下的标签，
 * setValue("fexpression")值为：（{689539093149036544#dd}+{689539093149036545#ss}）&4，逻辑条件公式
 * setValue("ftranexpr")值为：（金额（本位币）+年）&4，逻辑条件翻译公式
 * setValue("fjson")值为：{"exprType":"Condition","expression":"（{689539093149036544#dd}+{689539093149036545#ss}）&4","exprTran":"（金额（本位币）+年）&4"}
 */
public class ExpressionEdit extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {
    public static final String FormId_Expression = "ai_expression";
    /**
     * 逻辑表达式字段Key
     */
    public static final String CustParamKey_ExpressionJson = "expression";
    /**
     * The same key names both the custom parameter carrying a caller-supplied tree and the page
     * cache entry holding the serialized tree that propertyChanged and search read.
     */
    public static final String CustParamKey_TreeNodes = "treenodes";
    // region controlKey
    private static final String Key_FDescription = "fdescription";
    private static final String Key_FExpression = "fexpression";
    private static final String Key_FTranExpr = "ftranexpr";
    private static final String Key_FJson = "fjson";
    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    private static final String Key_TreeView = "tv_fields";
    /**
     * 构建结构树的实体参数
     */
    private static final String BUILD = "build";
    /**
     * function button
     */
    public static final String Key_btnFunction = "btnfunction";
    /**
     * entity参数
     */
    public static final String CustParamKey_EntityNumber = "entitynumber";
    /**
     * function types
     */
    public static final String CustParamKey_FunctionTypes = "functiontypes";
    // endregion

    @Override
    public void initialize() {
        super.initialize();
        //add button click listener
        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});
        // Operator buttons share click with OK, cancel and the function button; any key not
        // matched by click's first three branches goes to clickCompareButton, so a new operator
        // needs a key here and a case there.
        this.addClickListeners(new String[]{"btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnequal", "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor","btnleft", "btnright", Key_btnFunction});
        // 增加树选择事件监听
        TreeView tv = this.getView().getControl(Key_TreeView);
        // The query listener fills in children when a node is expanded, via queryTreeNodeChildren;
        // the click listener appends the clicked node to the expression.
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
        Search search = (Search) getView().getControl("searchfield");
        // The search field may be absent from the form, so its listener is only attached when the
        // control exists.
        if (null != search) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);// 逻辑表达式字段Key
        // When a previously saved expression is passed in, its JSON is also kept unchanged in
        // fjson so getExprObj can reuse it on OK and keep fields it does not overwrite, such as
        // exprType.
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ExpressionJson);
        if (StringUtils.isNotBlank(str)) {// "{\"exprType\":\"Condition\",\"expression\":\"（{689539093149036544#dd}+{689539093149036545#ss}）&4\"," + "\"exprTran\":\"（金额（本位币）+年）&4\"}"
            VchTplExpression exprObj = SerializationUtils.fromJsonString(str, VchTplExpression.class);
            this.getModel().setValue(Key_FDescription, exprObj.getDescription());
            this.getModel().setValue(Key_FTranExpr, exprObj.getDescription());
            this.getModel().setValue(Key_FExpression, exprObj.getExpression());
            this.getModel().setValue(Key_FJson, str);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
        // Without the build parameter no tree is shown and nothing is cached, so search stays
        // inactive until propertyChanged builds and caches a tree.
        if (StringUtils.isBlank(id))
            return;
        String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        TreeNode rootNode = null;
        if (StringUtils.isNotBlank(json)) {
            // A caller-supplied tree is cached again as JSON so translation and search work on the
            // same tree that is displayed.
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
            this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
        } else {
            // 未传入treeNode参数时根据实体构建结构树
            String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
            MainEntityType srcMainET = getEntityType();
            // "expressionForMatch"-- 匹配条件
            if ("expressionForMatch".equals(srcMainEntityType)) {
                rootNode = BuildTree.buildTree(srcMainET, "fexplanation", ExpressionType.DynamicText, false, null, false);
                this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
            } else {
                // 后台线程构建完整结构树并缓存，界面先加载简单结构树
                ThreadPools.executeOnce("expressionEditGetTree", () -> {
                    TreeNode buildTree = BuildTree.buildTree(getEntityType(), "fexplanation", ExpressionType.DynamicText, false, null, false);
                    this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(buildTree));
                });
                // Only a simple tree is shown at first; deeper levels arrive through
                // queryTreeNodeChildren when nodes are expanded.
                rootNode = BuildTree.buildSimpleTree(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null, false);
            }
        }
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
        // Expanding the root shows its first level immediately.
        tree.expand(rootNode.getId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // On OK the cached tree is removed only when validation succeeds, so after a failed
            // validation the tree cache stays in place while the user keeps editing.
            VchTplExpression exprObj = getExprObj();
            String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            //校验条件
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(exprObj, currentFormId, entitynumber, cacheValue);
            if (returnData.isStatus()) {
                // The parent receives the whole VchReturnData serialized as JSON, not just the
                // expression text.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getPageCache().remove(CustParamKey_TreeNodes);
                this.getView().close();
            } else {
                if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                    this.getView().showTipNotification(returnData.getMessage());
                }
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            // Cancel also drops the cached tree and closes without returning any data to the
            // parent.
            this.getPageCache().remove(CustParamKey_TreeNodes);
            this.getView().close();
        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnFunction)) {
            this.showFuncSetting();
        } else {
            // Any other key is mapped to an operator token; keys without a mapping change nothing.
            this.clickCompareButton(ctlSource.getKey());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // A new form may leave fexpression null, so it is treated as empty before concatenation.
        String expression = (String) this.getModel().getValue(Key_FExpression);
        if (null == expression)
            expression = "";
        // 添加表单属性参数，且表达式显示为描述
        // {689539093149036544#dd}
        // {children[2].id}
        String[] split = event.getNodeId().toString().replace("{", "").replace("}", "").split("#");
        // Only the part after the last '#' is kept and wrapped in braces again, e.g. node id {a#b}
        // appends {b} to the end of the expression, and an id without '#' is kept whole.
        expression += "{" + split[split.length - 1] + "}";
        this.getModel().setValue(Key_FExpression, expression);
    }

    /**
     * Double-click does nothing; a single click already appends the node.
     */
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    /*
     * (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.
     * events.ClosedCallBackEvent)
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the function picker opened by showFuncSetting uses this action id; a blank return
        // leaves the expression unchanged.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData()))
                return;
            this.receiveFuncSetting((String) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * An existing fjson is reused so its other fields carry over; otherwise a new Condition-type
     * object is made. Expression, translation and a description tagged with the current language
     * are then always overwritten from the form fields.
     */
    private VchTplExpression getExprObj() {
        String oldJson = (String) this.getModel().getValue(Key_FJson);
        VchTplExpression exprObj;
        if (StringUtils.isBlank(oldJson)) {
            exprObj = new VchTplExpression();
            exprObj.setExprType(ExpressionType.Condition);
        } else {
            exprObj = SerializationUtils.fromJsonString(oldJson, VchTplExpression.class);
        }
        String expression = (String) this.getModel().getValue(Key_FExpression);
        exprObj.setExpression(expression);
        String tranExpr = (String) this.getModel().getValue(Key_FTranExpr);
        exprObj.setExprTran(tranExpr);
        exprObj.setDescription(new LocaleString(Lang.get().toString(), tranExpr));
        return exprObj;
    }

    /**
     * click compare button
     *
     * @param compareKey key of compare button
     */
    private void clickCompareButton(String compareKey) {
        // Tokens are appended with no spacing, e.g. clicking btnadd then btnleft after {x} gives
        // {x}+(.
        String compareValue = "";
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "==";
                break;
            case "btnnotequal":
                compareValue = "<>";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "and";
                break;
            case "btnor":
                compareValue = "or";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
            default:
                break;
        }
        // A blank token means the key had no case above, so the expression is left as it is.
        if (!StringUtils.isBlank(compareValue)) {
            String expression = (String) this.getModel().getValue(Key_FExpression);
            if (null == expression)
                expression = "";
            expression += compareValue;
            this.getModel().setValue(Key_FExpression, expression);
        }
    }

    /*
     * (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.
     * datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The whole expression is retranslated on each change; the tree comes from the page cache
        // or, if absent, is built synchronously and cached for later calls.
        if (e.getProperty().getName().equalsIgnoreCase(Key_FExpression)) {
            String expression = (String) this.getModel().getValue(Key_FExpression);
            String tranExpr = "";
            try {
                String json = this.getPageCache().get(CustParamKey_TreeNodes);
                if (null == json) {
                    TreeNode buildTree = BuildTree.buildTree(getEntityType(), "fexplanation", ExpressionType.DynamicText, false, null, false);
                    json = SerializationUtils.toJsonString(buildTree);
                    this.getPageCache().put(CustParamKey_TreeNodes, json);
                }
                tranExpr = BuildTree.tranExpression(expression, json);
            } catch (FormulaException exp) {
                // A formula error's message becomes the translation text, and any other failure
                // yields a fixed localized message, so ftranexpr is written even when parsing
                // fails.
                tranExpr = exp.getMessage();
            } catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "ExpressionEdit_0", "fi-ai-formplugin");
            }
            this.getModel().setValue(Key_FTranExpr, tranExpr);
        }
    }

    /// <summary>
    /// 设置函数界面
    /// </summary>
    private void showFuncSetting() {
        // 取函数列表、实体编码
        String funcsXML = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FunctionTypes);
        // The function list is taken from the custom parameter, then the page cache, and only then
        // serialized from FunctionTypes to XML and cached, so later opens reuse that XML.
        if (StringUtils.isBlank(funcsXML)) {
            // get from cache
            funcsXML = this.getPageCache().get(CustParamKey_FunctionTypes);
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = FunctionTypes.get();
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                this.getPageCache().put(CustParamKey_FunctionTypes, funcsXML);
            }
        }
        String jsonNode = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        if (StringUtils.isBlank(jsonNode)) {
            // Without a supplied tree a Formula-type tree is built for the picker on each call and
            // is not cached, unlike the DynamicText tree used for translation.
            TreeNode rootNode = BuildTree.buildTree(getEntityType(), "fexplanation", ExpressionType.Formula, true, null, false);
            jsonNode = SerializationUtils.toJsonString(rootNode);
        }
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        // Key_btnFunction as the action id is what routes the picker's close to the branch in
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
        // show function
        FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
    }

    private void receiveFuncSetting(String funcSetting) {
        // The returned function text is wrapped in braces before FormulaEditHelper puts it into
        // fexpression.
        FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_FExpression, "{" + funcSetting + "}");
    }

    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String json = this.getPageCache().get(CustParamKey_TreeNodes);
        // The text is searched against the full cached tree, and the node returned by searchTree
        // replaces the displayed one.
        if (StringUtils.equals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {
            String searchText = evt.getText();
            TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeView tree = this.getView().getControl(Key_TreeView);
            tree.updateNode(BuildTree.searchTree(searchText, rootNode));
        }
    }

    public void queryTreeNodeChildren(TreeNodeEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        String nodeId = (String) event.getNodeId();
        // Children of an expanded node are built from the entity type on each query, not read from
        // the cached tree.
        List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(getEntityType(), "fexplanation", ExpressionType.DynamicText, true, null, false, nodeId);
        treeView.addNodes(treeNodes);
    }

    private MainEntityType getEntityType() {
        // The entity type is looked up from the build and event parameters on every call; nothing
        // is memoized here.
        String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
        String isEvent = (String) this.getView().getFormShowParameter().getCustomParam("event");
        MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
        return srcMainET;
    }
}
