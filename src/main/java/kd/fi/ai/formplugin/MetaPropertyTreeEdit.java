/*
 * Lets the user pick properties of one entity's metadata and returns the ticked ones to the parent
 * form as a JSON list of AiBillStructure. The entity comes from the "id" custom parameter.
 * afterBindData builds one tree root and fills the entry grid with its fields and first-level
 * entries, storing state in the page cache: root id, serialized root, the full property list, and
 * the earlier selection under cacheList. Tree clicks filter that cached list back into the grid,
 * and the OK button merges the current selection with the cached one.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AiBillStructure;
import kd.fi.ai.enums.AiFiledTypeEnum;
import kd.fi.ai.util.GLUtil;

public class MetaPropertyTreeEdit extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String GROUPNUMBER = "groupnumber";
    private static final String ID = "id";
    private static final String DATATYPE = "data_type";
    private static final String DATASCHEMA = "data_schema";
    private static final String REQUIRED = "required";
    private static final String Btn_Ok = "btn_ok";
    private static final String Btn_Cancel = "btn_cancel";
    private static final String ENTITY = "entryentity";
    private static final String PARENT = "parentNumber";
    /**
     * Page cache key for the selection read from relation_mapping; tree clicks reapply it and the
     * OK button merges the new selection into it.
     */
    private static final String CACHELIST = "cacheList";

    /**   注册监听,子节点点击*/
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("treeviewap");
        // 设置树的展开和选择行之，建立树监听器
        treeView.addTreeNodeQueryListener(this);
        // 添加树的单击事件
        treeView.addTreeNodeClickListener(this);

        // The entry grid is registered for clicks as well, but click() only acts on the two button
        // keys, so grid clicks fall through both branches.
        this.addClickListeners(Btn_Ok,Btn_Cancel,ENTITY);

        // 添加分录行点击监听
        EntryGrid entry = getView().getControl(ENTITY);
        entry.addRowClickListener(this);

        // 添加搜索框
        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        //添加蓝色可点击
        entry.addHyperClickListener(this);
    }

    /**
     * 设置指定行选
     */
    private void setSelectRows(List<AiBillStructure> keyList,int curRow, boolean isFirst) {
        // Ticks every grid row whose number appears in keyList and puts the cursor on curRow. When
        // isFirst is true, it also caches the ticked rows, read back from the grid, under
        // cacheList.
        int[] selectRows = null;
        selectRows = getSelectRows(keyList);
        EntryGrid entryGrid =this.getView().getControl(ENTITY);
        entryGrid.selectRows(selectRows, curRow);
        if(isFirst){
            // The cache gets what the grid actually holds, not keyList itself, so a key with no
            // matching row is dropped from the remembered selection here.
            this.getPageCache().put(CACHELIST,SerializationUtils.toJsonString(getBatchSelectedRowData(selectRows)));
        }
    }

    /**
     * Matches on number alone, so a number present under two group numbers ticks both rows. A key
     * repeated in keyList adds the same index twice.
     */
    private int[] getSelectRows(List<AiBillStructure> keyList) {
        //获取单据模型
        IDataModel model = this.getModel();
        //从这个模型里面能够拿到分录实体
        DynamicObjectCollection entries = model.getEntryEntity(ENTITY);
        List<Integer> selectRowList = new ArrayList<>();
        //循环所有分录行,有没有相同的key
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject dyn = (DynamicObject) entries.get(i);
            Object key = dyn.get(NUMBER);

            for (AiBillStructure structure : keyList) {
                if (structure.getNumber().equals(key)) {
                    selectRowList.add(i);
                }
            }
        }
        // An empty match gives an empty array, which selectRows receives as-is.
        if (selectRowList.size() == 0) {
            return new int[0];
        } else {
            return selectRowList.stream().mapToInt(Integer::valueOf).toArray();
        }
    }


    /**
     * Builds the tree and grid once the form has data. When the caller passes a non-blank
     * relation_mapping (an edit of an existing mapping), it also ticks and caches the previously
     * chosen rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        //获取formShowParameter中customParam
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params.containsKey("id")) {

            String id = (String) params.get("id");
            // The same id is used for the tree root, the page cache "id" key and the data entity
            // type lookup in initRootEntry.
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "bos_entityobject");
            initTree(id, meta.getString(NAME));
            //判断下是不是编辑过来的
            if (params.containsKey("relation_mapping")) {
                String relationMapping = (String) params.get("relation_mapping");
                if (StringUtils.isNotBlank(relationMapping)) {
                    // relation_mapping is expected to deserialize to a List of AiBillStructure;
                    // only a non-empty list triggers selection and caching.
                    List<AiBillStructure> list = (List<AiBillStructure>) GLUtil.fromSerializedString(relationMapping);
                    if(!list.isEmpty()){
                        setSelectRows(list,0,true);
                    }
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("缺少元数据id，无法获取元数据属性。", "MetaPropertyTreeEdit_01", "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * 重写输入栏find方法
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Highlights and focuses rows whose name or number contains the typed text. The match is a
        // case-sensitive substring test, and an empty text or an empty grid does nothing.
        this.getView().updateView("entryentity");

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY);
        EntryGrid grid = this.getView().getControl("entryentity");
        String text = searchEnterEvent.getText();
        if (entryEntity.size() != 0 && !StringUtils.isEmpty(text)) {
            ArrayList<Integer> indexs = new ArrayList<>();
            for(int rows = 0; rows < entryEntity.size(); ++rows) {
                DynamicObject row = entryEntity.get(rows);
                // A row matching on both name and number is still added once, because the else-if
                // skips the second test.
                if (row.getString(NAME).contains(text)) {
                    indexs.add(rows);
                } else if (row.getString(NUMBER).contains(text)) {
                    indexs.add(rows);
                }
            }

            if (indexs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MetaPropertyTreeEdit_02", "fi-ai-formplugin", new Object[0]));
                return;
            }

            int[] rowIndexes = indexs.stream().mapToInt(Integer::valueOf).toArray();
            // All matches get the same background and the focus goes to the first match in row
            // order.
            grid.setRowBackcolor("#eff3fd", rowIndexes);
            grid.focusCell(rowIndexes[0], NUMBER);
        }
    }

    /**
     * Rebuilds the tree from scratch as a single visible root. The root's id is the metadata id
     * and its text is the entity name, and single selection is enforced. Then it fills the grid
     * with the full property list.
     */
    private void initTree(String id, String text) {
        TreeView treeView = this.getView().getControl("treeviewap");
        //清空树的现有数据
        treeView.deleteAllNodes();
        //禁止多选
        treeView.setMulti(false);
        //设置根节点
        TreeNode root = new TreeNode("", id, (String)text);
        root.setExpend(true);
        //设置类型
        root.setType("REF");
        treeView.addNode(root);
        //设置显示根节点
        treeView.setRootVisible(true);
        treeView.expand(id);
        treeView.focusNode(root); // 默认选中根节点
        initRootEntry(root);
    }

    /**
     * Stores the root id under "id", the key that isRoot compares against. It then reloads the
     * metadata record and the entity type by that id to refill the grid.
     */
    private void initRootEntry(TreeNode root) {
        //根标识，存根id
        String rootId = root.getId();
        this.getPageCache().put("id", rootId);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, "bos_entityobject");
        showCollection(root, EntityMetadataCache.getDataEntityType(root.getId()), meta);
    }

    private void showCollection(TreeNode root, EntityType entityType, DynamicObject meta) {
        // The grid is cleared even when meta is null, so a missing record leaves an empty grid.
        this.getModel().deleteEntryData(ENTITY);
        if (meta != null) {
            // The fresh empty list passed as listAll means top-level properties are collected with
            // isFirst true and seq is never skipped at this level.
            ArrayList<AiBillStructure> list = this.getList(root, entityType, new ArrayList<>(), true);
            // The root has its child nodes at this point; the serialized copy is what later root
            // clicks deserialize and pass back into initRootEntry.
            this.getPageCache().put("root", SerializationUtils.toJsonString(root));
            this.getPageCache().put("list", SerializationUtils.toJsonString(list));
            this.copyProperty2Entry(list);
        }
    }

    /**
     * 显示指定名录形成的list
     */
    private ArrayList<AiBillStructure> getList(TreeNode root, EntityType entityType, ArrayList<AiBillStructure> listAll, boolean isFirst) {
        // 获取该单据所有属性集合
        DynamicPropertyCollection collection = entityType.getProperties();
        //一个一级主单从包含，分录，二级分录，以及后续辅助属性（基础资料也单立出来了），基础资料和分录都对应一个树节点
        ArrayList<AiBillStructure> list = new ArrayList<>(16);
        // 遍历所有属性
        for (IDataEntityProperty prop : collection) {
            // Turns each property of entityType into a row and a child node of root, then appends
            // the rows to listAll. A first-level entry's own properties are gathered by one
            // recursive call, whose rows land in this list before the entry's row; deeper entries
            // are skipped. Skipped names: any containing "_id", plus number, org and id, along
            // with multi-language and multi-basedata properties. seq is skipped only when listAll
            // already holds rows.
            AiBillStructure structure = new AiBillStructure();
            // 跳过关联id、编码、组织、主键、多语言、多选基础资料；已有结果时再跳过id与序号
            if (prop.getName() != null && prop.getName().contains("_id") || "number".equals(prop.getName())
                    || "org".equals(prop.getName()) || "id".equals(prop.getName())
                    || prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp
                    || !listAll.isEmpty() && ("id".equals(prop.getName()) || "seq".equals(prop.getName()))) {
                continue;
            }
            TreeNode node = new TreeNode();
            if (prop instanceof EntryProp || prop instanceof SubEntryProp) {
                // Both entry kinds are cast to EntryProp to read their item type.
                EntityType subEntityType = (EntityType)((EntryProp)prop).getItemType();
                // 只展开第一层分录
                if (!isFirst) {
                    continue;
                }
                // 左边树记录分录上级
                this.getPageCache().put("parentNumber", prop.getName());
                // 获取当前分录的所有属性
                this.getList(node, subEntityType, list, false);
            }
            if (prop instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp)prop;
                // A basedata property with no base entity id is not given the basedata type; it
                // falls through to the generic handling below.
                if (bdProp.getBaseEntityId() != null) {
                    node.setId(bdProp.getName());
                    node.setText(bdProp.getDisplayName() == null ? bdProp.getName() : bdProp.getDisplayName() + "");
                    node.setType(bdProp.getBaseEntityId());
                    root.addChild(node);
                    structure.setNumber(bdProp.getName());
                    structure.setName(bdProp.getDisplayName() == null ? bdProp.getName() : bdProp.getDisplayName() + "");
                    structure.setData_schema(bdProp.getBaseEntityId());
                    structure.setData_type(AiFiledTypeEnum.AI_BASEDATA.getValue());
                    //判断是否必录（文本、基础资料等继承自fieldprop）
                    structure.setRequired(bdProp.isMustInput());
                    // An assistant property keeps the basedata node but its row switches to the
                    // assistant type, with the assistant type id as data_schema in place of the
                    // base entity id.
                    if (prop instanceof AssistantProp) {
                        structure.setData_type(AiFiledTypeEnum.AI_ASSISTANT.getValue());
                        structure.setData_schema(((AssistantProp)prop).getAsstTypeId());
                    }

                    //左边json结构组编码，赋值真实分录结构组编码
                    if (isFirst) {
                        // Top-level rows are their own group, so group number equals number. Rows
                        // inside an entry take the entry's name. Example: a field "amount" inside
                        // entry "entry1" gets group "entry1", number "amount".
                        structure.setGroupNumber(bdProp.getName());
                    } else {
                        String parentNumber = this.getPageCache().get("parentNumber");
                        structure.setGroupNumber(parentNumber);
                    }
                    list.add(structure);
                    continue;
                }
            }
            // Properties that are neither FieldProp nor FlexProp are never marked required.
            if(prop instanceof FieldProp){
                FieldProp fieldProp = (FieldProp)prop;
                structure.setRequired(fieldProp.isMustInput());
            } else if (prop instanceof FlexProp) {
                FlexProp flexProp = (FlexProp) prop;
                structure.setRequired(flexProp.isMustInput());
            } else {
                structure.setRequired(Boolean.FALSE);
            }
            // Type mapping: decimal and long give number; date and date-time give date; boolean
            // gives boolean; text, combo, flex and any other FieldProp give text. BooleanProp is
            // tested before FieldProp, so it is not reported as text.
            if (prop instanceof EntryProp) {
                structure.setData_type(AiFiledTypeEnum.AI_ENTRY.getValue());
            } else if (!(prop instanceof DecimalProp) && !(prop instanceof LongProp)) {
                if (!(prop instanceof DateProp) && !(prop instanceof DateTimeProp)) {
                    if (prop instanceof BooleanProp) {
                        structure.setData_type(AiFiledTypeEnum.AI_BOOLEAN.getValue());
                    } else if (prop instanceof TextProp || prop instanceof ComboProp || prop instanceof FlexProp || prop instanceof FieldProp) {
                        structure.setData_type(AiFiledTypeEnum.AI_TXT.getValue());
                    }
                } else {
                    structure.setData_type(AiFiledTypeEnum.AI_DATE.getValue());
                }
            } else {
                structure.setData_type(AiFiledTypeEnum.AI_NUMBER.getValue());
            }

            node.setId(prop.getName());
            node.setText(prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName() + "");
            root.addChild(node);
            structure.setNumber(prop.getName());
            structure.setName(prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName() + "");
            if (isFirst) {
                structure.setGroupNumber(prop.getName());
            } else {
                String parentNumber = this.getPageCache().get("parentNumber");
                structure.setGroupNumber(parentNumber);
            }

            // A top-level row that none of the branches typed, recognisable by group number equal
            // to number, is labelled as an entry. Rows inside an entry keep a blank type.
            if (StringUtils.isBlank(structure.getData_type()) && structure.getGroupNumber().equals(structure.getNumber())) {
                structure.setData_type(AiFiledTypeEnum.AI_ENTRY.getValue());
            }
            list.add(structure);
        }
        // Rows are appended to the caller's list only after the loop, so the seq test above sees
        // the caller's rows, never this call's own.
        listAll.addAll(list);
        //注意，只有二维结构，嵌套较深也只保存到二层,可能返回多级分的属性集合
        return list;
    }

    /**
     * Writes the list into the grid in the same order, one row per item; an empty list leaves the
     * grid untouched and not refreshed.
     */
    private void copyProperty2Entry(ArrayList<AiBillStructure> list) {
        if (!list.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(ENTITY, list.size());
            for (int i = 0; i < list.size(); i++) {
                this.getModel().setValue(GROUPNUMBER, list.get(i).getGroupNumber(), i);
                this.getModel().setValue(NUMBER, list.get(i).getNumber(), i);
                this.getModel().setValue(NAME, list.get(i).getName(), i);
                this.getModel().setValue(DATASCHEMA, list.get(i).getData_schema(), i);
                // getRequired is written as-is; getBatchSelectedRowData later reads this column
                // back as a boolean.
                this.getModel().setValue(REQUIRED, list.get(i).getRequired(), i);
                this.getModel().setValue(DATATYPE, list.get(i).getData_type(), i);
            }
            this.getView().updateView(ENTITY);
        }
    }

    /**
     * 树形单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The "new" custom parameter hides a clicked node's own row, leaving only the rows grouped
        // under it.
        boolean isNewModel = "true".equals(this.getView().getFormShowParameter().getCustomParam("new"));
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        String nodeId = evt.getNodeId().toString();
        // The full property list cached by showCollection; every non-root click filters this copy,
        // not the grid.
        String listString = this.getPageCache().get("list");

        //区分根节点或树父子节点
        if (this.isRoot(nodeId)) {
            // A root click rebuilds the grid from the cached root and reapplies the cached
            // selection without overwriting cacheList.
            String rootString = this.getPageCache().get("root");
            TreeNode root = (TreeNode)SerializationUtils.fromJsonString(rootString, TreeNode.class);
            this.initRootEntry(root);
            if(StringUtils.isNotBlank(this.getPageCache().get(CACHELIST))){
                List<AiBillStructure> cacheList = SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHELIST),AiBillStructure.class);
                if(!cacheList.isEmpty()){
                    setSelectRows(cacheList,0,false);
                }
            }
        } else if (StringUtils.isNotBlank(listString)) {
            // A non-root click shows the rows grouped under the node plus, outside "new" mode, the
            // node's own row. Clicking entry "entry1" shows its fields and the entry row itself.
            // Clicking a top-level field "billno" shows only its own row, since its group equals
            // its number.
            ArrayList<AiBillStructure> list = (ArrayList<AiBillStructure>)SerializationUtils.fromJsonStringToList(listString, AiBillStructure.class);
            ArrayList<AiBillStructure> listEntry = new ArrayList<>(8);
            //与树父子节点绑定
            this.getModel().deleteEntryData(ENTITY);
            // The field order here must match the value order in each addRow call below, otherwise
            // values land in the wrong columns.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(GROUPNUMBER, new Object[0]);
            vs.addField(NUMBER, new Object[0]);
            vs.addField(NAME, new Object[0]);
            vs.addField(DATATYPE, new Object[0]);
            vs.addField(DATASCHEMA, new Object[0]);
            vs.addField(REQUIRED, new Object[0]);
            list.stream().filter((item) -> (!isNewModel && nodeId.equals(item.getNumber())) || (nodeId.equals(item.getGroupNumber()) && !nodeId.equals(item.getNumber()))).forEach((dynamic) -> vs.addRow(new Object[]{dynamic.getGroupNumber(), dynamic.getNumber(), dynamic.getName(), dynamic.getData_type(), dynamic.getData_schema(),dynamic.getRequired()}));

            model.batchCreateNewEntryRow(ENTITY, vs);
            this.getView().updateView(ENTITY);
            if(StringUtils.isNotBlank(this.getPageCache().get(CACHELIST))){
                List<AiBillStructure> cacheList = SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHELIST),AiBillStructure.class);
                if(!cacheList.isEmpty()){
                    for (AiBillStructure aiBillStructure : cacheList) {
                        //子类分录
                        if (nodeId.equals(aiBillStructure.getGroupNumber()) && !nodeId.equals(aiBillStructure.getNumber())) {
                            // Only cached selections that the filter above would display are
                            // reselected, so row indexes are computed against the rows just
                            // created.
                            listEntry.add(aiBillStructure);
                        }
                        //点击父类节点跳出子类分录
                        if (!isNewModel && nodeId.equals(aiBillStructure.getNumber())) {
                            listEntry.add(aiBillStructure);
                        }
                    }
                    if(!listEntry.isEmpty()){
                        setSelectRows(listEntry,0,false);
                    }
                }
            }
        }
    }
    /**
     * The focused or clicked node is the root when its id matches the metadata id stored by
     * initRootEntry.
     */
    private boolean isRoot(String id) {
        return id.equals(this.getPageCache().get("id"));
    }

    /**
     * 单击事件
     */
    @Override
    public void click(EventObject evt) {
        // Cancel just closes. OK returns the ticked rows, merged with the cached selection when a
        // non-root node is focused.
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        TreeView treeView = this.getView().getControl("treeviewap");
        String focusId = treeView.getTreeState().getFocusNodeId();
        if (Btn_Cancel.equals(key)) {
            this.getView().close();
        } else if (Btn_Ok.equals(key)) {
            EntryGrid entry = (EntryGrid)this.getControl(ENTITY);
            int[] rows = entry.getSelectRows();
            if (this.isRoot(focusId)) {
                // With the root focused the grid shows every property, so the current ticks
                // replace the whole selection.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(getBatchSelectedRowData(rows)));
                this.getView().close();
            } else {
                if(StringUtils.isNotBlank(this.getPageCache().get(CACHELIST))){
                    List<AiBillStructure> cacheList = SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHELIST),AiBillStructure.class);
                    if(!cacheList.isEmpty()){
                        // Merge rule: drop every cached entry whose group number appears among the
                        // ticked rows, then append the ticked rows. Example: cache A(g1), B(g2);
                        // on node g1 the user ticks C(g1); A is removed, B kept, result [B, C].
                        List<AiBillStructure> newList = getBatchSelectedRowData(rows);
                        Set<String> groupNums = new HashSet<>(8);
                        //过滤cachelist中选中的当前节点的数据
                        if(!newList.isEmpty()){
                            for (AiBillStructure structure : newList) {
                                groupNums.add(structure.getGroupNumber());
                            }
                        } else {
                            //有些当前节点按确认无勾选，需要把节点本身剔除缓存list
                            groupNums.add(focusId);
                        }
                        Iterator<AiBillStructure> iterator = cacheList.iterator();
                        while (iterator.hasNext()) {
                            AiBillStructure structure = iterator.next();
                            if (groupNums.contains(structure.getGroupNumber())) {
                                iterator.remove();
                            }
                        }
                        //添加新选中列表
                        cacheList.addAll(newList);
                        this.getView().returnDataToParent(SerializationUtils.toJsonString(cacheList));
                        this.getView().close();
                    } else {
                        // An empty cacheList, or none at all, makes the result just the rows
                        // ticked in this view.
                        this.getView().returnDataToParent(SerializationUtils.toJsonString(getBatchSelectedRowData(rows)));
                        this.getView().close();
                    }
                }else{
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(getBatchSelectedRowData(rows)));
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 直接获取映射信息
     */
    private List<AiBillStructure> getBatchSelectedRowData(int[] row){
        // Reads the listed grid rows back into new AiBillStructure objects in the order of the
        // index array. An empty array yields an empty list.
        ArrayList<AiBillStructure> list = new ArrayList<>(row.length);
        for (int i = 0; i < row.length; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTITY, row[i]);
            AiBillStructure aiBillStructure = new AiBillStructure();
            aiBillStructure.setNumber(rowEntity.getString(NUMBER));
            aiBillStructure.setName(rowEntity.getString(NAME));
            aiBillStructure.setData_type(rowEntity.getString(DATATYPE));
            aiBillStructure.setData_schema(rowEntity.getString(DATASCHEMA));
            aiBillStructure.setRequired(rowEntity.getBoolean(REQUIRED));
            aiBillStructure.setGroupNumber(rowEntity.getString(GROUPNUMBER));
            list.add(aiBillStructure);
        }
        return list;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

}
