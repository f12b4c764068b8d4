/*
 * Builds a search dialog for mapping entries whose grid columns are generated at runtime from a
 * flex structure's fields, and turns each filled grid row into one group of filter conditions for
 * the calling page. initialize queries the fields of the strucid structure, wraps each in an
 * Element, and stores the EntryElement and several lookup maps in the page cache. Later callbacks
 * rebuild their state from that cache: getEntityType registers the dynamic properties,
 * afterBindData builds the columns and onGetControl supplies their controls. On ok the rows are
 * serialized to base64 and returned, and afterCreateNewData can refill rows from a searchCache
 * parameter in the same shape.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.MulComboElement;
import kd.fi.v2.fah.element.MulbasedataElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilter;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 映射关系查询插件
 */
public class FahMapEntrySearch extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 映射表单
     * element对象都定义在页面表格中
     * 在entryBuild()方法中注册
     * 编辑界面的界面对象
     *
     */
    private static final String ENTRYENTITY = "entryentity";


    /**
     * Runs before the entity type and controls are requested, so the element list and page-cache
     * maps are in place for getEntityType, afterBindData and onGetControl. The strucid custom
     * parameter must be a numeric string, because it is parsed with Long.parseLong as the parent
     * id of the structure fields.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registers the entry grid key as a custom control, and onGetControl is the method that
        // answers for it.
        getView().addCustomControls(new String[]{ENTRYENTITY});

        // 获取结构id入参并查询
        DynamicObjectCollection fields = QueryServiceHelper.query(
                FormConstant.FAH_FLEX_STRUC,
                "dseq,attnum,attname,attdatatype,refentity,fieldusagetype,reftypeid,reffieldnum,flexfieldnum",
                new QFilter[]{
                        new QFilter("parentid", "=",
                                Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("strucid")))
                },
                "fieldusagetype desc,dseq asc");
        //排序 fieldusagetype 降序, dseq 升序

        //将 查询结果 创建elementList <- 配置核算维度那页查询出的核算维度 创建elementList
        LinkedList<Element> elementList = this.getElementList(fields);
        // Only the page-cache side effect is needed here; later callbacks read the EntryElement
        // back through getEntryElement.
        this.cacheEntryElement(elementList);
    }


    /**
     * Runs after data binding, so getEntityType has already registered the dynamic properties and
     * the grid columns can now be built and shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.entryBuild();
        this.getView().updateView(ENTRYENTITY);
        // This tip goes on every string column, because those columns accept comma-separated
        // values and % wildcards (see checkIfLikeCP).
        String message = ResManager.loadKDString("英文逗号代表【或】关系，支持多值查询；%表示任意字符，支持模糊查询。", "FahMapEntrySearch_1", "fi-ai-formplugin", new Object[0]);

        //设置列的提示语
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The serial number column gets a shorter tip: it supports comma-separated values but no %
        // fuzzy matching, since its filter is always built with the in operator.
        FahValMapEdit.setTips(entryGrid, "serialnumber", ResManager.loadKDString("英文逗号代表【或】关系，支持多值查询。", "FahMapEntrySearch_2", "fi-ai-formplugin", new Object[0]));
        //开启搜索字符串字段列表
        LinkedList<String> stringControlList = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("stringControlList"));
        // An empty list only means no string columns, so no tips are set.
        for (String control : stringControlList) {
            FahValMapEdit.setTips(entryGrid, control, message);
        }
    }

    /**
     * 父类方法重写, 映射表实体拼装
     * 其实就是使getModel获取到entryentity实体的时候,将Element对象 变form实体
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original type is cloned, so the dynamic entry properties are added to the copy that
        // the model uses and not to the original type object.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // Cloning is required here, so a CloneNotSupportedException is wrapped in a
            // KDException and stops loading the form.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()));
        }
        // 获取单据体内容实体
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
        //获取编辑控件 表格内容实体,根据ElementList内的Element对象的分类(控件类型)进行注册(控件输入的类型)
        this.getEntryElement().registerEntryProp(entryType);
        // From here on the model's entryentity carries one property per cached Element, and the
        // names match what getFilterGroupCollection reads from each row.
        e.setNewEntityType(newMainType);
    }

    /**
     * 动态控件注册
     * <p>
     * 获取动态生成的控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The EntryElement is read back from the page cache because plugin fields do not hold this
        // state between callbacks.
        EntryElement entryElement = getEntryElement();
        List<Element> items = new ArrayList<>(entryElement.getItems());
        // The EntryElement itself is added to the candidates, so a request for the grid key
        // resolves to the grid as well as to its columns.
        items.add(entryElement);
        // Matching is by exact element name against the requested key; the first match wins, and
        // if nothing matches no control is set.
        Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        Control control = null;
        if(first.isPresent()){
            Element element = first.get();
            control = element.getControl(this.getView());
            e.setControl(control);


        }
    }

    /**
     * 根据查询结果创建ELementList
     *
     * @return LinkedList<Element>
     */
    private LinkedList<Element> getElementList(DynamicObjectCollection collection) {
        // 创建Element对象，并设置相关属性
        LinkedList<Element> entryElementList = new LinkedList<>();
        //静动态控件类型对应的字段映射表 (输入映射表, 输出映射表)
        Map<Integer, LinkedList<Object[]>> fieldNumberMap = new HashMap<>(2);
        // 辅助项-辅助项类别 Id
        Map<String, Long> assistMap = new HashMap<>(4);
        // 基础资料控件和单据列表前端展示字段映射表
        Map<String, String> basedataForF7Map = new HashMap<>(4);
        //科目表Id
        Map<String, Long> accountMap = new HashMap<>(4);
        // 申报取值-辅助资料 集合
        Map<String, Long> fahValueSetMap = new HashMap<>(4);
        // 输入/输出映射表字段编码-字段编码对应的弹性域的 弹性域编码
        Map<String, String>[] flexFieldNumMap = new HashMap[]{new HashMap<String, String>(8), new HashMap<String, String>(8)};
        //搜索条件字段列表
        List<String> controlList = new LinkedList<>();
        //开启搜索
        List<String> stringControlList = new LinkedList<>();
        // 获取多选基础资料字段的动态类型
        DynamicObjectType mulBasedataProp = ((MulBasedataProp) ((EntryProp) EntityMetadataCache.getDataEntityType("fah_getmulbasedata")
                .getProperty("entryentity")).getDynamicCollectionItemPropertyType()
                .getProperty("mulbasedatafield")).getDynamicCollectionItemPropertyType();
        // 创建流水号元素Element对象
        entryElementList.add(new TextElement("serialnumber", ResManager.loadKDString("流水号", "FahMapEntrySearch_3",
                "fi-ai-formplugin", new Object[0]), ENTRYENTITY, true));
        // 适用组织
        MulbasedataElement mulEorgElement = new MulbasedataElement("eorg", ResManager.loadKDString("适用组织", "FahMapEntrySearch_4",
                "fi-ai-formplugin", new Object[0]), "bos_org", ENTRYENTITY,mulBasedataProp);
        // When the root organization node is selected the organization column is editable.
        // Otherwise it is read-only, because afterAddRow and afterCreateNewData fill it with the
        // chosen organization.
        if(isSelectAllNode()){
            mulEorgElement.setEnable(true);
        }else {
            mulEorgElement.setEnable(false);
        }
        entryElementList.add(mulEorgElement);
        // 遍历查询结果 创建Element对象
        for (DynamicObject field : collection) {
            // 这个是弹性域编码
            String flexfieldnum = field.getString("flexfieldnum");
            // 代表字段编码无非是小写了点
            String fieldNumber = field.getString("attnum").toLowerCase();
            // fieldNumber is reassigned below with the type prefix, and the prefixed key is the
            // one stored in controlList and the maps. For example attnum "Dept" of a base-data
            // field becomes "basedata_dept".
            String fieldName = field.getString("attname");
            String refEntity = field.getString("refentity");
            Long reftypeid = field.getLong("reftypeid");
            String attdatatype = field.getString("attdatatype");
            DataValueTypeEnum type = DataValueTypeEnum.getEnum(attdatatype);
            // fieldusagetype selects the slot in flexFieldNumMap and the key in fieldNumberMap. It
            // must be 0 or 1, because flexFieldNumMap has just two slots.
            String flexFieldType = field.getString("fieldusagetype");
            // 遍历查询结果 创建Element对象
            switch (type) {
                //数据类型属性: 字符串
                case String:
                    TextElement textElement = new TextElement(fieldNumber, fieldName, ENTRYENTITY);
                    textElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(textElement);
                    // The unprefixed number is recorded so afterBindData can attach the wildcard
                    // tip to this column.
                    stringControlList.add(fieldNumber);
                    break;
                //基础资料属性
                case BaseProp:
                    MulbasedataElement mulbasedataElement = new MulbasedataElement("basedata_" + fieldNumber,
                            fieldName, refEntity, ENTRYENTITY, mulBasedataProp);
                    mulbasedataElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(mulbasedataElement);
                    fieldNumber = "basedata_" + fieldNumber;
                    // The referenced entity is recorded per column so the base-data picker knows
                    // which list to show.
                    basedataForF7Map.put(fieldNumber, refEntity);
                    break;
                //辅助资料属性
                case AssistProp:
                    MulbasedataElement mulAssistPropElement = new MulbasedataElement("assistant_" + fieldNumber,
                            fieldName, "bos_assistantdata_detail", ENTRYENTITY, mulBasedataProp);
                    mulAssistPropElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(mulAssistPropElement);
                    fieldNumber = "assistant_" + fieldNumber;
                    // For assistant data the list is always bos_assistantdata_detail, and the
                    // category comes from reftypeid, stored per column.
                    assistMap.put(fieldNumber, reftypeid);
                    break;
                // 申报取值
                case FahValueSet:
                    MulbasedataElement mulFahValueSetElement = new MulbasedataElement("valueset_" + fieldNumber,
                            fieldName,  "fah_flex_valueset", ENTRYENTITY, mulBasedataProp);
                    mulFahValueSetElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(mulFahValueSetElement);
                    fieldNumber = "valueset_" + fieldNumber;
                    // The value-set type id is kept per column for filtering the value-set picker.
                    fahValueSetMap.put(fieldNumber, reftypeid);
                    controlList.add(fieldNumber);
                    break;
                // 科目表 字段处理
                case Kingdee_AccountTable:
                    MulbasedataElement mulAccountTableElement = new MulbasedataElement("accounttable_" + fieldNumber,
                            fieldName, "bd_accountview", ENTRYENTITY, mulBasedataProp);
                    mulAccountTableElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(mulAccountTableElement);
                    fieldNumber = "accounttable_" + fieldNumber;
                    // The account table id is kept per column for filtering the account picker.
                    accountMap.put(fieldNumber, reftypeid);
                    break;
                //科目核算维度辅助属性 字段处理
                case Kingdee_AcctAssistDim:
                    DynamicObject temp = BusinessDataServiceHelper.loadSingle("bd_asstacttype",
                            "valuetype,valuesource,assistanttype",
                            new QFilter[]{new QFilter("id", "=", reftypeid)});
                    // The referenced accounting dimension type decides the control. Value type "1"
                    // builds a base-data picker over valuesource, and value type "2" builds an
                    // assistant-data picker whose category is assistanttype.
                    if (temp != null && "1".equals(temp.getString("valuetype"))) {
                        String basedataTypeId = temp.getString("valuesource_id");
                        // 取值类型为基础资料
                        MulbasedataElement mulAcctAssistDimElement = new MulbasedataElement(
                                "acctassistdim_" + fieldNumber, fieldName, basedataTypeId, ENTRYENTITY, mulBasedataProp);
                        mulAcctAssistDimElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulAcctAssistDimElement);
                        fieldNumber = "acctassistdim_" + fieldNumber;
                        // Stored with the base-data entries, so this column's picker behaves like
                        // a plain base-data field.
                        basedataForF7Map.put(fieldNumber, basedataTypeId);
                    } else if (temp != null && "2".equals(temp.getString("valuetype"))) {
                        //辅助资料的时候特殊处理
                        MulbasedataElement mulAcctAssistDimElement = new MulbasedataElement(
                                "acctassistdim_" + fieldNumber,
                                fieldName, "bos_assistantdata_detail", ENTRYENTITY, mulBasedataProp);
                        mulAcctAssistDimElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulAcctAssistDimElement);
                        fieldNumber = "acctassistdim_" + fieldNumber;
                        // Stored with the assistant entries, so this column's picker is filtered
                        // by the dimension's assistant category.
                        assistMap.put(fieldNumber, temp.getLong("assistanttype_id"));
                    }
                    break;
                // 现金流量项目字段类型处理
                case Kingdee_CashFlow:
                    MulbasedataElement mulCashFlowElement = new MulbasedataElement("cashflow_" + fieldNumber,
                            fieldName, "gl_cashflowitem", ENTRYENTITY, mulBasedataProp);
                    mulCashFlowElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(mulCashFlowElement);
                    fieldNumber = "cashflow_" + fieldNumber;
                    break;
                //字段类型属性: 单据下拉列表
                case Kingdee_BillDropDownList:
                    String refFieldNum = field.getString("reffieldnum");
                    // The dropdown takes its options from the field reffieldnum of refEntity, and
                    // the selected values come back later as a comma-separated string.
                    MulComboElement mulComboElement = new MulComboElement("billdropdownlist_" + fieldNumber, fieldName, ENTRYENTITY, refEntity, refFieldNum, false);
                    mulComboElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(mulComboElement);
                    fieldNumber = "billdropdownlist_" + fieldNumber;
                    break;
                // Types not listed add no element, and fieldNumber stays the bare lower-case
                // attnum.
                default:
                    break;
            }
            //记录搜索条件字段
            controlList.add(fieldNumber);
            //填充静动态控件类型对应的字段映射表
            fieldNumberMap.computeIfAbsent(field.getInt("fieldusagetype"), v -> new LinkedList<>())
                    .add(new Object[]{fieldNumber, type});
            //记录字段对应的弹性域编码
            flexFieldNumMap[field.getInt("fieldusagetype")].put(fieldNumber, flexfieldnum);
        }
        // 附加开始时间和结束时间
        entryElementList.add(new DateElement("effectdate", ResManager.loadKDString("开始日期", "FahMapEntrySearch_5",
                "fi-ai-formplugin", new Object[0]), ENTRYENTITY));
        // Both date columns are appended last. getFilterGroupCollection reads them directly by
        // name, not through controlList.
        entryElementList.add(new DateElement("expiredate", ResManager.loadKDString("结束日期", "FahMapEntrySearch_6",
                "fi-ai-formplugin", new Object[0]), ENTRYENTITY));
        // 将各映射集合缓存到页面中
        this.getPageCache().put("assistMap", SerializationUtils.serializeToBase64(assistMap));
        // These maps go into the page cache, which registerListener and beforeF7Select pass to
        // FahValMapFilterUtil.
        this.getPageCache().put("accountMap", SerializationUtils.serializeToBase64(accountMap));
        this.getPageCache().put("fahValueSetMap", SerializationUtils.serializeToBase64(fahValueSetMap));
        this.getPageCache().put("basedataForF7Map", SerializationUtils.serializeToBase64(basedataForF7Map));
        // controlList and flexFieldNumMap are stored as JSON, unlike the other maps, and
        // getFilterGroupCollection reads them back with fromJsonString.
        this.getPageCache().put("controlList", SerializationUtils.toJsonString(controlList));
        this.getPageCache().put("flexFieldNumMap", SerializationUtils.toJsonString(flexFieldNumMap));
        this.getPageCache().put("fieldNumberMap", SerializationUtils.serializeToBase64(fieldNumberMap));
        this.getPageCache().put("stringControlList", SerializationUtils.serializeToBase64(stringControlList));
        return entryElementList;
    }

    /**
     * 将配置核算维度那页 查询出的核算维度 通过ElementList 创建为EntryElement
     */
    private EntryElement cacheEntryElement(LinkedList<Element> elementList) {
        // The EntryElement wraps the element list under the grid key so that its items can be
        // registered, built and looked up as a unit.
        EntryElement entryElement = new EntryElement(ENTRYENTITY);
        entryElement.setItems(elementList);

        // Writing the cache replaces any earlier EntryElement, so getEntityType, afterBindData and
        // onGetControl all see the list stored here.
        this.getPageCache().put("entryentity_element", SerializationUtils.serializeToBase64(entryElement));

        return entryElement;
    }

    /**
     * 将Element对象 变为表格实体字段
     */
    public void entryBuild() {
        // Builds the grid columns from the cached elements. getEntityType must have registered the
        // matching properties first, which is why this runs from afterBindData.
        this.getEntryElement().build(this.getView());
    }

    /**
     * 从缓存中获取EntryElement对象，缓存为空时创建空的EntryElement
     */
    private EntryElement getEntryElement() {
        // Each call deserializes a new object, so changes to the returned EntryElement are not
        // kept unless it is cached again.
        String elements = this.getPageCache().get("entryentity_element");
        if (elements == null) {
            LinkedList<Element> elementList = new LinkedList<>();
            // With no cache yet, an empty EntryElement is cached and returned, so callers get an
            // empty grid instead of null.
            return this.cacheEntryElement(elementList);
        }

        return SerializationUtils.deSerializeFromBase64(elements);
    }

    /**
     * 注册修改控件的监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // FahValMapFilterUtil gets the page cache and this plugin, so it can use the maps cached
        // by getElementList when the dynamic pickers open.
        super.registerListener(e);
        // 注册过滤项目的监听事件
        FahValMapFilterUtil.registerListener(this.getView(), this.getPageCache(), this);
        MulBasedataEdit mulBasedataEdit = this.getControl("eorg");
        // The organization picker gets this plugin as its listener, so beforeF7Select can limit it
        // to the permitted organizations.
        mulBasedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
        MulBasedataEdit orgBaseEdit = (MulBasedataEdit)this.getView().getControl("eorg");
        orgBaseEdit.setOrgFuncId("10");
    }

    /**
     * 基础资料控件添加过滤控件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取组织
        Object eorgId = this.getView().getFormShowParameter().getCustomParam("eorg_id");
        // The organization picker is limited to the ids deserialized from the base64 permorg
        // parameter. Every other picker is filtered by FahValMapFilterUtil, unless the root node
        // is selected, in which case no organization filter is added.
        if("eorg".equals(evt.getProperty().getName())){
            ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("id", "in", SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("permorg")));
            qFilters.add(qFilter);
        }else if(!"root".equals(eorgId)){
            // The organization id comes from the eorg_id parameter, and the last argument is true
            // here, because this branch runs only when a specific node, not root, is selected.
            FahValMapFilterUtil.beforeF7Select(evt, Long.parseLong(String.valueOf(eorgId)), this.getPageCache(),!isSelectAllNode());
        }
    }

    /**
     * 返回搜索条件并关闭页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful ok operation returns the conditions and closes the dialog; other
        // operations and failed ok runs leave the page open.
        if ("ok".equals(((FormOperate) args.getSource()).getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getFilterGroupCollection(this.getModel().getEntryEntity(ENTRYENTITY)));
            this.getView().close();
        }
    }

    /**
     * 搜索条件提取
     */
    private String getFilterGroupCollection(DynamicObjectCollection entryentity) {
        // Result shape is one inner list per grid row, each holding that row's conditions,
        // serialized to base64 at the end.
        List<List<SimpleQFilterInfo1>> filterGroupCollection = new LinkedList();
        List<String> controlList = SerializationUtils.fromJsonString(this.getPageCache().get("controlList"), List.class);
        HashMap<String, String>[] flexFieldNumMap = SerializationUtils.fromJsonString(this.getPageCache().get("flexFieldNumMap"), HashMap[].class);
        // Each column gets a usage type code. The output map is checked first, so a column found
        // in both maps is typed as OUTPUT.
        Map<String, Integer> columnTypeMap = new HashMap<>(controlList.size());
        for (String controlColumn : controlList) {
            HashMap<String, String> outputMap = flexFieldNumMap[MappingValueType.OUTPUT.getCode()];
            HashMap<String, String> inputMap = flexFieldNumMap[MappingValueType.INPUT.getCode()];
            if (outputMap.containsKey(controlColumn)) {
                columnTypeMap.put(controlColumn, MappingValueType.OUTPUT.getCode());
            } else if (inputMap.containsKey(controlColumn)) {
                columnTypeMap.put(controlColumn, MappingValueType.INPUT.getCode());
            }
        }
        // The group is added before it is filled, so a row with no values still gives an empty
        // inner list.
        for (DynamicObject row : entryentity) {
            List<SimpleQFilterInfo1> currGroup = new LinkedList();
            filterGroupCollection.add(currGroup);
            for (String controlNumber : controlList) {
                // Both the flex code and the usage type used below come from the column's entry in
                // columnTypeMap.
                String flexFieldNum = flexFieldNumMap[columnTypeMap.get(controlNumber)].get(controlNumber);
                Object value = row.get(controlNumber);
                //下拉列表
                if (controlNumber.startsWith("billdropdownlist_")) {
                    // A stored value such as "a,,b" splits into ["a","","b"], the blanks are
                    // dropped and "a,b" is kept. If every piece is blank, the column is skipped.
                    if (!StringUtils.isEmpty(value)) {
                        SimpleQFilterInfo1 filterInfo = new SimpleQFilterInfo1(flexFieldNum, controlNumber, columnTypeMap.get(controlNumber), SimpleQFilterInfo1.mapColumnType_Downlist, SimpleQFilter.in);
                        String[] split = value.toString().split(",");
                        if (split != null && split.length != 0) {
                            List<String> collect = Arrays.stream(split).filter(e -> !StringUtils.isEmpty(e)).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(collect)) continue;
                            filterInfo.setValue(String.join(",", collect));
                            currGroup.add(filterInfo);
                        }
                    }
                    // Dropdown columns end here, so the type branches below never see them.
                    continue;
                }
                //申报取数 || 科目表 || 现金流量
                if (controlNumber.startsWith("valueset_") || controlNumber.startsWith("accounttable_") || controlNumber.startsWith("cashflow_")) {
                    // A multi-select value is a collection of rows whose fbasedataid holds the
                    // picked object. An empty collection adds no condition.
                    if (value instanceof DynamicObjectCollection) {
                        if(((DynamicObjectCollection)value).size()>0){
                            List<String> numberList = ((DynamicObjectCollection)value).stream().map(e->e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                            List<String> idList = ((DynamicObjectCollection)value).stream().map(e->e.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                            String numJoinStr = String.join(",", numberList);
                            String idJoinStr = String.join(",", idList);
                            SimpleQFilterInfo1 filterInfo = new SimpleQFilterInfo1(flexFieldNum, controlNumber, columnTypeMap.get(controlNumber), SimpleQFilterInfo1.mapColumnType_Number, SimpleQFilter.in);
                            filterInfo.setNumbers(numJoinStr);
                            filterInfo.setIds(idJoinStr);
                            currGroup.add(filterInfo);
                        }
                    } else if (value instanceof DynamicObject) {
                        String number =  ((DynamicObject) value).getString("number");
                        String id =  ((DynamicObject) value).getString("id");
                        SimpleQFilterInfo1 filterInfo = new SimpleQFilterInfo1(flexFieldNum, controlNumber, columnTypeMap.get(controlNumber), SimpleQFilterInfo1.mapColumnType_Number, SimpleQFilter.in);
                        filterInfo.setNumbers(number);
                        filterInfo.setIds(id);
                        currGroup.add(filterInfo);
                    }
                } else if (controlNumber.startsWith("basedata_") || controlNumber.startsWith("assistant_") || controlNumber.startsWith("acctassistdim_")) {
                    if (value instanceof DynamicObjectCollection) {
                        if(((DynamicObjectCollection)value).size()>0){
                            List<String> idList = ((DynamicObjectCollection)value).stream().map(e->e.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                            String idJoinStr = String.join(",", idList);
                            SimpleQFilterInfo1 filterInfo = new SimpleQFilterInfo1(flexFieldNum, controlNumber, columnTypeMap.get(controlNumber), SimpleQFilterInfo1.mapColumnType_Id, SimpleQFilter.in);
                            filterInfo.setIds(idJoinStr);
                            currGroup.add(filterInfo);
                        }
                    } else if (value instanceof DynamicObject) {
                        String id =  ((DynamicObject) value).getString("id");
                        SimpleQFilterInfo1 filterInfo = new SimpleQFilterInfo1(flexFieldNum, controlNumber, columnTypeMap.get(controlNumber), SimpleQFilterInfo1.mapColumnType_Id, SimpleQFilter.in);
                        filterInfo.setIds(id);
                        currGroup.add(filterInfo);
                    }
                }else if (value instanceof String) {
                    if (!StringUtils.isEmpty(value)) {
                        SimpleQFilterInfo1 filterInfo = new SimpleQFilterInfo1(flexFieldNum, controlNumber, columnTypeMap.get(controlNumber), SimpleQFilterInfo1.mapColumnType_String, this.checkIfLikeCP((String) value));
                        filterInfo.setValue((String) value);
                        currGroup.add(filterInfo);
                    }
                }
            }
            //流水号
            String serialnumber = row.getString("serialnumber");
            if(!StringUtils.isEmpty(serialnumber)){
                // The serial number always filters the fserialnumber column, with usage type INPUT
                // and the in operator, so a comma list such as "S1,S2" is passed through
                // unchanged.
                SimpleQFilterInfo1 filterInfoSN =  new SimpleQFilterInfo1("fserialnumber", "serialnumber", MappingValueType.INPUT.getCode(), SimpleQFilterInfo1.mapColumnType_String, SimpleQFilter.in);
                filterInfoSN.setValue(serialnumber);
                currGroup.add(filterInfoSN);
            }
            //适用组织
            DynamicObjectCollection orgs = row.getDynamicObjectCollection("eorg");
            // The organization picks become an id list on the fownorgid column. A null or empty
            // selection adds no condition.
            if(null != orgs){
                if(orgs.size()>0){
                    List<String> idList = (orgs).stream().map(e->e.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                    String idJoinStr = String.join(",", idList);
                    SimpleQFilterInfo1 filterInfoOrg =  new SimpleQFilterInfo1("fownorgid", "eorg", MappingValueType.INPUT.getCode(), SimpleQFilterInfo1.mapColumnType_Id, SimpleQFilter.in);
                    filterInfoOrg.setIds(idJoinStr);
                    currGroup.add(filterInfoOrg);
                }
            }

            //日期
            Date effectdate = row.getDate("effectdate");
            Date expiredate = row.getDate("expiredate");
            // With neither date set, the row is finished; the date conditions are independent, so
            // either one can be added alone.
            if(effectdate == null && expiredate == null){
                continue;
            }else {
                if(effectdate != null){
                    // The search start is compared with the record's fexpiredate, and the search
                    // end with its feffectdate. A record therefore matches when its validity
                    // period overlaps the search range, even if it started before the search
                    // start.
                    SimpleQFilterInfo1 filterInfoStart = new SimpleQFilterInfo1("fexpiredate", "effectdate", MappingValueType.INPUT.getCode(), SimpleQFilterInfo1.mapColumnType_Date, SimpleQFilter.large_equals);
                    filterInfoStart.setDate(effectdate);
                    currGroup.add(filterInfoStart);
                }
                if(expiredate != null){
                    SimpleQFilterInfo1 filterInfoEnd = new SimpleQFilterInfo1("feffectdate", "expiredate", MappingValueType.INPUT.getCode(), SimpleQFilterInfo1.mapColumnType_Date, SimpleQFilter.less_equals);
                    filterInfoEnd.setDate(expiredate);
                    currGroup.add(filterInfoEnd);
                }
            }
        }

        // The base64 list of groups is what afterDoOperation hands back to the parent view.
        return SerializationUtils.serializeToBase64(filterGroupCollection);
    }

    /**
     * A leading or trailing % selects like, so "%abc" or "abc%" is a fuzzy match and "abc" uses
     * in. A % only in the middle, as in "a%c", still gives in.
     */
    private String checkIfLikeCP(String value) {
        return value.startsWith("%") || value.endsWith("%") ? SimpleQFilter.like : SimpleQFilter.in;
    }

    /**
     * 填充组织
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The organization is prefilled only when a specific node is passed. With root or an empty
        // eorg_id the new row's organization stays empty.
        super.afterAddRow(e);
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("eorg_id");
        if(!StringUtils.isEmpty(orgId)&&!"root".equals(orgId)){
            // Only the first added row is filled, at the row index that the event reports.
            this.getModel().setValue("eorg", new Long[]{Long.parseLong(orgId)}, e.getRowDataEntities()[0].getRowIndex());

        }
    }

    /**
     * 1.填充组织 2.反填充上次的搜索控件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once for the new data, when the grid already has its first row, which gets index 0
        // below.
        super.afterCreateNewData(e);
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("eorg_id");
        if(!StringUtils.isEmpty(orgId)&&!"root".equals(orgId)){
            this.getModel().setValue("eorg", new Long[]{Long.parseLong(orgId)}, 0);
        }
        String searchInfo = (String) this.getView().getFormShowParameter().getCustomParam("searchCache");
        if(!StringUtils.isEmpty(searchInfo)){
            // The searchCache parameter is read as a list of groups of SimpleQFilterInfo1, the
            // same shape getFilterGroupCollection returns, so each group refills one row.
            List<List<SimpleQFilterInfo1>> qfilters = (List)SerializationUtils.deSerializeFromBase64(searchInfo);
            //控件值填充
            int i = 0;
            // i is the row index. Group 0 uses the existing first row, and each later group first
            // appends a new row, so group n goes into row n.
            for(List<SimpleQFilterInfo1> qfilter : qfilters){
                if (i!= 0){
                    this.getModel().batchCreateNewEntryRow("entryentity", 1);
                }
                for(SimpleQFilterInfo1 simpleQFilterInfolf : qfilter){
                    if(SimpleQFilterInfo1.mapColumnType_String.equals(simpleQFilterInfolf.getMapColumnType())){
                        this.getModel().setValue(simpleQFilterInfolf.getControlNumber(), simpleQFilterInfolf.getValue(), i);
                    }else if(SimpleQFilterInfo1.mapColumnType_Id.equals(simpleQFilterInfolf.getMapColumnType())) {
                        // Ids come back as a comma string, for example "11,12" becomes Long[]{11,
                        // 12}, the value form a multi-select base-data field accepts.
                        String[] values = simpleQFilterInfolf.getIds().split(",");
                        Long[] Id = new Long[values.length];
                        for(int j= 0; j< values.length;j++){
                            Id[j] = Long.parseLong(values[j]);
                        }
                        this.getModel().setValue(simpleQFilterInfolf.getControlNumber(), Id, i);
                    }else if(SimpleQFilterInfo1.mapColumnType_Downlist.equals(simpleQFilterInfolf.getMapColumnType())){
                        this.getModel().setValue(simpleQFilterInfolf.getControlNumber(), simpleQFilterInfolf.getValue(), i);
                    }else if(SimpleQFilterInfo1.mapColumnType_Date.equals(simpleQFilterInfolf.getMapColumnType())){
                        // Date conditions are restored to the column named by their control number
                        // (effectdate or expiredate), not to the database column they filter.
                        this.getModel().setValue(simpleQFilterInfolf.getControlNumber(), simpleQFilterInfolf.getDate(), i);
                    }
                }
                i++;
            }
        }
    }

    /**
     * The eorg_id value "root" marks that the top node was chosen. It makes the organization
     * column editable and turns off the organization filter in beforeF7Select.
     */
    private boolean isSelectAllNode() {
        String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("eorg_id");
        return "root".equals(nodeId);
    }
}
