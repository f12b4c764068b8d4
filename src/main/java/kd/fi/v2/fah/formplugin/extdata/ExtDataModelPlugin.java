/*
 * Backs a form for editing an external data model: header fields, a left tree of field groups, and
 * a grid (mainentry) that shows the fields of one group at a time. The working model is a
 * DataModelCfg kept Base64-serialized in the page cache, next to cached maps of tree nodes, group
 * sequences and group numbers and the key of the selected group. Each handler deserializes these,
 * changes them and writes them back. Before the group changes, and before saving, closing or
 * opening most dialogs, saveEntryFieldsToDataModel copies the grid rows into the selected group.
 * Toolbar operations save, publish, enable or disable the model, create a draft to edit a
 * published model, or build a preview form under a mutex. Dialogs report back through
 * closedCallBack and confirmCallBack, keyed by action ids.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.AiBillStructure;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.util.AiEventClassEditUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.CreateTypeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.DisPlayPropEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormConfigBuilder;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormModelBuilder;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 外部数据建模：插件
 */
public class ExtDataModelPlugin extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, TreeNodeClickListener, SearchEnterListener {

    /** 左侧分组树 */
    private static final String LEFT_TREE = "treeviewap";
    /**字段明细分录*/
    private static final String MAIN_ENTRY = "mainentry";
    /** 菜单按钮标识 :保存草稿*/
    private static final String BAR_SAVE = "bar_save";
    /** 菜单按钮标识 :预览*/
    private static final String BAR_PREVIEW = "bar_preview";
    /**菜单按钮标识：关闭*/
    private static final String BAR_CLOSE = "bar_close";
    /**菜单按钮标识：编辑*/
    private static final String BAR_EDIT = "bar_edit";
    /**菜单按钮标识：发布*/
    private static final String BAR_PUBLISH = "bar_publish";
    /**菜单按钮标识：启用*/
    private static final String BAR_ENABLE = "bar_enable";
    /**菜单按钮标识：禁用*/
    private static final String BAR_DISABLE = "bar_disable";
    /**
     * Key of the batch-add button. It is also the operation name passed to the property tree
     * dialog and the close-callback id whose returned field list createEntry turns into grid rows.
     */
    private static final String BATCH_ADD = "btn_batchadd";
    /**按钮：新增*/
    private static final  String BTN_ADDROW = "btn_addrow";
    /**按钮：删除*/
    private static final  String BTN_DELETEROW = "btn_deleterow";
    /**编辑*/
    private static final String BTNEDIT = "btn_edit";
    /**删除*/
    private static final String BTNDELETE = "btn_delete";
    /**新增*/
    private static final String BTNADD = "btn_add";
    /** 分组位置缓存key */
    private static final String GROUP_SEQ_MAP = "GROUP_SEQ_MAP";
    /**单据模板引用字段*/
    private static final String VCH_TEMPLATE_REF = "VCH_TEMPLATE_REF";
    /**必录条件*/
    private static final String REQUIRED_CONDITION = "requiredcondition";

    /**
     * Grid column that shows the readable description of a row's required condition, while the
     * condition JSON itself is kept in REQUIRED_CONDITION. Clicking it opens the condition dialog,
     * and the same key is that dialog's close-callback id.
     */
    private static final String REQUIRED_CONDITION_TAG = "requiredcondition_tag";
    /**分组编码缓存key*/
    private static final String GROUP_NUMBER = "GROUP_NUMBER";
    /** 左侧树缓存key*/
    private static final String TREENODE_CACHE = "TREENODE_CACHE";
    /** 当前选中的分组*/
    private static final String GROUP_SELECTED = "GROUP_SELECTED";

    /**日志*/
    private static final Log logger = LogFactory.getLog(ExtDataModelPlugin.class);
    /**外部数据建模主实体*/
    private static final String EXT_DATA_MODEL = "EXT_DATA_MODEL";
    /**
     * Page-cache key holding "true" or "false". An empty entry means not decided yet, and
     * isEditable then works it out from the published status and stores it.
     */
    private static final String IS_EDITABLE = "IS_EDITABLE";
    /**
     * Page-cache key for the id of the draft record that edit() found or created.
     * refreshPageWithDraft and the editModel callback reload the page from it.
     */
    private static final String UNPUBLISHED_MODEL_ID = "UNPUBLISHED_MODEL_ID";
    /**
     * Grid column with the readable summary of a field's properties, while the JSON form sits in
     * fieldproperty_link. Clicking it opens the property dialog, whose result comes back as
     * showFieldProp.
     */
    private static final String FIELD_PROPERTY = "fieldproperty";
    /**
     * Working copy, set again by getExtDataModel at the start of most methods. A change only lasts
     * if cacheExtDataModel writes it back before the request ends.
     */
    private DataModelCfg extDataModel;

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Tree clicks drive group switching; see treeNodeClick, which writes the grid back into
        // the group it leaves.
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners(new String[]{BAR_SAVE, BAR_PREVIEW, BAR_CLOSE, BAR_PUBLISH, BAR_ENABLE, BAR_DISABLE});
        // Clicks on these two grid columns are handled in click(), which opens the condition or
        // property dialog.
        this.addClickListeners(new String[]{REQUIRED_CONDITION_TAG, FIELD_PROPERTY});

        // Item clicks on the grid toolbar also reach itemClick.
        Toolbar mbar = this.getView().getControl("itembar");
        mbar.addItemClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        BasedataEdit baseprop = (BasedataEdit) this.getControl("baseprop");
        // The base-data picker lists only BaseFormModel entities and leaves out the numbers
        // AiEventClassEditUtil returns for this page id.
        baseprop.addBeforeF7SelectListener(evt -> {
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            List<String> numbers = AiEventClassEditUtil.getBasedataInfoWithoutExt(this.getView().getPageId());
            QFilter typeFilter = new QFilter("number", "not in", numbers);
            filter.and(typeFilter);

            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit assistprop = (BasedataEdit) this.getControl("assistprop");
        // The auxiliary-data picker is given the current user id as its org id.
        assistprop.addBeforeF7SelectListener(evt -> {
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.setUseOrgId(ContextUtil.getUserId());
        });

    }


    /**
     * The order matters: setPageData and initLeftTree read the model that initExtDataModel has
     * just cached. The tree loads from the database whenever an id parameter exists, copies
     * included. refreshPageWithDraft also calls this with null after it points the id parameter at
     * the draft.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initExtDataModel();
        this.setPageData();
        this.initUserInfo();
        this.initLeftTree(this.isRealEdit());
        this.switchModelStatus(this.isEditable());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // A copy keeps the loaded groups and fields, but its id and master id are cleared. The
        // updated model is cached again, so a later save inserts a new record instead of
        // overwriting the source.
        if (this.getView().getFormShowParameter().getCustomParam("isCopy") != null) {
            DataModelCfg dataModel = this.getExtDataModel();
            dataModel.setId(null);
            dataModel.setMasterId(null);
            this.cacheExtDataModel(DataModelUtils.updateDataModel(dataModel));
        }
    }

    /**
     * When editable, enables the header fields and the group and grid buttons; otherwise disables
     * them. The lists differ: number appears only in the disabling call and BTNEDIT only in the
     * enabling one.
     */
    private void switchModelStatus(Boolean flag) {

        if (flag) {
            this.getView().setEnable(flag, "name", "group", "templateno", "description", BTNADD, BTNEDIT, BTNDELETE, BAR_SAVE, BATCH_ADD, BTN_ADDROW,BAR_PUBLISH);
        } else {
            this.getView().setEnable(flag, "number", "name", "group", "templateno", "description", BTNADD, BTNDELETE, BAR_SAVE, BATCH_ADD, BTN_ADDROW, BAR_PUBLISH);

        }
    }

    private boolean isEditable() {
        // A viewVersion parameter forces read-only on every call and hides the model toolbar
        // buttons each time, without touching the cached verdict logic below.
        if (this.getView().getFormShowParameter().getCustomParam("viewVersion") != null) {
            //查看版本时不可编辑
            this.getPageCache().put(IS_EDITABLE, "false");
            this.getView().setVisible(Boolean.FALSE, BAR_PREVIEW, BAR_EDIT, BAR_ENABLE, BAR_DISABLE, BAR_PUBLISH, BAR_SAVE);
            return false;
        }
        String status = this.getPageCache().get(IS_EDITABLE);
        if (StringUtils.isEmpty(status)) {
            // Asked only once per page. For example, a published model stores "false", and later
            // calls return false without a query until publish or refreshPageWithDraft rewrites
            // the key.
            boolean publishedStatus = DataModelDaoImpl.isPublishedStatus(getModelId());
            this.getPageCache().put(IS_EDITABLE, ObjectConverterFactory.getString(!publishedStatus));
            return (!publishedStatus);
        } else {
            //是否可编辑
            return ObjectConverterFactory.getBoolean(status);
        }
    }

    /**
     * 根据查询结果显示页面的主从表数据
     */
    private void setPageData() {
        // getRealModelId ignores isCopy, while getModelId returns null for a copy, so the inner
        // branch runs only when copying. The source's groups and header show, but number, name and
        // version are blank so the user must enter new ones.
        this.extDataModel = this.getExtDataModel();
        if (this.getRealModelId() != null) {
            if (this.getModelId() == null) {//复制时清空编码、名称、版本号
                this.extDataModel.setNumber(null);
                this.extDataModel.setName(null);
                this.extDataModel.setVersion(null);
            }
            this.getModel().setValue("number", this.extDataModel.getNumber());
            this.getModel().setValue("name", this.extDataModel.getName());
            this.getModel().setValue("creator", this.extDataModel.getCreatorId());
            this.getModel().setValue("versionnum", this.extDataModel.getVersion());
            this.getModel().setValue("group", this.extDataModel.getGroup());
            this.getModel().setValue("templateno", this.extDataModel.getTemplateno());
            this.getModel().setValue("description", this.extDataModel.getDescription());
        }
    }

    /**
     * Id of the record this page saves to. It is null when copying, so saveHeadInfoToDataModel
     * leaves the id unset and a copy is stored as a new record.
     */
    private Long getModelId() {
        if (this.getView().getFormShowParameter().getCustomParam("isCopy") != null) {
            return null;
        }
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("id"));
    }

    /**
     * Id the page was opened with, kept even when copying, so a copy can still load the source's
     * data and groups.
     */
    private Long getRealModelId() {
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("id"));
    }

    /**
     * @description: 获取建模信息
     */
    private void initExtDataModel() {
        Long id = this.getRealModelId();
        // The pair's value is a set of group numbers, cached as GROUP_NUMBER and later passed to
        // the group dialog as groupNumberSet. The key is the model itself.
        PairTuple<DataModelCfg, Set<String>> pair = DataModelDaoImpl.loadFromDBById(id);
        this.cacheGroupNumberMap(pair.getValue());
        this.cacheExtDataModel(pair.getKey());
    }

    /**
     * Highest child sequence per parent group, keyed by the parent's long number. Each call
     * deserializes a new map, so a caller that changes it must pass it to cacheGroupSeqMap. An
     * empty cache entry yields an empty map, which is cached at once.
     */
    private Map<String, Integer> getGroupSeqMap() {
        Map<String, Integer> groupSeq;
        if (!StringUtils.isEmpty(this.getPageCache().get(GROUP_SEQ_MAP))) {
            groupSeq = (Map<String, Integer>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(GROUP_SEQ_MAP));
        } else {
            groupSeq = new HashMap<>(10);
            this.cacheGroupSeqMap(groupSeq);
        }
        return groupSeq;
    }

    /**
     * Lowercased short group numbers of the model. Like the other getters it returns a fresh
     * deserialized copy, and an empty cache entry yields and caches an empty set.
     */
    private Set<String> getGroupNumberSet() {
        Set<String> groupNumber;
        if (!StringUtils.isEmpty(this.getPageCache().get(GROUP_NUMBER))) {
            groupNumber = (Set<String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(GROUP_NUMBER));
        } else {
            groupNumber = new HashSet<>();
            this.cacheGroupNumberMap(groupNumber);
        }
        return groupNumber;
    }

    /**
     * Each call replaces the field with a new deserialized copy. Any changes made to an earlier
     * copy are lost unless that copy was cached before this call.
     */
    private DataModelCfg getExtDataModel() {
        if (!StringUtils.isEmpty(this.getPageCache().get(EXT_DATA_MODEL))) {
            this.extDataModel = (DataModelCfg) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(EXT_DATA_MODEL));
        } else {
            this.extDataModel = new DataModelCfg();
            this.cacheExtDataModel(this.extDataModel);
        }
        return this.extDataModel;
    }

    private void cacheExtDataModel(DataModelCfg extDataModel) {
        this.getPageCache().put(EXT_DATA_MODEL, SerializationUtils.serializeToBase64(extDataModel));
    }


    private void cacheGroupSeqMap(Map<String, Integer> groupSeqMap) {
        this.getPageCache().put(GROUP_SEQ_MAP, SerializationUtils.serializeToBase64(groupSeqMap));
    }

    private void cacheGroupNumberMap(Set<String> groupNumber) {
        this.getPageCache().put(GROUP_NUMBER, SerializationUtils.serializeToBase64(groupNumber));
    }

    /**
     * 当前页面是否是编辑态（判断id是否为空）
     */
    private boolean isEdit() {
        // True only for a saved, non-zero id that is not being copied. New records and copies
        // count as not edited.
        Long id = this.getModelId();
        if (id == null || id == 0L) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike isEdit, this also counts the source id of a copy, so a copy builds its tree from the
     * source's stored groups.
     */
    private boolean isRealEdit() {
        Long id = this.getRealModelId();
        if (id == null || id == 0L) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * @description: 加载分组树
     */
    private void initLeftTree(boolean loadFromDB) {
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.deleteAllNodes();
        Map<String, Integer> getGroupSeqMap = this.getGroupSeqMap();
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        this.extDataModel = this.getExtDataModel();
        // Database groups arrive flat. Rows with a parent long number are grouped under it, and
        // the rest become roots. The highest dseq per parent is kept for the group dialog: for
        // example, children with dseq 1 and 3 under "x" leave groupSeq x=3.
        if (loadFromDB) {
            DynamicObjectCollection groups = DataModelDaoImpl.queryDataGroupsByModelId(this.getRealModelId());
            Map<String, List<DynamicObject>> groupMap = new HashMap<>();
            List<DynamicObject> roots = new LinkedList<>();
            for (DynamicObject group : groups) {
                String parentNumber = group.getString("parent.longnumber");
                int seq = group.getInt("dseq");
                if (!StringUtils.isEmpty(parentNumber)) {
                    // A missing entry or a lower stored value is replaced, so only the largest
                    // sequence seen for a parent survives.
                    if (getGroupSeqMap.get(parentNumber) == null || getGroupSeqMap.get(parentNumber) < seq) {
                        getGroupSeqMap.put(parentNumber, seq);
                    }
                    List<DynamicObject> list = groupMap.get(parentNumber);
                    if (list == null) {
                        list = new ArrayList<>(1);
                        list.add(group);
                    } else {
                        list.add(group);
                    }
                    groupMap.put(parentNumber, list);
                } else {
                    roots.add(group);
                }
            }

            for (DynamicObject dyn : roots) {
                TreeNode root = new TreeNode();
                root.setText(dyn.getString("groupname"));
                root.setId(dyn.getString("longnumber"));
                root.setLongNumber(dyn.getString("longnumber"));
                // Tree-built entries use lowercased ids as keys; search() matches against these
                // keys.
                treeNodeMap.put(root.getId().toLowerCase(), root);
                buildSingleTree(root, groupMap, treeNodeMap);
                tree.addNode(root);
                // Every parent key is expanded again after each root is added, so nodes added
                // later end up expanded as well.
                for (String key : groupMap.keySet()) {
                    tree.expand(key);
                }
                // The root whose group number is the system key is focused and its fields are
                // shown. isCheckOut is false because there is no earlier group whose grid should
                // be written back.
                if (DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(dyn.getString("groupnumber"))) {
                    tree.focusNode(root);
                    this.switchEntryItemBar(Boolean.FALSE);
                    this.buildEntryByGroupInfo(DefaultDataFieldGroupEnum.SYSTEM.getKey(), this.extDataModel, false);
                    this.getPageCache().put(GROUP_SELECTED, DefaultDataFieldGroupEnum.SYSTEM.getKey());
                }
            }
        } else {
            // A model without an id gets one root for each enum group except CUSTOM, and these
            // roots have no children.
            for (DefaultDataFieldGroupEnum group : DefaultDataFieldGroupEnum.values()) {
                if (DefaultDataFieldGroupEnum.CUSTOM != group) {
                    TreeNode root = new TreeNode();
                    root.setText(new LocaleString(group.getValue()).getLocaleValue());
                    root.setId(group.getKey());
                    treeNodeMap.put(root.getId().toLowerCase(), root);
                    tree.addNode(root);
                    if (group == DefaultDataFieldGroupEnum.SYSTEM) {
                        tree.focusNode(root);
                        this.switchEntryItemBar(Boolean.FALSE);
                        this.buildEntryByGroupInfo(DefaultDataFieldGroupEnum.SYSTEM.getKey(), this.extDataModel, false);
                        this.getPageCache().put(GROUP_SELECTED, DefaultDataFieldGroupEnum.SYSTEM.getKey());
                    }
                }
            }
        }
        // The node map and the sequence map built here are what search(), beforeClick and
        // closedCallBack read back later.
        this.cacheTreeNodeMap(treeNodeMap);
        this.cacheGroupSeqMap(getGroupSeqMap);

    }

    private void cacheTreeNodeMap(Map<String, TreeNode> treeNodeMap) {
        this.getPageCache().put(TREENODE_CACHE, SerializationUtils.serializeToBase64(treeNodeMap));
    }

    /**
     * 构建树
     *
     * @param father     当前节点
     * @param groupMap   分组关系整棵树
     * @param treeNodeMap 节点缓存
     */
    private void buildSingleTree(TreeNode father, Map<String, List<DynamicObject>> groupMap, Map<String, TreeNode> treeNodeMap) {

        // Children are looked up by the father's long number and attached depth-first. A group
        // whose parent long number never appears as a node is not reached, and a leaf ends the
        // recursion.
        List<DynamicObject> sons = groupMap.get(father.getLongNumber());
        if (CollectionUtils.isEmpty(sons)) {
            return;
        }
        for (DynamicObject son : sons) {
            TreeNode sonNode = new TreeNode();
            sonNode.setText(son.getString("groupname"));
            sonNode.setId(son.getString("longnumber"));
            sonNode.setLongNumber(son.getString("longnumber"));
            // The child's parent id is the father's long number, which search() and updateGroup
            // use to expand or rebuild the branch.
            sonNode.setParentid(father.getId());
            treeNodeMap.put(sonNode.getId().toLowerCase(), sonNode);
            this.buildSingleTree(sonNode, groupMap, treeNodeMap);
            father.addChild(sonNode);
        }
    }


    /**
     * 切换分录按钮的可操作状态，不可编辑时按钮不可操作
     *
     * @param flag 可操作状态
     */
    private void switchEntryItemBar(Boolean flag) {
        // A read-only model always disables the row buttons, whatever the caller asks. isEditable
        // can also hide the toolbar when a version is being viewed.
        if (!this.isEditable()) {
            flag = Boolean.FALSE;
        }
        this.getView().setEnable(flag, "btn_deleterow", "btn_moveup", "btn_movedown");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        DefaultDataFieldGroupEnum node = DefaultDataFieldGroupEnum.getEnumByNumber(nodeId);
        // The inner call can throw KDBizException when the grid has duplicate field numbers. The
        // click is cancelled first so the tree does not accept the new focus, and then the
        // exception is rethrown.
        try{
        this.treeNodeClick(node, nodeId);
        }catch (KDBizException e){
            evt.setCancel(true);
            throw e;
        }
    }

    private void treeNodeClick( DefaultDataFieldGroupEnum clickNode, String nodeId) {
        TreeView treeview = this.getView().getControl(LEFT_TREE);
        TreeNode focusNode = new TreeNode();
        focusNode.setId(nodeId);
        treeview.expand(nodeId);
        // Focus and expansion happen before the early return, so clicking the group that is
        // already selected only refreshes its focus.
        treeview.focusNode(focusNode);
        this.extDataModel = this.getExtDataModel();
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        if (nodeId.equals(selectedGroup)) {
            return;
        }
        // SYSTEM shows system fields with the row buttons off. HEAD and ENTRY roots hold no fields
        // of their own: the grid is written back to the old group, cleared, and the root is
        // selected. Every other group shows its fields with the row buttons on.
        switch (clickNode) {
            case SYSTEM:
                // isCheckOut true makes buildEntryByGroupInfo write the grid into the group being
                // left before it loads the new one.
                this.buildEntryByGroupInfo(nodeId, this.extDataModel, true);
                this.switchEntryItemBar(Boolean.FALSE);
                break;
            case HEAD:
            case ENTRY:
                this.saveEntryFieldsToDataModel(selectedGroup);
                this.switchEntryItemBar(Boolean.FALSE);
                this.clearEntryEntity();
                this.getPageCache().put(GROUP_SELECTED, nodeId);
                break;
            default:
                this.buildEntryByGroupInfo(nodeId, this.extDataModel, true);
                this.switchEntryItemBar(Boolean.TRUE);
                break;
        }
    }

    private void clearEntryEntity() {
        this.getModel().deleteEntryData(MAIN_ENTRY);
    }


    /**
     * Builds the grid for a group. The previous selection is read before the new one is stored, so
     * the write-back targets the group being left. A group that is missing or has no fields leaves
     * an empty grid.
     */
    private void buildEntryByGroupInfo(String groupNumber, DataModelCfg extDataModel, boolean isCheckOut) {
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        this.getPageCache().put(GROUP_SELECTED, groupNumber);
        if (isCheckOut && selectedGroup != null && !selectedGroup.equals(groupNumber)) {
            //选中分组了，将entry信息缓存至datamodel中
            this.saveEntryFieldsToDataModel(selectedGroup);
        }
        this.clearEntryEntity();
        DataModelFieldCollection fieldEntrys = extDataModel.get(groupNumber);
        if (fieldEntrys == null || fieldEntrys.isEmpty()) {
            return;
        }
        // Exactly one row is created per field, and rows are filled by index in the collection's
        // iteration order.
        this.getModel().batchCreateNewEntryRow(MAIN_ENTRY, fieldEntrys.size());
        int index = 0;
        for (Iterator<DataModelFieldCfg> iterator = fieldEntrys.iterator(); iterator.hasNext(); ) {
            DataModelFieldCfg fieldEntry = iterator.next();
            this.getModel().setValue("fieldnumber", fieldEntry.getNumber(), index);
            this.getModel().setValue("fieldname", fieldEntry.getName(), index);
            this.getModel().setValue("createtype", fieldEntry.getCreateType(), index);
            // A field without a data type keeps the type and both reference columns blank. Only
            // the reference matching the type, base data or auxiliary data, is shown.
            if (fieldEntry.getDataType() != null) {
                this.getModel().setValue("datatype", fieldEntry.getDataType().getCode(), index);
                if (DataValueTypeEnum.BaseProp == fieldEntry.getDataType()) {
                    this.getModel().setValue("baseprop", fieldEntry.getRefBaseProp(), index);
                } else if (DataValueTypeEnum.AssistProp == fieldEntry.getDataType()) {
                    this.getModel().setValue("assistprop", fieldEntry.getRefAssistProp(), index);
                }
            }
            this.getModel().setValue("visible", fieldEntry.isVisible(), index);
            this.getModel().setValue("required", fieldEntry.isRequired(), index);
            String requiredCondition = fieldEntry.getRequiredCondition();
            if (!StringUtils.isEmpty(requiredCondition)) {
                // The stored JSON goes into the hidden column as is, and its parsed CRCondition
                // gives the readable description shown in the tag column.
                CRCondition condition = SerializationUtils.fromJsonString(requiredCondition, CRCondition.class);
                this.getModel().setValue(REQUIRED_CONDITION, requiredCondition, index);
                this.getModel().setValue(REQUIRED_CONDITION_TAG, condition.getExprDesc(), index);

            }
            if (fieldEntry.getProps() != null) {
                DataModelFieldPropCfg[] props = fieldEntry.getProps().getValues();
                // Properties are shown twice: as JSON for the round trip through
                // saveEntryFieldsToDataModel, and as a summary built by getFieldProperty.
                this.getModel().setValue("fieldproperty_link", (props != null ? JSON.toJSONString(props) : null), index);
                this.getModel().setValue(FIELD_PROPERTY, (props != null ? getFieldProperty(props) : null), index);

            } else {
                this.getModel().setValue("fieldproperty_link", null, index);
                this.getModel().setValue(FIELD_PROPERTY, null, index);

            }
            index++;
        }
        //设置系统字段不可编辑项
        for (int i = 0; i < fieldEntrys.size(); i++) {
            if (!this.isEditable()) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "fieldnumber", "fieldname","createtype", "datatype", "baseprop", "assistprop", FIELD_PROPERTY, "fieldproperty_link", "visible", "required",REQUIRED_CONDITION_TAG });
            } else {
                if (DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(groupNumber)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { "fieldnumber", "fieldname","createtype", "datatype", "baseprop", "assistprop", "required",REQUIRED_CONDITION_TAG });
                }
            }

        }

    }

    /**
     * @param props 属性数组或属性JSON
     * @return 字段属性描述
     * @description 获取字段属性字符串
     */
    private String getFieldProperty(Object props) {
        // Accepts JSON or an array and joins the entries as description:value with ';' between
        // them. Example: entries described A with value 50 and B, a display prop with value name,
        // give "A:50;B:" followed by the name DisPlayPropEnum returns for name. Null, an empty
        // array, or JSON without values gives "".
        StringBuilder stringBuilder = new StringBuilder();
        if (props != null) {
            if (props instanceof String) {
                props = DataModelUtils.fromJsonToDataModelField((String) props).getValues();
                if (props == null) {
                    return stringBuilder.toString();
                }
            }
            if (props instanceof DataModelFieldPropCfg[] && ((DataModelFieldPropCfg[]) props).length == 0) {
                return stringBuilder.toString();
            }
            boolean needToAppendSpliter = false;
            for (DataModelFieldPropCfg prop : ((DataModelFieldPropCfg[]) props)) {
                // Values are read as strings. A display value is turned into its display name, and
                // a default-value design entry shows its name sub-value.
                String value = (String) prop.getPropValue();
                if (prop.getName().equals(FieldPropEnum.DISPLAY.getNumber())) {
                    value = DisPlayPropEnum.getNameByNumber(value);
                } else if (prop.getName().equals(FieldPropEnum.DEFVALUEDESIGN.getNumber())) {
                    value = prop.valueByProp("name");
                }
                // The separator goes before every entry except the first, so the text never begins
                // or ends with ';'.
                if( !needToAppendSpliter ){
                    needToAppendSpliter = true;
                } else {
                    stringBuilder.append(';');
                }
                stringBuilder.append(prop.getDescription()).append(':').append(value);
            }
        }
        return stringBuilder.toString();
    }


    private void initUserInfo() {
        // A new model has no creator yet, so the current user is shown. If no user record is
        // found, the labels keep their previous text.
        Long creatorId = this.getExtDataModel().getCreatorId();
        if (creatorId == null || creatorId == 0L) {
            creatorId = UserServiceHelper.getCurrentUserId();
        }
        DynamicObject userInfo = DataModelDaoImpl.queryUserInfo(creatorId);
        if (userInfo == null) {
            return;
        }
        Label name = this.getControl("personname");
        name.setText(userInfo.getString("name"));

        Label dpt = this.getControl("persondpt");
        dpt.setText(userInfo.getString("entryentity.dpt.name"));

        Label phone = this.getControl("personphone");
        phone.setText(userInfo.getString("phone"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        switch (keyName) {
            case "preview":
                //预览按钮
                this.preView();
                break;
            case "edit":
                this.edit();
                break;
            case "publish":
                // Publishing only happens after saveModel has validated and stored the current
                // draft. A failed save shows its errors and does not publish.
                if (this.saveModel()) {
                    this.publish();
                }
                break;
            case "enabledonothing":
                this.enable();
                break;
            case "disenable":
                this.disable();
                break;
            // A grid row added through the newentry operation is marked as a CUSTOM field in the
            // first selected row. beforeDoOperation has already refused the operation on the three
            // root groups.
            case "newentry":
                EntryGrid entryGrid = this.getView().getControl(MAIN_ENTRY);
                int[] selectRows = entryGrid.getSelectRows();
                this.getModel().setValue("createtype", CreateTypeEnum.CUSTOM.getName(), selectRows[0]);
                break;
            default:
                break;
        }
    }

    /**
     * 保存外部数据信息
     *
     * @return 是否保存成功
     */
    private boolean saveModel() {
        // The header and then the grid of the selected group are written into the cached model
        // before validation. A duplicate field number throws before the try block, so that
        // exception leaves this method instead of returning false.
        this.saveHeadInfoToDataModel();
        this.saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
        this.extDataModel = this.getExtDataModel();
        List<String> errorMsgList = DataModelDaoImpl.validateCanSave(extDataModel);
        if (errorMsgList.isEmpty()) {
            try {
                // After saving, the id parameter points at the stored record and isCopy is
                // dropped. From then on getModelId returns this id and later saves update it.
                // cacheFormShowParameter keeps the change for the following requests.
                long id = DataModelDaoImpl.save(extDataModel);
                this.getView().getFormShowParameter().setCustomParam("id", id);
                this.getView().getFormShowParameter().setCustomParam("isCopy", null);
                this.getView().cacheFormShowParameter();
                this.extDataModel.setId(id);
                // The master id is reloaded from the database because the save chooses it, and
                // edit() and preview locking depend on it.
                this.extDataModel.setMasterId(DataModelDaoImpl.queryMasterIdById(id));
                this.cacheExtDataModel(this.extDataModel);
                this.getView().setEnable(Boolean.TRUE, new String[]{BAR_PREVIEW});
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                return false;
            }
        } else {
            // Validation messages are joined without separators and shown in the operation-result
            // dialog, and nothing is saved.
            StringBuilder errorText = new StringBuilder();
            for (String s : errorMsgList) {
                errorText.append(s);
            }
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("title", ResManager.loadKDString("保存失败", "ExtDataModelPlugin_40",
                    "fi-ai-formplugin", new Object[0]));
            parameters.setCustomParam("errorMsg", errorText.toString());
            this.getView().showForm(parameters);
            return false;
        }

        return true;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // A successful draft save asks whether to publish too. The needed_publish reply in
            // confirmCallBack publishes without saving again.
            case BAR_SAVE:
                //保存草稿
                if (this.saveModel()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExtDataModelPlugin_62",
                            "fi-ai-formplugin", new Object[0]));

                    String msg = String.format(ResManager.loadKDString("当前仅保存修改后模型草稿，只有发布状态才允许按照修改后模型传入数据，是否需要发布？", "ExtDataModelPlugin_1",
                            "fi-ai-formplugin", new Object[0]));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("needed_publish", this);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case BATCH_ADD:
                this.add();
                break;
            case BAR_CLOSE:
                this.close();
                break;
            default:
                break;
        }
    }


    /**
     * 发布按钮处理
     */
    private void publish() {
        Long modelId = this.getModelId();
        // When the loaded record is already published, the unpublished draft with the same master
        // id is published instead.
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(modelId);
        //当前模型已发布时，改为发布其草稿记录
        if (DataModelDaoImpl.isPublishedStatus(modelId)) {
            model = DataModelDaoImpl.queryUnpublishedRecord(model.getLong("masterid"));
        }
        //发布
        Object publish = DataModelDaoImpl.publish(model);
        // publish returns null on success, a String error message, or a Map of field names
        // referenced by voucher templates that blocks the publish.
        if (publish == null) {
            //发布成功
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "ExtDataModelPlugin_2",
                    "fi-ai-formplugin", new Object[0]));

            // The model becomes read-only at once. The cached flag is set before switchModelStatus
            // reads it, so no status query runs.
            this.getPageCache().put(IS_EDITABLE, "false");
            this.switchEntryItemBar(Boolean.FALSE);
            this.switchModelStatus(this.isEditable());

            //重新定位到系统分组并更新版本号
            this.getPageCache().remove(GROUP_SELECTED);
            this.treeNodeClick(DefaultDataFieldGroupEnum.SYSTEM, DefaultDataFieldGroupEnum.SYSTEM.getKey());
            this.updateVersionNum();

        } else if (publish instanceof String) {
            this.getView().showErrorNotification((String) publish);
        } else if (publish instanceof Map) {
            Map<String, Set<String>> result = (Map<String, Set<String>>) publish;
            // The references are wrapped under the model number and cached so that the
            // show_vchtemp_ref reply can pass them to the template-reference form.
            Map<String, Map<String, Set<String>>> map = new HashMap<>(1);
            map.put(model.getString("number"), result);
            this.getPageCache().put(VCH_TEMPLATE_REF, SerializationUtils.serializeToBase64(map));

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show_vchtemp_ref", this);

            // The confirm buttons are relabelled: Cancel closes, and Yes opens the reference list.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "ExtDataModelPlugin_3",
                    "fi-ai-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看模板引用", "ExtDataModelPlugin_4",
                    "fi-ai-formplugin", new Object[0]));
            Set<String> fields = new HashSet<>(16);
            result.values().stream().forEach(o -> {
                fields.addAll(o);
            });
            StringBuilder sb = new StringBuilder();
            // Field names from every template are merged. Each name is followed by '、', and the
            // last one is then deleted: {a, b} gives "a、b".
            fields.stream().forEach(o -> {
                sb.append(o).append('、');
            });

            sb.deleteCharAt(sb.lastIndexOf("、"));
            String msg = String.format(ResManager.loadKDString("存在引用字段%s的凭证模板，请先删除凭证模板中的引用。", "ExtDataModelPlugin_5",
                    "fi-ai-formplugin", new Object[0]), sb.toString());

            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);

        }

    }


    /**
     * @description: 发布后按编码重新查询模型，更新id和版本号
     */
    private void updateVersionNum() {
        // Publishing can change which record is current, so the record found by number supplies
        // the id and version. The id parameter then follows it, so getModelId reads the new id.
        this.extDataModel = this.getExtDataModel();
        DynamicObject model = DataModelDaoImpl.queryDataModelByNumber(this.extDataModel.getNumber());
        this.extDataModel.setId(model.getLong("id"));
        this.extDataModel.setVersion(model.getInt("versionnum"));
        this.getModel().setValue("versionnum", this.extDataModel.getVersion());
        this.cacheExtDataModel(this.extDataModel);
        this.getView().getFormShowParameter().setCustomParam("id", this.extDataModel.getId());
        this.getView().cacheFormShowParameter();
    }

    /**
     * 启用：标识字段
     */
    private void enable() {
        // Refused for an unsaved model or one that is already enabled, both checked on the record
        // loaded before the lock.
        Long modelId = this.getModelId();
        if (null == modelId) {
            this.getView().showTipNotification(ResManager.loadKDString("数据还未保存，不允许启用。", "ExtDataModelPlugin_6",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(modelId);
        if (model.getString("enable").equals("1")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为启用状态。", "ExtDataModelPlugin_7",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }
        // The lock key depends only on the model number, so enable and disable of one model share
        // one lock.
        String lockKey = getLockKey(model.getString("number"));

        // tryLock does not wait. If the lock is held, a KDBizException is raised, and
        // try-with-resources closes the lock on every path.
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            if (lock.tryLock()) {
                //发布状态，未启用  才可以启用
                if (model.getString("status").equals(StatusEnum.PUBLISHED.getCode())) {
                    if (model.getString("enable").equals("0")) {
                        //更改字段状态
                        DataModelDaoImpl.switchEnable("1", modelId);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("已启用。", "ExtDataModelPlugin_9",
                            "fi-ai-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("只有发布状态的模型才允许启用。", "ExtDataModelPlugin_8",
                            "fi-ai-formplugin", new Object[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "ExtDataModelPlugin_10",
                        "fi-ai-formplugin", new Object[0]));
            }
        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * 禁用：标识字段
     */
    private void disable() {
        Long modelId = this.getModelId();
        if (null == modelId) {
            this.getView().showTipNotification(ResManager.loadKDString("数据还未保存，不允许禁用。", "ExtDataModelPlugin_11",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(this.getModelId());
        if (model.getString("enable").equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "ExtDataModelPlugin_12",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }

        // Same lock key as enable, so the two cannot run at the same time for one model number.
        String lockKey = getLockKey(model.getString("number"));
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            if (lock.tryLock()) {
                // Only a published, enabled model is switched to "0"; the success notice follows
                // this check.
                if (model.getString("status").equals(StatusEnum.PUBLISHED.getCode())) {
                    if (model.getString("enable").equals("1")) {
                        //更改字段状态
                        DataModelDaoImpl.switchEnable("0", modelId);
                    }
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("已禁用。", "ExtDataModelPlugin_13",
                        "fi-ai-formplugin", new Object[0]));
            } else {
                throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "ExtDataModelPlugin_10",
                        "fi-ai-formplugin", new Object[0]));
            }
        } catch (Exception ex) {
            throw ex;
        }


    }

    /**
     * Example: number abc gives lockKey$datamodel$abc.
     */
    private static String getLockKey(String number) {
        return "lockKey$datamodel$" + number;
    }

    /**
     * 编辑按钮：发布后允许编辑信息
     */
    private void edit() {
        //如果是编辑态，则不做处理
        if (this.isEditable()) {
            return;
        }
        // Only a read-only model reaches this point. A cached model without a master id takes it
        // from the stored record and is cached again.
        this.extDataModel = this.getExtDataModel();
        Long masterId = this.extDataModel.getMasterId();
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(this.extDataModel.getId());
        if (masterId == null) {
            masterId = model.getLong("masterid");
            this.extDataModel.setMasterId(masterId);
            this.cacheExtDataModel(this.extDataModel);
        }
        // An existing draft asks whether to reuse it, and the answer is handled as editModel in
        // confirmCallBack. Without a draft, one is copied from the current record at once and
        // loaded.
        DynamicObject record = DataModelDaoImpl.queryUnpublishedRecord(masterId);
        if (record != null) {
            this.getPageCache().put(UNPUBLISHED_MODEL_ID, record.getString("id"));
            this.getView().showConfirm(ResManager.loadKDString("该模型存在编辑记录，是否获取上一次修改内容？",
                    "ExtDataModelPlugin_14", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("editModel"));
        } else {
            //创建一条模型草稿
            Long id = DataModelDaoImpl.copyModelDyn(model, true);
            this.getPageCache().put(UNPUBLISHED_MODEL_ID, ObjectConverterFactory.getString(id));
            this.refreshPageWithDraft();
        }
    }

    /**
     * The flag is set before afterCreateNewData so isEditable does not ask for the published
     * status again. With the id parameter pointing at the draft, the whole page reloads from it.
     * Preview, enable and disable stay off while the draft is edited.
     */
    private void refreshPageWithDraft() {
        //设置为编辑态
        this.getPageCache().put(IS_EDITABLE, "true");
        Long unpublishedModelId = ObjectConverterFactory.getLong(this.getPageCache().get(UNPUBLISHED_MODEL_ID));
        this.getView().getFormShowParameter().setCustomParam("id", unpublishedModelId);
        this.getView().cacheFormShowParameter();
        this.afterCreateNewData(null);
        this.getView().setEnable(Boolean.FALSE, new String[]{BAR_PREVIEW, BAR_ENABLE, BAR_DISABLE});
    }

    /**
     * 分组的批量新增按钮
     */
    private void add() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("templateno");
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        // Fields can only be batch-added to a group below the roots, and only after a bill
        // template is chosen.
        if (!DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(selectedGroup) && !DefaultDataFieldGroupEnum.HEAD.getKey().equals(selectedGroup)
                && !DefaultDataFieldGroupEnum.ENTRY.getKey().equals(selectedGroup)) {
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据模板。", "ExtDataModelPlugin_16",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("operation", BATCH_ADD);
            param.put("id", template.getString("id"));
            param.put("new", "true");

            this.extDataModel = this.getExtDataModel();
            List<AiBillStructure> list = new ArrayList<>(8);
            // Field numbers already in the grid are sent as relation_mapping, and blank numbers
            // are skipped. The dialog's result returns to closedCallBack under BATCH_ADD.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MAIN_ENTRY);
            for (DynamicObject dyn : entryEntity) {
                if (StringUtils.isNotEmpty(dyn.getString("fieldnumber"))) {
                    AiBillStructure field = new AiBillStructure();
                    field.setNumber(dyn.getString("fieldnumber"));
                    list.add(field);
                }
            }
            param.put("relation_mapping", GLUtil.toSerializedString(list));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_meta_property_tree");
            showParameter.setCustomParams(param);
            showParameter.setCloseCallBack(new CloseCallBack(this, BATCH_ADD));

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不允许在根节点新增字段，请先在左侧新增或者选择明细【数据字段分组】。",
                    "ExtDataModelPlugin_15", "fi-ai-formplugin", new Object[0]));
        }


    }

    /**
     * 预览
     */
    private void preView() {
        // Only a saved model can be previewed, because the form is built from the stored record.
        Long modelId = this.getModelId();
        if (null == modelId) {
            this.getView().showTipNotification(ResManager.loadKDString("数据还未保存，不允许预览。", "ExtDataModelPlugin_17",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }
        // Preview takes a mutex on the master id; an empty result means another user holds it. The
        // lock is released in closedCallBack when the preview tab closes, or here when no tab opens.
        Set<Object> keys = ExtDataModelPlugin.requireMutex(modelId);
        if (null == keys || keys.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("其他用户正在预览，模型已被锁定。", "ExtDataModelPlugin_18",
                    "fi-ai-formplugin", new Object[0]));
            return;
        }
        // Any earlier generated form model is deleted before createDynamicForm builds it again
        // from the stored record.
        DynamicFormConfig config = DynamicFormConfigBuilder.createDynamicFormConfig(modelId, FormBuilderConstant.BIZ_APP_ID, false, false);
        if (null != config) {
            DynamicFormModelBuilder.deleteBillFormModel(config, false);
            Map<String, Object> result = null;
            try {
                result = DynamicFormModelBuilder.createDynamicForm(config);
            } catch (InvocationTargetException | IllegalAccessException e) {
                // Reflection failures are only logged. result stays null, and the mutex is
                // released below.
                logger.error(e);
            }
            if (null != result) {
                // On success the form opens in a new tab in view mode. Its close returns
                // BAR_PREVIEW to closedCallBack, which releases the mutex, so this method returns
                // before the release here.
                boolean success = (Boolean) result.get("success");
                if (Boolean.TRUE.equals(success)) {
                    FormShowParameter previewParameter = new FormShowParameter();
                    previewParameter.setFormId(config.getFormNumber());
                    previewParameter.setStatus(OperationStatus.VIEW);
                    previewParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    previewParameter.setCloseCallBack(new CloseCallBack(this, BAR_PREVIEW));
                    this.getView().showForm(previewParameter);
                    return;
                } else {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("预览失败：%s", "ExtDataModelPlugin_19",
                                    "fi-ai-formplugin", new Object[0]), result.get("message")));
                }
            }
        }
        // Reached on every path that does not open the preview tab.
        MutexRequireUtil.batchReleaseForScheme(keys, FormConstant.FAH_EXT_DATAMODEL);
    }

    /**
     * 请求预览锁
     *
     * @param modelId 模型ID
     * @return 获得的锁，未获得时为空
     */
    private static Set<Object> requireMutex(Long modelId) {
        // Returns null when the record has no master id or when requesting the mutex throws; the
        // exception is only logged.
        Set<Object> keys = null;
        Long masterId = DataModelDaoImpl.queryMasterIdById(modelId);
        if (null != masterId) {
            Set<String> ids = new HashSet<>(1);
            ids.add(masterId.toString());
            try {
                keys = MutexRequireUtil.eventRequireMutex(FormConstant.FAH_EXT_DATAMODEL, ids);
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return keys;
    }


    // 清除缓存的预览模型及分录实体
    private void clearPreViewModel() {
        // The preview form number is fah_et_ plus the model number, so number abc gives
        // fah_et_abc. The cleanup runs only when that metadata exists.
        String formNumber = "fah_et_" + getModel().getValue("number");
        if (MetadataDao.checkNumber(formNumber)) {
            // The cleanup runs on a pool thread. It deletes the form only when it gets the mutex,
            // so a form held by another preview is left in place, and the finally block releases
            // whatever was acquired.
            ThreadPools.executeOnce("clearPreViewExtDataModel", () -> {
                Set<Object> keys = null;
                try {
                    keys = requireMutex(this.getModelId());
                    if (null != keys && !keys.isEmpty()) {
                        DynamicFormConfig config = new DynamicFormConfig();
                        config.setFormNumber(formNumber);
                        DynamicFormModelBuilder.deleteBillFormModel(config, false);
                    }
                } finally {
                    if (null != keys && !keys.isEmpty()) {
                        MutexRequireUtil.batchReleaseForScheme(keys, FormConstant.FAH_EXT_DATAMODEL);
                    }
                }
            });
        }
    }

    /**
     * 关闭按钮
     */
    private void close() {
        boolean flag = false;
        try {
            // Duplicate field numbers make the write-back throw. The flag then treats the page as
            // changed, so the user is asked before closing.
            this.saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
        } catch (KDBizException e) {
            flag = true;
        }
        if (!flag && !this.isDataModelChanged()) {
            this.getView().close();
        } else {
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "ExtDataModelPlugin_63",
                            "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("dataModelChanged"));
        }

    }

    /**
     * 判断数据是否更改了
     *
     * @return 是否有更改
     */
    private boolean isDataModelChanged() {
        // The header is written into the cache first so the comparison sees the current values.
        this.saveHeadInfoToDataModel();
        if (this.isEdit()) {
            // A read-only record never counts as changed. An editable one is compared by
            // DataModelDaoImpl against its stored state.
            if (this.isEditable()) {
                return DataModelDaoImpl.isModelChanged(this.getExtDataModel());
            } else {
                return false;
            }
        } else {
            // New pages and copies have no stored record to compare with, so any header value or a
            // group count other than three counts as a change.
            this.extDataModel = this.getExtDataModel();
            //表头信息为空且只有默认分组时视为未修改
            if (StringUtils.isEmpty(this.extDataModel.getNumber()) && StringUtils.isEmpty(this.extDataModel.getName()) && StringUtils.isEmpty(this.extDataModel.getDescription()) && StringUtils.isEmpty(this.extDataModel.getTemplateno()) && this.extDataModel.size() == 3) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Yes closes without saving. beforeClosed turns off the platform's own change check.
        if (event.getCallBackId().equals("dataModelChanged")) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().close();
            }
        } else if (event.getCallBackId().equals("editModel")) {
            // Yes reuses the draft. Otherwise the draft is deleted and a new one is copied from
            // the current record, since getModelId still points at the published id here.
            if (MessageBoxResult.Yes.equals(result)) {
                this.refreshPageWithDraft();
            } else {
                //删除原有的未发布记录，重新生成草稿
                DataModelDaoImpl.deleteModelAndGroupEntryInfo(ObjectConverterFactory.getLong(this.getPageCache().get(UNPUBLISHED_MODEL_ID)));
                Long aLong = DataModelDaoImpl.copyModelDyn(DataModelDaoImpl.loadSingleDataModelById(this.getModelId()), true);
                this.getPageCache().put(UNPUBLISHED_MODEL_ID, ObjectConverterFactory.getString(aLong));
                this.refreshPageWithDraft();
            }
        } else if (event.getCallBackId().equals("show_vchtemp_ref")) {
            if (MessageBoxResult.Yes.equals(result)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(FormConstant.FAH_VCHTEMPLATE_FLDREF);
                // The cached string is the serialized map stored by publish().
                parameter.setCustomParam("map", this.getPageCache().get(VCH_TEMPLATE_REF));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        } else if (event.getCallBackId().equals("needed_publish")) {
            // Publishes directly, relying on the save that came just before this prompt.
            if (MessageBoxResult.Yes.equals(result)) {
                this.publish();
            }
        }
}

    /**
     * 保存头部数据
     */
    private void saveHeadInfoToDataModel() {
        this.extDataModel = this.getExtDataModel();
        // The id is set only for a real edit, so a copy keeps the null id set in beforeBindData.
        if (this.isEdit()) {
            this.extDataModel.setId(this.getModelId());
        }
        // number is lowercased; a number or name not entered yet stays null.
        String number = (String) this.getModel().getValue("number");
        this.extDataModel.setNumber(number == null ? null : number.toLowerCase());
        ILocaleString name = (ILocaleString) this.getModel().getValue("name");
        this.extDataModel.setName(name == null ? null : name.getLocaleValue());
        Long groupId = ObjectConverterFactory.getLong(this.getModel().getValue("group_id"));
        // A group id of 0 is stored as null, the same as no group.
        this.extDataModel.setGroup((groupId != null && groupId != 0L) ? groupId : null);
        DynamicObject templateno = (DynamicObject) this.getModel().getValue("templateno");
        // The template is stored by its number, and an empty description becomes null.
        this.extDataModel.setTemplateno(templateno != null ? templateno.getString("number") : null);
        String description = (String) this.getModel().getValue("description");
        this.extDataModel.setDescription(StringUtils.isEmpty(description) ? null : description);
        this.cacheExtDataModel(this.extDataModel);
    }

    /**
     * 保存分录
     *
     * @param selectedGroup 当前选中的分组
     */
    private void saveEntryFieldsToDataModel(String selectedGroup) {
        this.extDataModel = this.getExtDataModel();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAIN_ENTRY);
        // First pass: each field number is mapped to its 1-based row numbers, with a blank number
        // counted as "". Example: rows 2 and 5 both numbered amt give one message listing 2、5 and
        // amt; two blank rows raise the blank-number message.
        Map<String, List<Integer>> map = new HashMap<>(entrys.size());
        int sequence = 0;
        for (DynamicObject entry : entrys) {
            String fieldnumber = entry.getString("fieldnumber") == null ? "" : entry.getString("fieldnumber");
            List<Integer> seqs = map.get(fieldnumber);
            if (seqs == null) {
                seqs = new LinkedList<>();
            }
            sequence++;
            seqs.add(sequence);
            map.put(fieldnumber, seqs);
        }
        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, List<Integer>> message : map.entrySet()) {
            if (message.getValue().size() > 1) {
                String msg = "";
                String seqStr = StringUtils.join(message.getValue().toArray(), "、");
                if (StringUtils.isEmpty(message.getKey())) {
                    msg = String.format(ResManager.loadKDString("当前分组下第%s行有编码重复为空字段", "ExtDataModelPlugin_21", "fi-ai-formplugin", new Object[0]), seqStr) + "，";
                } else {
                    msg = String.format(ResManager.loadKDString("当前分组下第%1$s行有%2$s编码重复字段", "ExtDataModelPlugin_22", "fi-ai-formplugin", new Object[0]), seqStr, message.getKey()) + "，";
                }
                errorMsg.append(msg);
            }
        }
        // All duplicates are reported together, and the exception is thrown before the cached
        // model changes.
        if (errorMsg.length() > 0) {
            errorMsg.append(ResManager.loadKDString("请处理。", "ExtDataModelPlugin_23", "fi-ai-formplugin", new Object[0]));
            throw new KDBizException(errorMsg.toString());
        }
        // A null or unknown group key returns here without caching anything.
        DataModelFieldCollection dataModelFieldCollection = this.extDataModel.get(selectedGroup);
        if (dataModelFieldCollection == null) {
            return;
        }
        // The group is rebuilt from the grid: its old fields are cleared, each row is cached with
        // seq 0, 1, 2 in grid order, and flush runs after the loop.
        dataModelFieldCollection.clear();
        if (!entrys.isEmpty()) {
            int seq = 0;
            for (DynamicObject dataEntry : entrys) {
                // fieldnumber is lowercased here; lookups elsewhere such as the field-property
                // callback lowercase the key to match. A missing number is kept as "", as in the first
                // pass, so that the save check reports it.
                DataModelFieldCfg fieldCfg = new DataModelFieldCfg(null, (dataEntry.getString("fieldnumber") == null ? "" : dataEntry.getString("fieldnumber")).toLowerCase(), dataEntry.getString("fieldname"));
                fieldCfg.setCreateType(dataEntry.getString("createtype"));
                DataValueTypeEnum datatype = DataValueTypeEnum.getEnum(dataEntry.getString("datatype"));
                fieldCfg.setDataType(datatype);
                // Only the reference matching the data type is kept: the number of the base data,
                // or the id of the auxiliary data.
                if (DataValueTypeEnum.BaseProp == datatype) {
                    DynamicObject refObj = (DynamicObject) dataEntry.get("baseprop");
                    fieldCfg.setRefBaseProp(refObj == null ? null : refObj.getString("number"));
                } else if (DataValueTypeEnum.AssistProp == datatype) {
                    DynamicObject assistprop = (DynamicObject) dataEntry.get("assistprop");
                    fieldCfg.setRefAssistProp(assistprop == null ? null : assistprop.getLong("id"));
                }
                String propertyJSON = dataEntry.getString("fieldproperty_link");
                fieldCfg.setProps(DataModelUtils.fromJsonToDataModelField(propertyJSON));
                fieldCfg.setVisible(dataEntry.getBoolean("visible"));
                fieldCfg.setRequired(dataEntry.getBoolean("required"));
                fieldCfg.setRequiredCondition(dataEntry.getString(REQUIRED_CONDITION));
                fieldCfg.setSeq(seq++);
                dataModelFieldCollection.cache(fieldCfg);
            }
            dataModelFieldCollection.flush();
        } else {
            DataModelFieldCollection oldFields = this.extDataModel.get(selectedGroup);
            oldFields.clear();
        }


        // Cached only after a full rebuild; the duplicate check and the unknown-group exit leave
        // the cache as it was.
        this.cacheExtDataModel(this.extDataModel);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, so the handling below applies to one row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        switch (propertyName) {
            case "datatype":
                //数据类型变化时，生成默认值
                // A cleared data type has no defaults, so the row is left as it is.
                if (!DefaultDataFieldGroupEnum.SYSTEM.getKey().equalsIgnoreCase(selectedGroup) && this.isEditable()
                        && ObjectConverterFactory.getByte(newValue) != null) {
                    //系统字段的数据类型都是不可编辑的，但是触发了数据类型变更会导致属性设置丢失
                    BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = new BaseMutableArrayMapStorage<>();
                    // Each type gets fresh default properties that replace any earlier ones.
                    // String, base and auxiliary data get MAXLENGTH 50, base and auxiliary data
                    // also get DISPLAY name, Decimal gets SCALE 2, and Date gets DATEFORMAT
                    // yyyy-MM-dd. Other types get none.
                    switch (DataValueTypeEnum.getEnum(ObjectConverterFactory.getByte(newValue))) {
                        case String:
                            props.addEx(new DataModelFieldPropCfg(FieldPropEnum.MAXLENGTH.getNumber(), Integer.class, "50",
                                    ResManager.loadKDString("字段长度", "ExtDataModelPlugin_41",
                                            "fi-ai-formplugin", new Object[0])));
                            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"required", REQUIRED_CONDITION_TAG});
                            break;
                        case BaseProp:
                        case AssistProp:
                            props.addEx(new DataModelFieldPropCfg(FieldPropEnum.MAXLENGTH.getNumber(), Integer.class, "50",
                                    ResManager.loadKDString("字段长度", "ExtDataModelPlugin_41",
                                            "fi-ai-formplugin", new Object[0])));
                            props.addEx(new DataModelFieldPropCfg(FieldPropEnum.DISPLAY.getNumber(), String.class, "name",
                                    ResManager.loadKDString("显示属性", "ExtDataModelPlugin_42",
                                            "fi-ai-formplugin", new Object[0])));
                            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"required", REQUIRED_CONDITION_TAG});
                            break;
                        case Decimal:
                            props.addEx(new DataModelFieldPropCfg(FieldPropEnum.SCALE.getNumber(), Integer.class, "2",
                                    ResManager.loadKDString("字段精度", "ExtDataModelPlugin_43",
                                            "fi-ai-formplugin", new Object[0])));
                            //必录且不支持条件设置
                            dataModel.setValue("required", Boolean.TRUE, rowIndex);
                            dataModel.setValue(REQUIRED_CONDITION_TAG, null, rowIndex);
                            view.setEnable(Boolean.FALSE, rowIndex, new String[]{"required", REQUIRED_CONDITION_TAG});
                            break;
                        case Date:
                            props.addEx(new DataModelFieldPropCfg(FieldPropEnum.DATEFORMAT.getNumber(), String.class, "yyyy-MM-dd",
                                    ResManager.loadKDString("日期格式", "ExtDataModelPlugin_44",
                                            "fi-ai-formplugin", new Object[0])));
                            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"required", REQUIRED_CONDITION_TAG});
                            break;
                        default:
                            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"required", REQUIRED_CONDITION_TAG});
                            break;
                    }
                    // Both property columns are rewritten from the defaults. Example: String
                    // stores one-entry JSON and a summary of its description followed by :50.
                    dataModel.setValue("fieldproperty_link", JSON.toJSONString(props.getValues()), rowIndex);
                    dataModel.setValue(FIELD_PROPERTY, this.getFieldProperty(props.getValues()), rowIndex);
                    // Only the reference column matching the new type is enabled. The other one,
                    // or both for plain types, is cleared so a stale reference is not saved.
                    if (this.isEditable()) {
                        if (DataValueTypeEnum.BaseProp.getCode() == ObjectConverterFactory.getByte(newValue).byteValue()) {
                            getView().setEnable(Boolean.FALSE, rowIndex, "assistprop");
                            getView().setEnable(Boolean.TRUE, rowIndex, "baseprop");
                            this.getModel().setValue("assistprop", null, rowIndex);
                        } else if (DataValueTypeEnum.AssistProp.getCode() == ObjectConverterFactory.getByte(newValue).byteValue()) {
                            getView().setEnable(Boolean.FALSE, rowIndex, "baseprop");
                            getView().setEnable(Boolean.TRUE, rowIndex, "assistprop");
                            this.getModel().setValue("baseprop", null, rowIndex);
                        } else {
                            getView().setEnable(Boolean.FALSE, rowIndex, "assistprop", "baseprop");
                            this.getModel().setValue("baseprop", null, rowIndex);
                            this.getModel().setValue("assistprop", null, rowIndex);
                        }
                    }
                }
                break;
            case "templateno":
                //更换模板时清空非系统分组的字段
                if (oldValue != null) {
                    this.reInitDataModel();
                }
                break;
            case REQUIRED_CONDITION_TAG:
                // Clearing the shown condition also clears its stored JSON for that row.
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    this.getModel().setValue(REQUIRED_CONDITION, null, rowIndex);
                }
                break;
            case FIELD_PROPERTY:
                // Clearing the summary also clears the property JSON, so
                // saveEntryFieldsToDataModel stores no properties.
                if (StringUtils.isEmpty(newValue)) {
                    dataModel.setValue("fieldproperty_link", null);
                }
                break;
            case "required":
                // Unticking required clears and locks the condition, which only applies to
                // required fields.
                if (!(Boolean) newValue) {
                    this.getModel().setValue(REQUIRED_CONDITION_TAG, null, rowIndex);
                    getView().setEnable(Boolean.FALSE, rowIndex, REQUIRED_CONDITION_TAG);
                } else {
                    getView().setEnable(Boolean.TRUE, rowIndex, REQUIRED_CONDITION_TAG);
                }
                break;
            case "baseprop":
                if (newValue != null) {
                    // A new object of the chosen entity is created only to read its type. Base
                    // data without a number property is rejected and the value is cleared.
                    DynamicObject data = BusinessDataServiceHelper.newDynamicObject(((DynamicObject) newValue).getString("number"));
                    BasedataEntityType bnt = (BasedataEntityType) data.getDynamicObjectType();
                    if (StringUtils.isEmpty(bnt.getNumberProperty())) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该基础资料没有编码，无法导入字段，请确保至少基础资料存在编码。",
                                "ExtDataModelPlugin_45", "fi-ai-formplugin", new Object[0]));
                        this.getModel().setValue("baseprop", null, rowIndex);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 重新初始化缓存实体
     */
    private void reInitDataModel() {
        this.extDataModel = this.getExtDataModel();
        // Every group except the system one loses its fields, but the groups themselves stay.
        for (DataModelFieldCollection group : this.extDataModel.getCollections()) {
            if (!group.getNumber().equalsIgnoreCase(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                group.clear();
            }
        }
        this.cacheExtDataModel(this.extDataModel);
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.focusNode(new TreeNode(null, DefaultDataFieldGroupEnum.SYSTEM.getKey(), null));
        this.switchEntryItemBar(Boolean.FALSE);
        this.getPageCache().put(GROUP_SELECTED, DefaultDataFieldGroupEnum.SYSTEM.getKey());
        // false skips the write-back, so the grid rows shown before the template change are not
        // copied into the groups just cleared.
        this.buildEntryByGroupInfo(DefaultDataFieldGroupEnum.SYSTEM.getKey(), this.extDataModel, false);

    }

    /**
     * 更新分组，同时更新字段信息
     */
    private void updateGroup(DataModelCfg extDataModel, String newLongNumber, String oldLongNumber, String newGroupName, Map<String, TreeNode> treeNodeMap, Map<String, Integer> groupSeq, Set<String> groupNumber) {
        TreeView tree = this.getView().getControl(LEFT_TREE);
        // Called when the group dialog returns an edit. oldLongNumber is the key the group had,
        // and the group and its listed children are re-keyed only when the long number changed.
        boolean isEditNumber = !newLongNumber.equals(oldLongNumber);
        tree.deleteNode(oldLongNumber);
        TreeNode node = new TreeNode();
        node.setText(newGroupName);
        node.setId(newLongNumber);
        node.setParentid(DataModelUtils.getParentLongNumber(newLongNumber));
        tree.addNode(node);
        tree.focusNode(node);
        DataModelFieldCollection dataModelFieldCollection = extDataModel.get(oldLongNumber);
        // Children are found under the old key before the group itself is re-keyed.
        Collection<String> childNodeId = extDataModel.getEntryHierarchyIndexList(oldLongNumber);
        if (childNodeId.size() > 0) {
            for (String oldChildLongNumber : childNodeId) {
                DataModelFieldCollection child = extDataModel.get(oldChildLongNumber);
                // A child's new key is the new long number, '|', and DataModelUtils.getNumber of
                // its old key. Each is removed and cached again under that key, and its tree node
                // is replaced.
                String newChildLongNumber = isEditNumber ? newLongNumber + '|' + DataModelUtils.getNumber(oldChildLongNumber) : oldChildLongNumber;
                if (isEditNumber) {
                    extDataModel.removeByIndex(extDataModel.getIndex(oldChildLongNumber));
                    child.setNumber(newChildLongNumber);
                    extDataModel.cache(child);
                }
                TreeNode childNode = new TreeNode();
                childNode.setId(newChildLongNumber);
                childNode.setParentid(newLongNumber);
                childNode.setText(child.getName());
                node.addChild(childNode);
                tree.addNode(childNode);
                tree.deleteNode(oldChildLongNumber);
                treeNodeMap.put(newChildLongNumber, childNode);
            }
        }
        treeNodeMap.remove(oldLongNumber);
        treeNodeMap.put(newLongNumber, node);
        tree.updateNode(node);
        tree.expand(newLongNumber);
        // 更新分组编码
        if (isEditNumber) {
            // The group itself is removed by its old index and cached again under the new number,
            // after its name and number are set.
            extDataModel.removeByIndex(extDataModel.getIndex(oldLongNumber));
        }
        dataModelFieldCollection.setName(newGroupName);
        dataModelFieldCollection.setNumber(newLongNumber);
        if (isEditNumber) {
            extDataModel.cache(dataModelFieldCollection);
        }
        // The short-number set swaps the old lowercased number for the new one, and the sequence
        // entry moves to the new key.
        if (isEditNumber) {
            groupNumber.remove(DataModelUtils.getNumber(oldLongNumber).toLowerCase());
            groupNumber.add(DataModelUtils.getNumber(newLongNumber).toLowerCase());
            groupSeq.put(newLongNumber, groupSeq.remove(oldLongNumber));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        //释放预览互斥锁
        if (BAR_PREVIEW.equals(backEvent.getActionId())) {
            Long masterId = DataModelDaoImpl.queryMasterIdById(this.getModelId());
            if (null != masterId) {
                MutexRequireUtil.batchReleaseForScheme(Collections.singletonList(masterId), FormConstant.FAH_EXT_DATAMODEL);
            }
            return;
        }

        // The caches are read once here and written back at the end. Anything cached inside a
        // branch, as buildEntryByGroupInfo does, is replaced by these copies. showFieldGroup wrote
        // the grid back before the dialog opened, so this model already holds it.
        DataModelCfg extDataModel = this.getExtDataModel();
        Map<String, Integer> groupSeq = this.getGroupSeqMap();
        Set<String> groupNumber = this.getGroupNumberSet();
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(TREENODE_CACHE));
        TreeView tree = this.getView().getControl(LEFT_TREE);
        if (BATCH_ADD.equals(backEvent.getActionId())) {
            if (backEvent.getReturnData() != null) {
                // The returned JSON list of bill fields replaces the grid rows; see createEntry.
                List<AiBillStructure> list = SerializationUtils.fromJsonStringToList(backEvent.getReturnData().toString(), AiBillStructure.class);
                this.createEntry(list);
            }

        } else if ("showFieldGroup".equals(backEvent.getActionId())) {
            String jsonString = (String) backEvent.getReturnData();
            if (jsonString != null && !jsonString.isEmpty()) {
                Map<String, Object> groupMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonString, Map.class);
                String groupName = (String) groupMap.get("groupname");
                String longNumber = (String) groupMap.get("longnumber");
                String parentLongNumber = (String) groupMap.get("groupLongNumber");
                // A new group gets its parent's id, the returned sequence and a level equal to the
                // count of '|' separators: entry|a|b gives 2. The parent's sequence entry is
                // updated, and the new group is selected with an empty grid.
                if (groupMap.get("status").equals("ADDNEW")) {
                    TreeNode node = new TreeNode();
                    node.setText(groupName);
                    node.setId(longNumber);
                    groupNumber.add(DataModelUtils.getNumber(longNumber).toLowerCase());
                    node.setParentid(parentLongNumber);
                    Long id = (Long) groupMap.get("id");
                    int seq = (Integer) groupMap.get("seq");
                    DataModelFieldCollection dataModelFieldCollection = new DataModelFieldCollection(id, longNumber, (String) groupMap.get("groupname"));
                    dataModelFieldCollection.setGroupType(DefaultDataFieldGroupEnum.getEnumByNumber((String) groupMap.get("grouptype")));
                    dataModelFieldCollection.setParentId(extDataModel.get(parentLongNumber).getId());
                    dataModelFieldCollection.setGroupSeq(seq);
                    dataModelFieldCollection.setGroupLevel(longNumber.split("\\|").length - 1);
                    groupSeq.put(parentLongNumber, seq);
                    extDataModel.cache(dataModelFieldCollection);
                    this.switchEntryItemBar(Boolean.TRUE);
                    this.buildEntryByGroupInfo(longNumber, extDataModel, true);
                    tree.addNode(node);
                    tree.expand(parentLongNumber);
                    tree.focusNode(node);
                    treeNodeMap.put(longNumber, node);
                } else {
                    // In an edit, groupLongNumber carries the group's old long number. An
                    // unchanged number with an unchanged name returns without caching anything.
                    if (parentLongNumber.equals(longNumber) && groupName.equals(tree.getTreeState().getFocusNode().get("text"))) {
                        return;
                    }
                    // The old long number is passed as oldLongNumber so the group and its children
                    // can be re-keyed.
                    updateGroup(extDataModel, longNumber, parentLongNumber, groupName, treeNodeMap, groupSeq, groupNumber);
                }
                extDataModel.flush();
            }
        } else if ("showFieldProp".equals(backEvent.getActionId())) {
            //高级设置
            String propertyJSON = (String) backEvent.getReturnData();
            if (propertyJSON != null && !propertyJSON.isEmpty()) {
                IDataModel dataModel = this.getModel();
                String fieldNumber = (String) dataModel.getValue("fieldnumber");
                // The property JSON is stored on the field found by the current row's lowercased
                // number in the focused group, and on the grid row itself.
                DataModelFieldCfg fieldCfg = extDataModel.get(tree.getTreeState().getFocusNodeId()).get(fieldNumber.toLowerCase());
                if (fieldCfg != null) {
                    fieldCfg.setProps(DataModelUtils.fromJsonToDataModelField(propertyJSON));
                }
                dataModel.setValue("fieldproperty_link", propertyJSON);
                dataModel.setValue(FIELD_PROPERTY, this.getFieldProperty(propertyJSON));
            }
        } else if (REQUIRED_CONDITION_TAG.equals(backEvent.getActionId())) {
            if (backEvent.getReturnData() != null) {
                // The returned JSON goes into the hidden column, and its parsed description goes
                // into the tag column of the current row.
                CRCondition condition = SerializationUtils.fromJsonString(backEvent.getReturnData().toString(), CRCondition.class);
                this.getModel().setValue(REQUIRED_CONDITION, backEvent.getReturnData());
                this.getModel().setValue(REQUIRED_CONDITION_TAG, condition.getExprDesc());
            }
        }
        this.cacheTreeNodeMap(treeNodeMap);
        this.cacheGroupNumberMap(groupNumber);
        this.cacheGroupSeqMap(groupSeq);
        this.cacheExtDataModel(extDataModel);
    }

    private void createEntry(List<AiBillStructure> list) {
        if (!list.isEmpty()) {
            List<AiBillStructure> listHead = new ArrayList<>(8);
            List<AiBillStructure> listEntry = new ArrayList<>(8);
            for (AiBillStructure structure : list) {
                //过滤掉编码或者分组为空的
                if (kd.bos.util.StringUtils.isBlank(structure.getNumber()) || kd.bos.util.StringUtils.isBlank(structure.getGroupNumber())) {
                    continue;
                }
                //编码与分组编码相同的为单据头字段，其余为分录字段
                if (structure.getNumber().equals(structure.getGroupNumber())) {
                    listHead.add(structure);
                } else {
                    listEntry.add(structure);
                }
            }
            String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
            //数据头分组不能添加分录字段，数据分录分组不能添加单据头字段
            if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.HEAD.getKey()) && !listEntry.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据头分组下无法添加单据分录节点。",
                        "ExtDataModelPlugin_46", "fi-ai-formplugin", new Object[0]));
                return;
            } else if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.ENTRY.getKey()) && !listHead.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据分录分组下无法添加单据头节点。",
                        "ExtDataModelPlugin_47", "fi-ai-formplugin", new Object[0]));
                return;
            }
            this.getModel().deleteEntryData(MAIN_ENTRY);
            if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.HEAD.getKey())) {
                this.getModel().batchCreateNewEntryRow(MAIN_ENTRY, listHead.size());
            } else if (selectedGroup.startsWith(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                this.getModel().batchCreateNewEntryRow(MAIN_ENTRY, listEntry.size());
            }

            int i = 0;
            // Rows are filled from the head or entry items, one for each row created; the grid is
            // replaced, not appended to.
            for (AiBillStructure structure : selectedGroup.startsWith(DefaultDataFieldGroupEnum.HEAD.getKey()) ? listHead : listEntry) {
                this.getModel().setValue("fieldnumber", structure.getNumber(), i);
                this.getModel().setValue("fieldname", structure.getName(), i);
                this.getModel().setValue("createtype", CreateTypeEnum.CUSTOM.getName(), i);
                // Decimal fields are always marked required, matching what propertyChanged
                // enforces for that type.
                if (DataValueTypeEnum.Decimal == DataValueTypeEnum.getEnumByNumber(structure.getData_type())) {
                    this.getModel().setValue("required", Boolean.TRUE, i);
                } else {
                    this.getModel().setValue("required", structure.getRequired(), i);
                }
                this.getModel()
                        .setValue("datatype", DataValueTypeEnum.getEnumByNumber(structure.getData_type()).getCode(), i);
                if (DataValueTypeEnum.AssistProp == DataValueTypeEnum.getEnumByNumber(structure.getData_type())) {
                    // The data schema of auxiliary or base data items fills the matching reference
                    // column.
                    this.getModel().setValue("assistprop", structure.getData_schema(), i);
                } else if (DataValueTypeEnum.BaseProp == DataValueTypeEnum.getEnumByNumber(structure.getData_type())) {
                    this.getModel().setValue("baseprop", structure.getData_schema(), i);
                }
                i++;
            }
            // The grid is refreshed once after all rows are set.
            this.getView().updateView(MAIN_ENTRY);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
       if (REQUIRED_CONDITION_TAG.equals(key)) {
            // The grid is written back and every group's references are checked before the
            // condition dialog opens, because the dialog is given the whole cached model.
            this.saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
            this.checkBaseAssisantPropValid();
            this.showConditionForm("false");
        } else if (FIELD_PROPERTY.equals(key)) {
            //高级设置
            TreeView tree = this.getView().getControl(LEFT_TREE);
            FormShowParameter modelFldProp = new FormShowParameter();
            //系统字段只允许编辑默认值相关属性
            if (tree.getTreeState().getFocusNodeId().equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                modelFldProp.setCustomParam("isOnlyEditDef", Boolean.TRUE);
            }
            IDataModel dataModel = this.getModel();
            String fieldNumber = (String) dataModel.getValue("fieldnumber");
            // A data type and a field number are required, and base or auxiliary types also need
            // their reference. The reference number is passed so the dialog can offer that
            // entity's properties.
            if (dataModel.getValue("datatype") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择字段类型。",
                        "ExtDataModelPlugin_48", "fi-ai-formplugin", new Object[0]));
                return;
            } else if (fieldNumber == null || fieldNumber.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写字段编码。",
                        "ExtDataModelPlugin_49", "fi-ai-formplugin", new Object[0]));
                return;
            }
            String fieldtype = (String) dataModel.getValue("datatype");
            if (ObjectConverterFactory.getByte(fieldtype).byteValue() == DataValueTypeEnum.BaseProp.getCode()) {
                if (dataModel.getValue("baseprop") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写基础资料。",
                            "ExtDataModelPlugin_50", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                modelFldProp.setCustomParam("baseprop", ((DynamicObject) dataModel.getValue("baseprop")).getString("number"));
            } else if (ObjectConverterFactory.getByte(fieldtype).byteValue() == DataValueTypeEnum.AssistProp.getCode()) {
                if (dataModel.getValue("assistprop") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写辅助基础资料。",
                            "ExtDataModelPlugin_51", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                modelFldProp.setCustomParam("assistprop", ((DynamicObject) dataModel.getValue("assistprop")).getString("number"));
            }
            modelFldProp.setFormId("fah_ext_model_fldprop");
            modelFldProp.getOpenStyle().setShowType(ShowType.Modal);
            modelFldProp.setStatus(OperationStatus.EDIT);
            modelFldProp.setCloseCallBack(new CloseCallBack(this, "showFieldProp"));
            DataModelFieldCollection select = this.getExtDataModel().get(tree.getTreeState().getFocusNodeId());
            // The existing JSON is passed only when the group is known and the summary is
            // non-empty, so a cleared summary opens the dialog blank.
            if (select != null) {
                String fieldproperty = (String) this.getModel().getValue(FIELD_PROPERTY);
                if (fieldproperty != null && !fieldproperty.isEmpty()) {
                    fieldproperty = (String) this.getModel().getValue("fieldproperty_link");
                    modelFldProp.setCustomParam("properties_tag", fieldproperty);
                }
            }

            modelFldProp.setCustomParam("fieldtype", fieldtype);
            getView().showForm(modelFldProp);
        }
    }

    private void checkBaseAssisantPropValid() {
        // Scans every group, not only the selected one, and throws on the first base or auxiliary
        // field without a reference, naming its field number.
        for (DataModelFieldCollection group : this.getExtDataModel().getCollections()) {
            if (group.getCollections() != null) {
                for (DataModelFieldCfg field : group.getCollections()) {
                    if (DataValueTypeEnum.BaseProp == field.getDataType() && StringUtils.isEmpty(field.getRefBaseProp())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s字段基础资料未填。", "ExtDataModelPlugin_52",
                                "fi-ai-formplugin", new Object[0]), field.getNumber()));
                    }
                    if (DataValueTypeEnum.AssistProp == field.getDataType() && field.getRefAssistProp() == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s字段辅助资料未填。", "ExtDataModelPlugin_53",
                                "fi-ai-formplugin", new Object[0]), field.getNumber()));
                    }
                }
            }
        }
    }

    /**
     * 规则条件设置
     *
     * @param readEntry 是否只读分录
     */
    private void showConditionForm(String readEntry) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormConstant.FAH_EXT_DATAMODEL_FORMULA);
        // The current row's condition JSON, the page entity and the serialized model are sent. The
        // result returns to closedCallBack under REQUIRED_CONDITION_TAG.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(MAIN_ENTRY);
        String conditionJson = (String) getModel().getValue(REQUIRED_CONDITION, rowIndex);
        showParameter.getCustomParams().put("readentry", readEntry);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entityInfo",
                DynamicObjectSerializeUtil.serialize(new Object[]{this.getModel().getDataEntity(true)}, this.getModel().getDataEntityType()));
        showParameter.getCustomParams().put("datamodel", SerializationUtils.serializeToBase64(this.getExtDataModel()));
        showParameter.setCloseCallBack(new CloseCallBack(this,REQUIRED_CONDITION_TAG));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        switch (keyName) {
            case "newentry":
                // New rows are refused on the three root groups; every other operation passes
                // through.
                if (DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(selectedGroup)
                        || DefaultDataFieldGroupEnum.HEAD.getKey().equals(selectedGroup)
                        || DefaultDataFieldGroupEnum.ENTRY.getKey().equals(selectedGroup)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许在根节点新增字段，请先在左侧新增或者选择明细【数据字段分组】。",
                            "ExtDataModelPlugin_15", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        TreeView treeview = this.getView().getControl(LEFT_TREE);
        // Every button acts on the focused tree node.
        String longNumber = treeview.getTreeState().getFocusNodeId();
        String btnName = (String) ((Control) evt.getSource()).getKey();
        this.extDataModel = this.getExtDataModel();

        //不允许删除系统分组、数据头分组和分录分组
        switch (btnName) {
            case BTNDELETE:
                // A group can be deleted only if it is not a root, has no fields in the grid, has
                // no child groups, and is not protected by field history.
                if (longNumber.equals(DefaultDataFieldGroupEnum.SYSTEM.getKey()) || longNumber.equals(DefaultDataFieldGroupEnum.HEAD.getKey())
                        || longNumber.equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。",
                            "ExtDataModelPlugin_54", "fi-ai-formplugin", new Object[0]));
                } else {
                    //如果有字段定义，也不允许删除
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAIN_ENTRY);
                    if (entrys != null && !entrys.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该节点存在字段定义，无法删除。",
                                "ExtDataModelPlugin_55", "fi-ai-formplugin", new Object[0]));
                    } else if (extDataModel.isEntryGroupEntry(longNumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该节点存在下级，无法删除。",
                                "ExtDataModelPlugin_56", "fi-ai-formplugin", new Object[0]));
                    } else {
                        //历史版本已接入外部数据的分组不允许删除
                        if (this.isEdit() && NoCanDeleteEdit(this.getModelId(), this.extDataModel.getNumber(), longNumber, this.extDataModel.getVersion())) {
                            evt.setCancel(true);
                            return;
                        }
                        String parentNumber = DataModelUtils.getParentLongNumber(longNumber);
                        // The node is removed from the tree, the node map and the sequence map,
                        // each cached again at once.
                        treeview.deleteNode(longNumber);
                        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(TREENODE_CACHE));
                        treeNodeMap.remove(longNumber);
                        this.cacheTreeNodeMap(treeNodeMap);
                        Map<String, Integer> groupSeq = this.getGroupSeqMap();
                        groupSeq.remove(longNumber);
                        this.cacheGroupSeqMap(groupSeq);
                        // Selecting the parent writes the empty grid back to the group being
                        // deleted and reloads the model field. The group is then removed from that
                        // fresh copy, which is cached at the end.
                        this.treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(parentNumber), parentNumber);
                        this.extDataModel.removeByIndex(extDataModel.getIndex(longNumber));
                        //更新分组编码
                        Set<String> groupNumber = this.getGroupNumberSet();
                        groupNumber.remove(DataModelUtils.getNumber(longNumber).toLowerCase());
                        this.cacheGroupNumberMap(groupNumber);
                    }
                }
                break;
            case BTNEDIT:
                if (longNumber.equals(DefaultDataFieldGroupEnum.SYSTEM.getKey()) || longNumber.equals(DefaultDataFieldGroupEnum.HEAD.getKey())
                        || longNumber.equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。",
                            "ExtDataModelPlugin_57", "fi-ai-formplugin", new Object[0]));
                } else {
                    if (this.isEdit() && NoCanDeleteEdit(this.getModelId(), this.extDataModel.getNumber(), longNumber, this.extDataModel.getVersion())) {
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAIN_ENTRY);
                    // The group number can only be changed while the group has no fields.
                    boolean isEditNumber = entrys.isEmpty();
                    this.showFieldGroup(longNumber, isEditNumber,"EDIT");
                }
                break;
            case BTNADD:
                if (longNumber.equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统字段结构不允许新增下级节点。",
                            "ExtDataModelPlugin_58", "fi-ai-formplugin", new Object[0]));
                    return;
                } else if (longNumber.equals(DefaultDataFieldGroupEnum.HEAD.getKey()) || longNumber.equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
                    // Root groups open the add dialog directly, while deeper groups go through the
                    // depth check in isOpenAddNew.
                    this.showFieldGroup(longNumber, true,"ADDNEW");
                } else {
                    this.isOpenAddNew(longNumber);
                }
                this.saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
                break;
            default:
                break;
        }
        // The model field is cached for every button, including those that match no case.
        this.cacheExtDataModel(this.extDataModel);
    }

    /**
     * 模型已接入外部数据且历史版本存在该分组时，不允许删除和修改
     */
    private boolean NoCanDeleteEdit(Long id, String number, String longNumber, Object version) {
        // Version 1 or no version has no history to protect; every group of the previous version
        // is compared.
        if (version == null || ObjectConverterFactory.getInteger(version) ==1){
            return false;
        }else{
            // A model without external data can always be changed.
            if (!DataModelDaoImpl.isHavingExtData(id)){
                return false;
            }
            // Groups of the previous version are compared by short number, case-sensitively. The
            // first match shows the tip and returns true, and the caller then cancels the click.
            DataSet rows = DataModelDaoImpl.queryLastDataModelGroupNumberByNumber(number, ObjectConverterFactory.getInteger(version));
            while (rows != null && rows.hasNext()) {
                Row row = rows.next();
                if (DataModelUtils.getNumber(longNumber).equals(row.getString("fgroupnumber"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("此模型已接入外部数据且历史版本存在此分组，不允许删除和修改。",
                            "ExtDataModelPlugin_59", "fi-ai-formplugin", new Object[0]));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 展现字段分组信息
     * @param longNumber 分组长编码
     * @param isEditNumber 是否允许修改编码
     * @param status 新增或编辑
     */
    private void showFieldGroup(String longNumber, boolean isEditNumber,String status) {
        // The grid is written back first so the dialog receives an up-to-date serialized model.
        this.saveEntryFieldsToDataModel(this.getPageCache().get(GROUP_SELECTED));
        DataModelCfg dataModel = this.getExtDataModel();
        FormShowParameter modelFldGrp = new FormShowParameter();
        modelFldGrp.setFormId("fah_ext_model_fldgrp");
        modelFldGrp.getOpenStyle().setShowType(ShowType.Modal);
        modelFldGrp.setStatus(OperationStatus.EDIT);
        modelFldGrp.setCloseCallBack(new CloseCallBack(this, "showFieldGroup"));

        String extDataModelNumber = (String) this.getModel().getValue("number");
        modelFldGrp.setCustomParam("extDataModelNumber", extDataModelNumber);
        modelFldGrp.setCustomParam("extDataModel", SerializationUtils.serializeToBase64(this.getExtDataModel()));
        modelFldGrp.setCustomParam("groupNumberSet", SerializationUtils.toJsonString(this.getGroupNumberSet()));
        modelFldGrp.setCustomParam("isEditNumber", isEditNumber);
        modelFldGrp.setCustomParam("status", status);
        modelFldGrp.setCustomParam("isEditable", this.isEditable());
        modelFldGrp.setCustomParam("currentNodeName",((DataModelFieldCollection)dataModel.get(longNumber)).getName());
        modelFldGrp.setCustomParam("grouptypeName",
                ((DataModelFieldCollection)dataModel.get(DataModelUtils.getRootNumber(longNumber))).getName());

        // For ADDNEW, longNumber is the parent under which the group will be added, so id, seq and
        // groupType describe the parent. seq is the highest child sequence recorded for it, or 0.
        // The result returns as showFieldGroup.
        modelFldGrp.setCustomParam("longNumber", longNumber);
        // 分组id
        modelFldGrp.setCustomParam("id", ((DataModelFieldCollection)dataModel.get(longNumber)).getId());
        // 分组位置
        modelFldGrp.setCustomParam("seq", this.getGroupSeqMap().get(longNumber) != null ? this.getGroupSeqMap().get(longNumber) : 0);
        // 分组类型
        modelFldGrp.setCustomParam("groupType", ((DataModelFieldCollection)dataModel.get(longNumber)).getGroupType().getKey());
        getView().showForm(modelFldGrp);
    }


    @Override
    public void initialize() {
        this.addClickListeners(new String[]{BTNEDIT, BTNDELETE, BTNADD});
        // In view status the save, preview, edit, publish and enable buttons are hidden from the
        // start.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, new String[]{BAR_SAVE, BAR_PREVIEW, BAR_EDIT, BAR_PUBLISH, BAR_ENABLE});
        }
    }

    /**
     * @param longNumber 当前节点长编码
     * @description 校验当前节点是否允许新增下级，允许则打开分组新增界面
     */
    private void isOpenAddNew(String longNumber) {
        // Depth is counted by '|'-separated parts. head|x (2 parts) and entry|x|y (3 parts) cannot
        // take children, so header groups stay one level below the root and entry groups two.
        String[] splitLongNumber = longNumber.split("\\|");
        //数据头分组只允许一级，数据分录分组只允许两级
        if (splitLongNumber.length == 2 && splitLongNumber[0].equals(DefaultDataFieldGroupEnum.HEAD.getKey())) {
            this.getView().showTipNotification(ResManager.loadKDString("数据头分组结构不允许新增二级节点。",
                    "ExtDataModelPlugin_60", "fi-ai-formplugin", new Object[0]));
        } else if (splitLongNumber.length == 3 && splitLongNumber[0].equals(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
            this.getView().showTipNotification(ResManager.loadKDString("数据分录分组不允许新增三级节点。",
                    "ExtDataModelPlugin_61", "fi-ai-formplugin", new Object[0]));
        } else {
            this.showFieldGroup(longNumber, true,"ADDNEW");
        }
    }

    /**
     * 处理查询事件
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        if (searchFields == null || searchFields.isEmpty()) {
            return;
        }
        //向左侧分组树查找节点
        Set<String> treeIdSet = new HashSet<>(16);
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(TREENODE_CACHE));

        for (Map<String, Object> searchField : searchFields) {
            List<String> fieldNames = (List<String>) searchField.get("fieldName");
            // Search values are lowercased. Group numbers come from the lowercased map keys, while
            // node text is compared as is against the lowercased value.
            List<String> values = ((List<String>) searchField.get("value")).stream().map(o -> o.toLowerCase()).collect(Collectors.toList());
            boolean isSearchNumber = fieldNames.contains("number");
            boolean isSearchName = fieldNames.contains("name");
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode treeNode = entry.getValue();
                String longNumber = entry.getKey();
                for (String searchText : values) {
                    if ((isSearchNumber && DataModelUtils.getNumber(longNumber).contains(searchText)) ||
                            (isSearchName && treeNode.getText().contains(searchText))) {
                        // A group matching several values or fields is added only once, because
                        // the matches are collected in a set.
                        treeIdSet.add(longNumber);
                    }
                }
            }
        }
        if (treeIdSet.isEmpty()) {
            return;
        }
        List<String> treeIdList = new ArrayList<>(treeIdSet);
        TreeView tree = this.getControl(LEFT_TREE);
        String selectedGroup = this.getPageCache().get(GROUP_SELECTED);
        // Repeated searches with the same text cycle through matches: the next match after the
        // current group, wrapping to the first. Order follows a HashSet, so it isn't stable across
        // changes. The found group is selected as a click on it would, saving the grid to the
        // group it leaves and showing the found group's fields.
        if (StringUtils.isNotEmpty(selectedGroup) && treeIdList.contains(selectedGroup)) {
            // Example: matches [a, b, c] with b selected moves to c, and with c selected wraps to
            // a.
            int i = treeIdList.indexOf(selectedGroup);
            if (i == treeIdList.size() - 1) {
                TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
                if (StringUtils.isNotEmpty(treeNode.getParentid())) {
                    tree.expand(treeNode.getParentid());
                }
                tree.focusNode(treeNode);
                this.treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(treeIdList.get(0)), treeIdList.get(0));
            } else {
                TreeNode treeNode = treeNodeMap.get(treeIdList.get(i + 1));
                if (StringUtils.isNotEmpty(treeNode.getParentid())) {
                    tree.expand(treeNode.getParentid());
                }
                tree.focusNode(treeNode);
                this.treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(treeIdList.get(i + 1)), treeIdList.get(i + 1));
            }
        } else {
            // When the selected group is not a match, the first match is chosen and its parent
            // branch expanded.
            TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
            if (StringUtils.isNotEmpty(treeNode.getParentid())) {
                tree.expand(treeNode.getParentid());
            }
            tree.focusNode(treeNode);
            this.treeNodeClick(DefaultDataFieldGroupEnum.getEnumByNumber(treeIdList.get(0)), treeIdList.get(0));
        }


    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The change prompt is handled by close(), so the platform's own data-change check is
        // switched off. The generated preview form is then cleared in the background.
        super.beforeClosed(e);
        // 屏蔽页面上关闭系统默认的提示框
        e.setCheckDataChange(false);
        // 关闭页面时清除预览模型
        clearPreViewModel();
    }
}
