/*
 * Backs a form for saving and reusing voucher-generation schemes, each a set of selected account
 * books with their selected source bills, shown in a tree of the current user's schemes. A node
 * click puts the scheme's id in the page cache and copies the stored scheme into the form's book
 * entry and source-bill sub-entry. Toolbar operations arrive in afterDoOperation, which can save
 * the form into a new or existing record, delete the current record, or rebuild the tree. A save
 * asks for confirmation first and finishes in confirmCallBack. buildVchSchemeCache maps each
 * scheme id to its loaded object so a click does not need a query.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.util.ContextUtil;

/**
 * Description:凭证生成方案
 */
public class BuildVchSchemePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Entity number used to load, save and delete schemes and to look up the save operation's
     * type.
     */
    final static private String Key_EntityNumber = "ai_vchbuildscheme";
    final static private String Key_TVScheme = "tv_scheme";
    /**
     * Id of the tree node for the built-in default scheme; parsed as a number it gives -1, so the
     * deletescheme branch refuses it.
     */
    final static private String SchemeId_Default = "-1";
    /**
     * Page-cache key for the id of the node last clicked or saved; afterDoOperation and
     * fillSchemeList read it to find the current scheme.
     */
    final static private String CacheKey_CurrSchemeId = "currschemeid";
    // 方案号/方案
    private Map<String, DynamicObject> buildVchSchemeCache = new HashMap<>(20);

    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = this.getControl(Key_TVScheme);
        fieldTree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The tree is built only when the scheme map is still empty; passing false also refocuses
        // any scheme id already in the page cache.
        super.afterBindData(e);
        // 方案缓存为空时加载方案列表
        if(buildVchSchemeCache.size()==0 )
        {
            fillSchemeList(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tView = this.getControl(Key_TVScheme);
        tView.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {

        // Node ids are strings: "0" for the root, "-1" for the default scheme, otherwise a scheme
        // primary key.
        String nodeId = (String)nodeEvent.getNodeId();
        if(nodeId.isEmpty() || "0".equals(nodeId))// 根节点
            return;
        // Stored before the default check, so the default node also becomes current and later
        // operations parse it as -1.
        this.getPageCache().put(CacheKey_CurrSchemeId, nodeId);

        // 缺省方案特殊处理：清空界面
        if (SchemeId_Default.equalsIgnoreCase(nodeId)) {
            this.getModel().setValue("schemename", "");
            this.getModel().deleteEntryData("acctbookentity");
            this.getView().updateView("srcbillsubentity");
            return;
        }

        if(buildVchSchemeCache.size()==0 ){ // 第一次点击注册的节点，缓存未构建
            // Same creator filter as fillSchemeList, so the map holds only schemes the current
            // user created.
            long userId = ContextUtil.getUserId();
            QFilter createFilter = new QFilter("creatorid", "=", userId);
            Map<Object, DynamicObject> schemes = BusinessDataReader.loadFromCache(Key_EntityNumber, new QFilter[]{createFilter});
            for (Map.Entry<Object, DynamicObject> scheme : schemes.entrySet()) {
                buildVchSchemeCache.put(scheme.getKey().toString(), scheme.getValue());
            }
        }

        // An unknown id gives null, and setTemplateObj then returns without touching the form.
        DynamicObject dynamicObject = buildVchSchemeCache.get(nodeId);
        this.setTemplateObj(dynamicObject);
    }

    public void treeNodeDoubleClick(TreeNodeEvent nodeEvent) {
        // Do nothing
    }


    /**
     * @param event 后台返回的操作结果
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event){
        // Handles the scheme operations only after the backend reports success, then rebuilds the
        // tree when the chosen branch sets refresh.
        super.afterDoOperation(event);
        if(event.getOperationResult()==null || !event.getOperationResult().isSuccess()){
            return;
        }
        // Current id to primary key: a blank cache entry gives 0, the default node "-1" gives -1,
        // and "205" gives 205.
        long pkValue = 0;
        String currSchemeId = this.getPageCache().get(CacheKey_CurrSchemeId);
        if(!StringUtils.isBlank(currSchemeId))
            pkValue = Long.parseLong(currSchemeId);
        boolean refresh = false;

        String opKey = event.getOperateKey();
        if ("copyscheme".equals(opKey))
        {
            // Passing 0 always makes a new record, so copyscheme never overwrites the scheme being
            // viewed.
            refresh = SaveAsScheme(0l);
        }
        else if ("deletescheme".equals(opKey))
        {
            // Both 0 (nothing selected) and -1 (default node) give the tip instead of a delete.
            // The tree is refreshed either way.
            if(pkValue>0)
                DeleteScheme(pkValue);
            else
                this.getView().showTipNotification(ResManager.loadKDString("缺省方案不允许删除。", "BuildVchSchemePlugin_01", "fi-ai-formplugin", new Object[0]));
            refresh = true;
        }
        else if ("savescheme".equals(opKey))
        {
            // The key to save is parked in the page cache because the save itself runs later in
            // confirmCallBack, after the user answers the dialog.
            this.getPageCache().put("savescheme", pkValue +"");
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "BuildVchSchemePlugin_02", "fi-ai-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "BuildVchSchemePlugin_03", "fi-ai-formplugin", new Object[0]));
            // Both buttons get custom captions. confirmCallBack treats only the Yes result as a
            // request to save.
            this.getView().showConfirm(ResManager.loadKDString("请确认所选单据已生成凭证，保存后将清空单据范围。", "BuildVchSchemePlugin_04", "fi-ai-formplugin", new Object[0]), null, //不用描述
                    MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("savescheme"), btnNameMaps, SerializationUtils.toJsonString(new HashMap<>()));
        }
        else if ("newscheme".equals(opKey))
        {
            // A new scheme only rebuilds the tree with the first child focused, which is the
            // default node, so the form starts empty.
            refresh = true;
        }

        if (refresh)
        {
            //新增方案时聚焦首个节点，否则恢复当前方案
            if ("newscheme".equals(opKey))
            {
                fillSchemeList(true);
            } else {
                fillSchemeList(false);
            }
        }
    }
    /**
     * @param isNewscheme 新增方案
     */
    private void fillSchemeList(boolean isNewscheme)
    {
        // 根节点
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部方案", "BuildVchSchemePlugin_05", "fi-ai-formplugin", new Object[0]));
        // Builds root "0" with the default node as its first child, then adds one child per scheme
        // of the current user. The result replaces all nodes in the tree control.
        root.setChildren(new ArrayList<>());
        // 缺省方案
        TreeNode defScheme = new TreeNode("0", SchemeId_Default, ResManager.loadKDString("缺省方案", "BuildVchSchemePlugin_06", "fi-ai-formplugin", new Object[0]));
        root.addChild(defScheme);

        long userId = ContextUtil.getUserId();
        QFilter createFilter = new QFilter("creatorid", "=",userId);
        Map<Object, DynamicObject> schemes = BusinessDataReader.loadFromCache(Key_EntityNumber, new QFilter[]{createFilter});
        // If the user has no schemes, buildVchSchemeCache keeps whatever it held before.
        if(!schemes.isEmpty()){
            this.buildVchSchemeCache = new HashMap<>(schemes.size());
            // 按方案号排序
            Object[] schemeIds = schemes.keySet().toArray();
            // Sorting the keys lists schemes in ascending primary-key order, for example 101, 205,
            // 330, whatever order the map returned them in.
            Arrays.sort(schemeIds);
            for (Object schemeId : schemeIds) {
                DynamicObject dy = schemes.get(schemeId);
                // A missing object still gets a node, with an empty caption.
                TreeNode childNode = new TreeNode("0", schemeId.toString(), (dy != null) ? dy.getString("schemename") : "");
                root.addChild(childNode);
                buildVchSchemeCache.put(schemeId.toString(), dy);
            }
        }
        root.setIsOpened(true);
        TreeView tree = this.getView().getControl(Key_TVScheme);
        // Clearing before adding keeps nodes of deleted schemes from lingering beside the new
        // root.
        tree.deleteAllNodes();
        tree.addNode(root);
        //新增方案时聚焦首个子节点，否则聚焦当前方案
        if (isNewscheme)
        {
            TreeNode focusNode;
            List<TreeNode> children = root.getChildren();
            if (null != children && !children.isEmpty())
            {
                // The default scheme is added first, so it is the first child here.
                focusNode = children.get(0);
            }
            else
            {
                focusNode = root;
            }
            tree.focusNode(focusNode);
            // Also clicks the focused node, so the selection matches the new focus.
            tree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        } else {
            String currId = this.getPageCache().get(CacheKey_CurrSchemeId);
            if(StringUtils.isNotBlank(currId)){
                // Searches for the node by id up to depth 2 below the root. If the current scheme
                // was deleted, nothing is focused and the form is left as it is.
                TreeNode focusNode = root.getTreeNode(currId, 2);
                if(focusNode != null) {
                    tree.focusNode(focusNode);
                    setTemplateObj(buildVchSchemeCache.get(currId));
                }
            }
        }
    }
    /**
     @Description 方案另存为
     */
    private boolean SaveAsScheme(Long pkValue) {
        // 保存校验
        if(!checkSaveValidate()) return false;

        MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType(Key_EntityNumber);
        DynamicObject vchTempObj;
        // A positive key reloads the stored scheme so the save overwrites it. Zero or negative
        // builds a new object.
        if(pkValue>0)
            vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
        else
            vchTempObj = createTmplateObj(vchTemplateType);

        // Replaces the object's book rows with the selected rows from the form.
        getTemplateObj(vchTempObj);

        OperationResult operationResult = invokeOperationService(Key_EntityNumber, "save", new DynamicObject[]{vchTempObj});
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        } else {
            // The saved key becomes the current scheme, so the following fillSchemeList(false)
            // focuses and reloads the saved scheme.
            if (operationResult.getSuccessPkIds().size() > 0) {
                pkValue = (Long) operationResult.getSuccessPkIds().get(0);
                this.getPageCache().put(CacheKey_CurrSchemeId, pkValue.toString());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BuildVchSchemePlugin_07", "fi-ai-formplugin", new Object[0]));
            }
        }
        return operationResult.isSuccess();
    }
    private DynamicObject createTmplateObj(MainEntityType voucherBuildSchemeType){
        DynamicObject vchTempObj = new DynamicObject(voucherBuildSchemeType);
        BasedataProp creatorProp = (BasedataProp) voucherBuildSchemeType.getProperty("creatorid");
        // The creator is stamped as the current user because the tree and the click handler list
        // only schemes whose creatorid matches.
        creatorProp.getRefIdProp().setValue(vchTempObj, ContextUtil.getUserId());
        vchTempObj.set("createtime", new Date());

        return vchTempObj;
    }
    /**
     @Description 从页面获取数据到模板实体
     */
    private void getTemplateObj(DynamicObject voucherBuildSchemeObj) {
        // Copies only ticked rows. Books need fselectedbook and bills need fselectedbill.
        voucherBuildSchemeObj.set("schemename", this.getModel().getValue("schemename"));

        DynamicObjectCollection voucherBuildSchEntryObjects = voucherBuildSchemeObj.getDynamicObjectCollection("acctbookentity");
        // Clearing first means an overwritten scheme drops rows the user has since unticked.
        voucherBuildSchEntryObjects.clear();

        DynamicObjectCollection entryObjects = this.getModel().getEntryEntity("acctbookentity");
        int entryrow = 0;
        for (DynamicObject entryObject : entryObjects) {
            if (!entryObject.getBoolean("fselectedbook")) continue;
            DynamicObject voucherBuildSchEntryObject = voucherBuildSchEntryObjects.addNew();
            voucherBuildSchEntryObject.set("facctbook", entryObject.get("facctbook"));
            voucherBuildSchEntryObject.set("fperiod", entryObject.get("fperiod"));
            voucherBuildSchEntryObject.set("isrefresh", entryObject.get("isrefresh"));
            voucherBuildSchEntryObject.set("bizorg", entryObject.get("bizorg"));
            // Seq counts only copied rows, from 0 without gaps. If rows 1 and 3 of three are
            // ticked, they get seq 0 and 1, which setTemplateObj later uses as row indexes.
            voucherBuildSchEntryObject.set("seq", entryrow);
            entryrow++;
            DynamicObjectCollection voucherBuildSchSubObjects = voucherBuildSchEntryObject.getDynamicObjectCollection("srcbillsubentity");
            DynamicObjectCollection subEntryObjects = entryObject.getDynamicObjectCollection("srcbillsubentity");
            int subEntryRow = 0;
            for (DynamicObject subEntryObject : subEntryObjects) {
                if (!subEntryObject.getBoolean("fselectedbill")) {
                    continue;
                }
                DynamicObject voucherBuildSchSubObject = voucherBuildSchSubObjects.addNew();
                voucherBuildSchSubObject.set("fsourcebill", subEntryObject.get("fsourcebill"));
                voucherBuildSchSubObject.set("funiontype", subEntryObject.get("funiontype"));
                voucherBuildSchSubObject.set("fmatchfieldname", subEntryObject.get("fmatchfieldname"));
                voucherBuildSchSubObject.set("fmatchfieldkey", subEntryObject.get("fmatchfieldkey"));
                // Sub-row seq restarts at 0 under each copied book row, on the same scheme.
                voucherBuildSchSubObject.set("seq", subEntryRow);
                subEntryRow++;
            }
        }
    }

    /**
     @Description 从方案实体赋值到页面
     */
    private void setTemplateObj(DynamicObject voucherBuildSchemeObj)
    {
        // A null scheme, such as an id missing from the map, leaves the form untouched.
        if(voucherBuildSchemeObj ==null ) return;

        DynamicObjectCollection voucherBuildSchEntryObjects = voucherBuildSchemeObj.getDynamicObjectCollection("acctbookentity");

        // The whole scheme is written inside beginInit and endInit, then updateView redraws the
        // form once at the end.
        this.getModel().beginInit();
        this.getModel().setValue("schemename", voucherBuildSchemeObj.getString("schemename"));

        this.getModel().deleteEntryData("acctbookentity");
        if(voucherBuildSchEntryObjects!=null&&voucherBuildSchEntryObjects.size()>0)
        {
            if(voucherBuildSchEntryObjects != null && voucherBuildSchEntryObjects.size() > 0){
                // Rows are created first and then filled by stored seq. This works because
                // getTemplateObj saved seq as 0..n-1.
                this.getModel().batchCreateNewEntryRow("acctbookentity", voucherBuildSchEntryObjects.size());
                for (DynamicObject voucherBuildSchEntryObject : voucherBuildSchEntryObjects) {
                    Setacctbookentity(voucherBuildSchEntryObject, voucherBuildSchEntryObject.getInt("seq"));
                }
            }
        }

        this.getModel().endInit();
        // The first book row is made current, so its source bills show in the sub-entry grid.
        this.getModel().setEntryCurrentRowIndex("acctbookentity", 0);
        this.getView().updateView();
    }

    private void Setacctbookentity(DynamicObject voucherBuildSchEntryObject, int row){
        this.getModel().setValue("facctbook", voucherBuildSchEntryObject.get("facctbook"), row);

        // Reads back the account book just set to fill its organisation and book type into the
        // row.
        DynamicObject acctbookObject = (DynamicObject) this.getModel().getValue("facctbook", row);
        this.getModel().setValue("acctorg", acctbookObject.getLong("org.id"), row);
        this.getModel().setValue("booktype", acctbookObject.getLong("bookstype.id"), row);
        this.getModel().setValue("bizorg", voucherBuildSchEntryObject.get("bizorg"), row);
        this.getModel().setValue("isrefresh", voucherBuildSchEntryObject.get("isrefresh"), row);

        // With isrefresh false the saved period is restored. Otherwise the period becomes the
        // current period of the first account book found for the same organisation whose book type
        // has accounttype "1".
        boolean isRefresh = (boolean) voucherBuildSchEntryObject.get("isrefresh");
        if(!isRefresh) {
            this.getModel().setValue("fperiod", voucherBuildSchEntryObject.get("fperiod"), row);
        }
        else {
            QFilter orgFilter = new QFilter("org", "=", acctbookObject.getLong("org.id"));
            QFilter booktypeFilter = new QFilter("bookstype.accounttype", "=", "1");
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,curperiod.id", new QFilter[] { orgFilter, booktypeFilter });
            this.getModel().setValue("fperiod", ((DynamicObject)books.get(0)).getLong("curperiod.id"), row);
        }

        // Makes this book row current so the sub-entry calls below act on its source-bill rows.
        this.getModel().setEntryCurrentRowIndex("acctbookentity", voucherBuildSchEntryObject.getInt("seq"));
        DynamicObjectCollection voucherBuildSchSubObjects = voucherBuildSchEntryObject.getDynamicObjectCollection("srcbillsubentity");

        // Clears this book row's sub-rows, then recreates one row per stored bill at its saved
        // seq.
        this.getModel().deleteEntryData("srcbillsubentity");
        if(voucherBuildSchSubObjects!= null&& voucherBuildSchSubObjects.size() >0){
            this.getModel().batchCreateNewEntryRow("srcbillsubentity", voucherBuildSchSubObjects.size());
            for (DynamicObject voucherBuildSchSubObject : voucherBuildSchSubObjects) {
                Setsrcbillsubentity(voucherBuildSchSubObject, voucherBuildSchSubObject.getInt("seq"));
            }
        }
    }

    private void Setsrcbillsubentity(DynamicObject voucherBuildSchSubObject, int subEntryRow){
        this.getModel().setValue("fsourcebill", voucherBuildSchSubObject.get("fsourcebill"), subEntryRow);
        this.getModel().setValue("funiontype", voucherBuildSchSubObject.get("funiontype"), subEntryRow);
        this.getModel().setValue("fmatchfieldname", voucherBuildSchSubObject.get("fmatchfieldname"), subEntryRow);
        this.getModel().setValue("fmatchfieldkey", voucherBuildSchSubObject.get("fmatchfieldkey"), subEntryRow);

    }

    /**
     @Description 删除方案
     */
    private void DeleteScheme(Long schemeId) {
        // Deletes the record by id through DeleteServiceHelper, without running the entity's
        // delete operation.
        DeleteServiceHelper.delete(Key_EntityNumber, new QFilter[]{new QFilter("id", "=", schemeId)});

        // The default node becomes current, so the refresh that follows in afterDoOperation
        // focuses it.
        this.getPageCache().put(CacheKey_CurrSchemeId, SchemeId_Default);
        TreeView tree = this.getView().getControl(Key_TVScheme);
        tree.deleteNode(schemeId.toString());
        // 选中至缺省方案节点
        TreeNode defScheme = new TreeNode("0", SchemeId_Default, ResManager.loadKDString("缺省方案", "BuildVchSchemePlugin_06", "fi-ai-formplugin", new Object[0]));
        tree.focusNode(defScheme);

        this.getModel().deleteEntryData("acctbookentity");
        this.getView().updateView("srcbillsubentity");

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BuildVchSchemePlugin_08", "fi-ai-formplugin", new Object[0]));
    }

    /**
     @Description 提交校验
     */
    private boolean checkSaveValidate() {
        // Saving needs three things: a scheme name, at least one ticked book, and at least one
        // ticked source bill under each ticked book.
        if (StringUtils.isBlank(this.getModel().getValue("schemename"))) {
            this.getView().showTipNotification(ResManager.loadKDString("方案信息中方案名称必录。", "BuildVchSchemePlugin_09", "fi-ai-formplugin", new Object[0]));
            return false;
        }
        // 至少选择一个账簿
        DynamicObjectCollection entryObjects = this.getModel().getEntryEntity("acctbookentity");
        // Counts ticked book rows. Zero blocks the save with a shared message naming both books
        // and bills.
        long entrySize = entryObjects.stream().filter(entry -> entry.getBoolean("fselectedbook")).count();
        if (entrySize == 0){
            this.getView().showTipNotification(ResManager.loadKDString("需要选择账簿和来源单据才允许保存方案。", "BuildVchSchemePlugin_10", "fi-ai-formplugin", new Object[0]));
            return false;
        }

        // Only selected book rows are checked. An unselected book with no selected source bill
        // does not block the save.
        for (DynamicObject entryObject : entryObjects) {
            if (!entryObject.getBoolean("fselectedbook")) continue;
            DynamicObjectCollection subEntryObjects = entryObject.getDynamicObjectCollection("srcbillsubentity");
            long subEntrySize = subEntryObjects.stream().filter(subEntry -> subEntry.getBoolean("fselectedbill")).count();
            if (subEntrySize == 0){
                this.getView().showTipNotification(ResManager.loadKDString("需要选择账簿和来源单据才允许保存方案。", "BuildVchSchemePlugin_10", "fi-ai-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 校验完成后,执行操作的方法
     *
     */
    private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
        // Reads the operation's metadata for the entity and key, and runs the operation by the
        // type found there, with default options.
        Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
        String type = (String)op.get("type");
        return OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        // 确认结果
        MessageBoxResult result = closedEvent.getResult();
        // The save runs only on Yes when a key was parked. A parked "0" or "-1" gives a
        // non-positive key, so SaveAsScheme creates a new scheme instead of overwriting one.
        boolean refresh = false;
        String pageCache = this.getPageCache().get("savescheme");
        if(MessageBoxResult.Yes.equals(result) && StringUtils.isNotBlank(pageCache)){
            // 确定，强行保存
            refresh = SaveAsScheme(Long.parseLong(pageCache));
        }

        if(refresh){
            //刷新方案列表并保持当前方案
            this.fillSchemeList(false);
        }
    }
}
