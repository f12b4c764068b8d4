/*
 * Drives a condition-editing form: when a "build" parameter is present it builds a field tree for
 * the source entity and caches the tree as JSON in the page cache under "treenodes". It then fills
 * the expression, description and translated-expression fields from the incoming formula JSON.
 * Display is lazy: afterBindData adds a simple root tree, and queryTreeNodeChildren adds each
 * level when it is expanded, both reading the READ_CHILD and INCLUDE_ID flags that
 * afterCreateNewData cached. Clicking a node inserts text into the expression, and editing the
 * expression re-translates it against the cached tree. On OK the formula and the filter-grid
 * condition are checked, translated and returned to the parent view.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.formplugin.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Registers itself both as the tree's lazy-load listener and as the search box's enter listener.
 */
public class AiConditionEdit extends ConditionEdit implements TreeNodeQueryListener,SearchEnterListener {

    /**
     * Custom parameter key; when it holds a Boolean, afterBindData applies it to the root
     * visibility of tv_fields.
     */
    public static final String TREE_VIEW_ROOT_VISIBLE = "treeViewRootVisible";

    private static final String BUILD = "build";
    /**
     * Page cache keys for tree options; each holds "false" when its option is off, and its absence
     * means on (see getBuildTreeParam).
     */
    private static final String READ_CHILD = "readChild";
    private static final String INCLUDE_ID = "inCludeId";
    private static final String FALSE = "false";

    private static final String FDATASCOPEDESC = "fdatascopedesc";
    private static final String SEARCHFIELD = "searchfield";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = this.getView().getControl("tv_fields");
        tv.addTreeNodeQueryListener(this);

        // The search control may be absent from the layout, so the enter listener is attached only
        // when it is found.
        Search search = this.getView().getControl(SEARCHFIELD);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
        // Without a "build" id there is no source entity to build a tree from, so the form keeps
        // its default data.
        if (StringUtils.isBlank(id)) {
            return;
        }
        String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
        TreeNode rootNode = new TreeNode();
        MainEntityType srcMainET = getEntityType();
        //按来源类型决定字段树是否读取子实体、是否包含ID
        if ("expireDateSetHead".equals(srcMainEntityType)) {
            // Across the branches, the fourth buildTree argument matches READ_CHILD and the sixth
            // matches INCLUDE_ID; caching the flags makes later lazy loads use the same options as
            // this full tree.
            getPageCache().put(READ_CHILD, FALSE);
            this.getPageCache().put(INCLUDE_ID, FALSE);
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, false, null, false);
        } else if ("dateHead".equals(srcMainEntityType)) {
            getPageCache().put(READ_CHILD, FALSE);
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, false, null, true);
        } else if ("dateBody".equals(srcMainEntityType)){
            // Neither flag is cached here, so getBuildTreeParam later reads both as true, matching
            // the true/true passed in this branch.
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, true, null, true);
        } else {
            // Any other source type reads child entities but leaves out ID fields.
            this.getPageCache().put(INCLUDE_ID, FALSE);
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, true, null, false);
        }

        // The tree JSON goes both into the show parameter and into the page cache;
        // propertyChanged, search and tranFormula read the cached copy, and click copies it back
        // into the show parameter before delegating.
        String jsonNode = SerializationUtils.toJsonString(rootNode);
        this.getView().getFormShowParameter().setCustomParam("treenodes", jsonNode);

        getPageCache().put("treenodes", jsonNode);


        String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formulaObj = deserialize(conditonJson);
        this.getModel().setValue("fexpression", formulaObj.getExpression());
        this.getModel().setValue("fdescription", formulaObj.getDescription());
        // Translating at load time means ftranexpr already shows a readable form before the user
        // edits anything.
        String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), jsonNode);
        this.getModel().setValue("ftranexpr", tranExpr);


        //隐藏表达式编辑
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("hideExpression")) {
            // When present, hideExpression must be a Boolean; true removes the expression tab
            // page.
            if ((Boolean) customParams.get("hideExpression")) {
                Tab tab = this.getControl("tabap_condition");
                tab.deleteControls(new String[]{"tabpageap_expression"});
            }
        }

        String entityNumber= (String) customParams.get("entitynumber");
        // isevent counts only when the key is present and true; a missing key means false.
        boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");
        List<Map<String, Object>> filterColumns = (List<Map<String, Object>>) customParams.get("filterColumns");
        // Filter columns passed in by the caller are used as given; otherwise they are derived
        // from entitynumber, which in event mode is parsed as a Long id, and otherwise is looked
        // up as an entity number.
        if (filterColumns == null && StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = null;
            if (isevent) {
                entityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
            } else {
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            }
            filterColumns = DapEntityTypeUtil.getFilterColumnsAll(entityType);
        }
        if (filterColumns != null) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
            filterGrid.setFilterColumns(filterColumns);
            // In event mode the grid gets its entity type through
            // getEntityType(GetEntityTypeEventArgs), so the entity number is set only outside
            // event mode.
            if (!isevent) {
                filterGrid.setEntityNumber(entityNumber);
            }
        }
    }

    /**
     * Resolves the source entity from the "build" id and the "event" parameter; each tree build
     * calls it again.
     */
    private MainEntityType getEntityType() {
        String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
        String isEvent = (String) this.getView().getFormShowParameter().getCustomParam("event");
        MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
        return srcMainET;
    }

    /**
     * Missing or empty means true, and only the exact string "false" gives false: an absent
     * READ_CHILD yields true, "false" yields false, and any other text yields true.
     */
    private boolean getBuildTreeParam(String param) {
        String value = this.getPageCache().get(param);
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        return !FALSE.equals(value);
    }

    /**
     * Builds only the top of the tree for display; deeper levels come later from
     * queryTreeNodeChildren.
     */
    private TreeNode getTreeNode() {
        TreeNode rootNode = BuildTree.buildSimpleTree(getEntityType(), FDATASCOPEDESC, ExpressionType.Condition
                , getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID));
        return rootNode;
    }

    @Override
    public void click(EventObject evt) {
        try {
            IDataModel model = this.getModel();
            MainEntityType type = getModel().getDataEntityType();
            // When the model's entity type is not ai_condition, reflection sets the private
            // mainEntityType field, declared on the model class's superclass, to null before the
            // click is handled.
            if (!type.getName().equals("ai_condition")) {
                Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
                ReflectionUtils.makeAccessible(field);
                field.set(model, null);
            }

            Control ctlSource = (Control) evt.getSource();
            // OK validates and returns through checkOutEntry; any other button restores the cached
            // tree JSON into the show parameter before the superclass handles it.
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                checkOutEntry();
            } else {
                this.getView().getFormShowParameter().setCustomParam("treenodes", getPageCache().get("treenodes"));
                super.click(evt);
            }
        } catch (Throwable e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
        if (StringUtils.isBlank(id)) {
            return;
        }
        TreeNode treeNode = getTreeNode();
        TreeView treeView = this.getControl("tv_fields");
        treeView.addNode(treeNode);

        // The formula JSON is read again, this time as a CRCondition, to restore its filter
        // condition into the grid; afterCreateNewData used only its expression and description.
        String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(conditonJson)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(conditonJson, CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
                filterGrid.SetValue(filterCondition);
            }
        }
        Boolean rootVisible = (Boolean) this.getView().getFormShowParameter().getCustomParam(TREE_VIEW_ROOT_VISIBLE);
        if (rootVisible != null) {
            treeView.setRootVisible(rootVisible);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
            String expression = (String) this.getModel().getValue("fexpression");
            // Clearing the expression also clears its translation and its description.
            if (StringUtils.isBlank(expression)) {
                this.getModel().setValue("ftranexpr", "");
                this.getModel().setValue("fdescription", "");
                return;
            }
            String tranExpr = "";
            try {
                String json = (String) getPageCache().get("treenodes");
                tranExpr = BuildTree.tranExpression(expression, json);
            } catch (FormulaException exp) {
                tranExpr = exp.getMessage();
            } catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "AiConditionEdit_2", "fi-ai-formplugin");
            }
            this.getModel().setValue("ftranexpr", tranExpr);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeID = e.getNodeId().toString();
        // Braces are stripped and the id is split on '#', and the last segment is inserted; for
        // example "{a#b#c}" inserts "c", and an id without '#' is inserted whole, minus its
        // braces.
        String split[] = nodeID.replace("{", "").replace("}", "").split("#");
        //在光标当前位置插入表达式
        String expression = split[split.length - 1];
        FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", expression);
    }

    //事件模型下，为过滤网格提供事件实体类型
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber= (String) customParams.get("entitynumber");
        boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");
        if (isevent) {
            // Only frames 1 to 9 of the current stack are scanned; the event entity type is
            // supplied only when one of them starts with FilterGrid.getMainEntityType, so every
            // other caller keeps the default type.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i=1; i<10; i++) {
                if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
                    MainEntityType newEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
                    e.setNewEntityType(newEntityType);
                    return;
                }
            }
        }
    }

    /**
     * Gathers the form values into a formula object through getFormulaObj, checks that the
     * expression parses by extracting its variables, and stores its translation. A parse error
     * shows a notification and leaves the form open. EntityFieldUtil then validates the result; on
     * success it is returned to the parent as JSON, the cached tree is dropped and the view
     * closes, while on failure a tip is shown only if a message was given.
     */
    private void checkOutEntry() {
        String conditonJson = "";
        CRFormula formulaObj = deserialize(conditonJson);
        getFormulaObj(formulaObj);

        try {
            if (StringUtils.isNotBlank(formulaObj.getExpression())) {
                FormulaEngine.extractVariables(formulaObj.getExpression());
            }
            String tranExpr = this.tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            // For a FormulaException, the message of its cause is preferred when there is one.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "AiConditionEdit_0", "fi-ai-formplugin"), (exp.getCause() != null) ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Throwable exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "AiConditionEdit_0", "fi-ai-formplugin"), exp.getMessage()));
            return;
        }
        String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
        String entitynumber=(String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
        VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId,entitynumber,cacheValue);
        if (returnData.isStatus()) {
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            getPageCache().remove("treenodes");
            this.getView().close();
        } else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
            this.getView().showTipNotification(returnData.getMessage());
        }
    }

    //将表达式和过滤条件翻译成可读描述
    @Override
    protected String tranFormula(CRFormula formulaObj) {
        // Without an entity number, only the expression translation is returned.
        String json = (String) getPageCache().get("treenodes");
        String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), json);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isBlank(entityNumber)) {
            return tranExpr;
        }
        MainEntityType mainType = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");
        if (isevent) {
            mainType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
        } else {
            mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        }

        // The formula must be a CRCondition here; an absent or empty filter leaves only the
        // expression translation.
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        if (filterCondition == null || filterCondition.getFilterRow().size() <= 0) {
            return tranExpr;
        }
        FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
        String[] scripts = filterBuilder.buildFilterScript();
        List<String> descs = new ArrayList<>();
        // The filter's description is the second element of buildFilterScript's result and goes
        // first; for example, filter text "A" and expression text "B" join as "A 且 B", and if
        // either is blank only the other remains.
        if (StringUtils.isNotBlank(scripts[1])) {
            descs.add(scripts[1]);
        }
        if (StringUtils.isNotBlank(tranExpr)) {
            descs.add(tranExpr);
        }
        tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "AiConditionEdit_3", "fi-ai-formplugin"));
        return tranExpr;
    }

    //搜索响应事件
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String json = (String) getPageCache().get("treenodes");
        // Only the searchfield control acts, and only once the tree JSON is cached; the full
        // cached tree is searched and the node is replaced with the result.
        if (StringUtils.equals(SEARCHFIELD, search.getKey()) && StringUtils.isNotBlank(json)) {
            String searchText = evt.getText();
            TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeView tree = getView().getControl("tv_fields");
            tree.updateNode(BuildTree.searchTree(searchText, rootNode));
        }
    }

    //查询树节点的子节点
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView)evt.getSource();
        String nodeId = (String)evt.getNodeId();
        // Builds just the level under the expanded nodeId with the cached options, so children
        // load on demand.
        List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(getEntityType(), FDATASCOPEDESC, ExpressionType.Condition
                , getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID), nodeId);
        treeView.addNodes(treeNodes);
    }
}
