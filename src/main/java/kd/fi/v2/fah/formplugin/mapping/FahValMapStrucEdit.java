/*
 * Backs the edit form of a value-mapping structure that owns two grids of attribute rows: source
 * rows in entryentity and target rows in entryentity1. On bind it offers the field keys of another
 * form as data-position choices and, for a saved structure, loads its stored rows into the grids.
 * While the user edits, page-cached maps keep attribute codes unique across both grids and data
 * positions unique within each grid. Once a fah_valmap_typenew record references the structure,
 * key cells of persisted rows are disabled and the row-delete operations refuse to remove those
 * rows. The save operation checks the grids and drops blank rows; after it succeeds, header and
 * rows are written in a new transaction and mapping-structure cache entries are evicted.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.cache.cacheservice.MappingStructureCacheService;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * State between requests lives in the page cache, not in fields: attNumberMap maps an attribute
 * code to input_N or output_N, flexFieldNumMap holds two maps of data position to 1-based row
 * (index 0 source, index 1 target), and inputSeqList/outputSeqList hold row indexes already
 * persisted. Every handler reads a deserialized copy, so a change only lasts if the handler writes
 * the copy back.
 */
public class FahValMapStrucEdit extends AbstractFormPlugin {

    /**
     * The prefixes tag attNumberMap values with the grid that owns a code; the text after the
     * prefix is the 1-based row shown in duplicate warnings, so input_3 means source row 3.
     */
    private static final String INPUT_PREFIX = "input_";
    private static final String OUTPUT_PREFIX = "output_";

    /**
     * 是否被引用
     */
    private boolean isQuote(){
        // An unsaved structure has no id that could be referenced, so the query is skipped.
        if(!isEdit()){
            return false;
        }
        // Referenced means at least one fah_valmap_typenew record points at this structure through
        // its struc field; the result drives cell disabling and delete protection.
        return QueryServiceHelper.exists("fah_valmap_typenew", new QFilter[]{new QFilter("struc", "=", this.getModel().getValue("id"))});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both data-position combos receive the same item list built below.
        ComboEdit comboInputEdit = (ComboEdit)this.getControl("flexfieldnum");
        ComboEdit comboOutputEdit = (ComboEdit)this.getControl("flexfieldnum1");
        List<ComboItem> items = new LinkedList<>();
        // Choices come from the runtime form metadata of fah_flex_mapval: each FieldAp directly
        // inside the flex panels flexpanelap and flexpanelap1 becomes a combo item labelled by its
        // name with its key as value. These keys are what propertyChanged later tests for the
        // fidattr and ftxtattr prefixes.
        String id = MetadataDao.getIdByNumber("fah_flex_mapval", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> ControlAps = formMeta.getItems();
        for (ControlAp<?> controlAp : ControlAps) {
            if (controlAp instanceof FlexPanelAp &&"flexpanelap".equals(controlAp.getKey())) {
                for (ControlAp<?> controlTextAp :((FlexPanelAp) controlAp).getItems()){
                    if(controlTextAp instanceof FieldAp){
                        items.add(new ComboItem( controlTextAp.getName(), controlTextAp.getKey()));
                    }
                }
            }else if(controlAp instanceof FlexPanelAp &&"flexpanelap1".equals(controlAp.getKey())){
                for (ControlAp<?> controlIdAp :((FlexPanelAp) controlAp).getItems()){
                    if(controlIdAp instanceof FieldAp){
                        items.add(new ComboItem( controlIdAp.getName(), controlIdAp.getKey()));
                    }
                }
            }
        }
        comboInputEdit.setComboItems(items);
        comboOutputEdit.setComboItems(items);
        // Rows are loaded only for a structure that already has an id; a new one starts with empty
        // grids and no cached maps.
        if(isEdit()){
            // Rows are sorted by FieldUsageType and then dseq; save writes dseq as the row index
            // within its grid, so each grid comes back in the order it was saved.
            DynamicObjectCollection flexStrucs = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
                    "id,ownernum,fieldusagetype,attnum,attname,attdatatype,flexfieldnum,refentity,reftypeid,reffieldnum,description,dseq",
                    new QFilter[]{ new QFilter("parentid","=",this.getModel().getValue("id")) },"FieldUsageType,dseq");
            // i and j count rows written to the source and target grids; each loaded record goes
            // to exactly one of them.
            int i = 0;
            int j = 0;
            boolean isQuote = isQuote();
            List<Integer> inputSeqList = new LinkedList<>();
            List<Integer> outputSeqList = new LinkedList<>();
            // The uniqueness maps and persisted-row lists are rebuilt from scratch here so the
            // cache matches what the grids show after loading.
            HashMap<String,String> attNumberMap = new HashMap<>();
            HashMap<String,Integer> inputPositionMap = new HashMap<>();
            HashMap<String,Integer> outputPositionMap = new HashMap<>();
            for (DynamicObject flexStruc : flexStrucs) {
                String attDataType = flexStruc.getString("attdatatype");
                String refEntity = flexStruc.getString("refentity");
                Long refTypeId = flexStruc.getLong("reftypeid");
                String refFieldNum = flexStruc.getString("reffieldnum");
                String refEntityName;
                // Works out the reference text per data type: the metadata display name for base
                // data and cash flow; the group, account table, assist-type or value-set name
                // loaded by reftypeid; entity and field display names joined by a dot for bill
                // drop-downs; empty text for anything else.
                switch (DataValueTypeEnum.getEnum(attDataType)) {
                    case BaseProp:
                    case Kingdee_CashFlow:
                        MainEntityType basedataEntityType = MetadataServiceHelper.getDataEntityType(refEntity);
                        refEntityName = basedataEntityType.getDisplayName().toString();
                        break;
                    case AssistProp:
                        // For assist data a reftypeid of 0 means no group was chosen, which gives
                        // empty text instead of a lookup.
                        if (0L == refTypeId) {
                            refEntityName = "";
                        } else {
                            DynamicObject assGrp = BusinessDataServiceHelper.loadSingle(refTypeId, "bos_assistantdatagroup", "id,name");
                            refEntityName = assGrp.getString("name");
                        }
                        break;
                    case Kingdee_AccountTable:
                        DynamicObject accountTable = BusinessDataServiceHelper.loadSingle(refTypeId, "bd_accounttable", "id,name");
                        refEntityName = accountTable.getString("name");
                        break;
                    case Kingdee_AcctAssistDim:
                        DynamicObject acctAssistDim = BusinessDataServiceHelper.loadSingle(refTypeId, "bd_asstacttype", "id,name");
                        refEntityName = acctAssistDim.getString("name");
                        break;
                    case FahValueSet:
                        DynamicObject fahValueSet = BusinessDataServiceHelper.loadSingle(refTypeId, "fah_valueset_type", "id,name");
                        refEntityName = fahValueSet.getString("name");
                        break;
                    case Kingdee_BillDropDownList:
                        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(refEntity);
                        // The field display name comes from the property named by reffieldnum on
                        // the referenced entity, giving text such as entity name, a dot, then
                        // field name.
                        String fieldName = entityType.getProperty(refFieldNum).getDisplayName().toString();
                        refEntityName = entityType.getDisplayName().toString()+"."+fieldName;
                        break;
                    default:
                        refEntityName = "";
                        break;
                }
                // fieldusagetype 1 sends the record to the source grid; any other value sends it
                // to the target grid.
                if(flexStruc.getInt("fieldusagetype") ==1) {
                    if(isQuote){
                        // On a referenced structure the code, data type, reference and data
                        // position cells of this row are disabled.
                        this.getView().setEnable(false,i,"attnum");
                        this.getView().setEnable(false,i, "attdatatype");
                        this.getView().setEnable(false,i, "refentityname");
                        this.getView().setEnable(false,i ,"flexfieldnum");
                    }
                    // One new row is appended per record, so row i is the row just created. The
                    // stored id goes into inputentryid so that save reuses it instead of drawing a
                    // new sequence value.
                    this.getModel().batchCreateNewEntryRow("entryentity",1);
                    String attnum = flexStruc.getString("attnum");
                    this.getModel().setValue("inputentryid",flexStruc.getLong("id"),i);
                    this.getModel().setValue("ownernum",flexStruc.getString("ownernum"),i);
                    this.getModel().setValue("attnum",attnum,i);
                    this.getModel().setValue("attname",flexStruc.getString("attname"),i);
                    this.getModel().setValue("attdescription",flexStruc.getString("description"),i);
                    this.getModel().setValue("attdatatype",attDataType,i);
                    this.getModel().setValue("refentity",refEntity,i);
                    this.getModel().setValue("reftypeid",refTypeId,i);
                    this.getModel().setValue("refentityname",refEntityName,i);
                    this.getModel().setValue("reffieldnum",flexStruc.getString("reffieldnum"),i);
                    String flexFieldNum = flexStruc.getString("flexfieldnum");
                    this.getModel().setValue("flexfieldnum",flexFieldNum,i);
                    this.getModel().setValue("fieldusagetype",flexStruc.getInt("fieldusagetype"),i);

                    // Row i is recorded as persisted; on a referenced structure the deleteentry
                    // handler refuses to delete indexes in this list.
                    inputSeqList.add(i);
                    // For example, the third source row (i = 2) with code amt maps amt to input_3
                    // and its data position to 3.
                    attNumberMap.put(attnum,INPUT_PREFIX + (i + 1));
                    inputPositionMap.put(flexFieldNum,i + 1);
                    i++;
                }else{
                    if(isQuote){
                        this.getView().setEnable(false,j,"attnum1");
                        this.getView().setEnable(false,j,"attdatatype1");
                        this.getView().setEnable(false,j,"refentityname1");
                        this.getView().setEnable(false,j,"flexfieldnum1");
                    }
                    // Same as the source branch, writing the suffixed target columns and
                    // outputentryid at row j.
                    this.getModel().batchCreateNewEntryRow("entryentity1",1);
                    String attnum = flexStruc.getString("attnum");
                    this.getModel().setValue("outputentryid",flexStruc.getLong("id"),j);
                    this.getModel().setValue("attnum1",attnum,j);
                    this.getModel().setValue("attname1",flexStruc.getString("attname"),j);
                    this.getModel().setValue("attdescription1",flexStruc.getString("description"),j);
                    this.getModel().setValue("attdatatype1",attDataType,j);
                    this.getModel().setValue("refentity1",refEntity,j);
                    this.getModel().setValue("reftypeid1",refTypeId,j);
                    this.getModel().setValue("refentityname1",refEntityName,j);
                    this.getModel().setValue("reffieldnum1",flexStruc.getString("reffieldnum"),j);
                    String flexFieldNum = flexStruc.getString("flexfieldnum");
                    this.getModel().setValue("flexfieldnum1",flexFieldNum,j);
                    this.getModel().setValue("ownernum1",flexStruc.getString("ownernum"),j);
                    this.getModel().setValue("fieldusagetype1",flexStruc.getInt("fieldusagetype"),j);
                    outputSeqList.add(j);
                    attNumberMap.put(attnum, OUTPUT_PREFIX + (j + 1));
                    outputPositionMap.put(flexFieldNum,j + 1);
                    j++;
                }
            }
            // Filling the grids through setValue marks the model as changed; clearing the flag
            // keeps a freshly opened structure from counting as edited.
            this.getModel().setDataChanged(false);
            this.getPageCache().put("inputSeqList", SerializationUtils.serializeToBase64(inputSeqList));
            this.getPageCache().put("outputSeqList", SerializationUtils.serializeToBase64(outputSeqList));
            // Index 0 holds source positions and index 1 target positions; propertyChanged,
            // beforeDoOperation and beforeDeleteRow all depend on this order.
            cacheFlexFieldNumMap(new HashMap[]{inputPositionMap,outputPositionMap});
            cacheAttNumberMap(attNumberMap);
        }
    }

    /**
     * Overwrites the cached copy; needed after every change because readers work on a deserialized
     * copy, not a shared instance.
     */
    private void cacheAttNumberMap(HashMap<String,String> attNumberMap){
        getPageCache().put("attNumberMap", SerializationUtils.serializeToBase64(attNumberMap));
    }

    private HashMap<String,String> getAttNumberMap(){
        HashMap<String,String> attNumberMap;
        // A missing or empty cache entry yields a new empty map, which is cached at once so later
        // reads find it.
        if (!StringUtils.isEmpty(getPageCache().get("attNumberMap"))) {
            attNumberMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("attNumberMap"));
        } else {
            cacheAttNumberMap(attNumberMap = new HashMap<>(10));
        }
        return attNumberMap;
    }

    private void cacheFlexFieldNumMap(HashMap<String,Integer>[] flexFieldNumMap){
        getPageCache().put("flexFieldNumMap", SerializationUtils.serializeToBase64(flexFieldNumMap));
    }

    private HashMap<String,Integer>[] getFlexFieldNumMap(){
        HashMap<String,Integer>[] flexFieldNumMap;
        // Same lazy fallback as getAttNumberMap, producing two empty maps in source, target order.
        if (!StringUtils.isEmpty(getPageCache().get("flexFieldNumMap"))) {
            flexFieldNumMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("flexFieldNumMap"));
        } else {
            cacheFlexFieldNumMap(flexFieldNumMap = new HashMap[]{new HashMap<>(),new HashMap<>()});
        }
        return flexFieldNumMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is examined, so each event is checked for a single row.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Both maps are read up front and written back at the end of the non-returning branch, so
        // changes made to either map below are kept together.
        HashMap<String, String> attNumberMap = getAttNumberMap();
        HashMap<String, Integer>[] flexFieldNumMap = getFlexFieldNumMap();
        // A null new value, or one identical to the old value, returns at once and leaves both
        // caches as they were.
        if(newValue == null || newValue == oldValue){
            return ;
        }else{
            int index = e.getChangeSet()[0].getRowIndex( );
            if("attnum".equals(propertyName)){
                // Codes are compared in lower case: the typed value is rewritten lower-cased in
                // the cell and used as the map key, so Amt and amt collide.
                String attnum = newValue.toString().toLowerCase();
                getModel().setValue(propertyName, attnum,index);
                // A code already in the map, from either grid, is rejected: the tip names the grid
                // and 1-based row that owns it, the cell is cleared, and this row's previous code
                // is released.
                if(attNumberMap.get(attnum) !=null ){
                    String seq = attNumberMap.get(attnum);
                    if(seq.startsWith(INPUT_PREFIX)){
                        getView().showTipNotification(String.format(ResManager.loadKDString("输入的编码和映射源第%1$s行编码重复，请重新输入。", "FahValMapStrucEdit_0","fi-ai-formplugin"),seq.substring(INPUT_PREFIX.length())));
                    }else {
                        getView().showTipNotification(String.format(ResManager.loadKDString("输入的编码和映射目标第%1$s行编码重复，请重新输入。", "FahValMapStrucEdit_1", "fi-ai-formplugin"),seq.substring(OUTPUT_PREFIX.length())));
                    }
                    getModel().setValue(propertyName, null,index);
                    if(!StringUtils.isEmpty(oldValue)){
                        attNumberMap.remove(oldValue.toString().toLowerCase());
                    }
                }else{
                    if(!StringUtils.isEmpty(oldValue)){
                        attNumberMap.remove(oldValue.toString().toLowerCase());
                    }
                    // Otherwise the row's previous code is released and the new one is registered
                    // for this row; index is 0-based, so the pre-increment gives the 1-based row,
                    // e.g. index 0 becomes input_1.
                    attNumberMap.put(attnum, INPUT_PREFIX + (++index));
                }
            }else if("attnum1".equals(propertyName)){
                String attnum = newValue.toString().toLowerCase();
                getModel().setValue(propertyName, attnum,index);
                // Same rules as the source branch; because the map is shared, a target code also
                // collides with source codes, and new codes are registered as output_N.
                if(attNumberMap.get(attnum) !=null ){
                    String seq = attNumberMap.get(attnum);
                    if(seq.startsWith(INPUT_PREFIX)){
                        getView().showTipNotification(String.format(ResManager.loadKDString("输入的编码和映射源第%1$s行编码重复，请重新输入。", "FahValMapStrucEdit_0", "fi-ai-formplugin"),seq.substring(INPUT_PREFIX.length())));
                    }else {
                        getView().showTipNotification(String.format(ResManager.loadKDString("输入的编码和映射目标第%1$s行编码重复，请重新输入。", "FahValMapStrucEdit_1","fi-ai-formplugin"),seq.substring(OUTPUT_PREFIX.length())));
                    }

                    if(!StringUtils.isEmpty(oldValue)){
                        attNumberMap.remove(oldValue.toString().toLowerCase());
                    }
                    getModel().setValue(propertyName, null,index);
                }else{
                    if(!StringUtils.isEmpty(oldValue)){
                        attNumberMap.remove(oldValue.toString().toLowerCase());
                    }
                    attNumberMap.put(attnum, OUTPUT_PREFIX + (++index));
                }
            }else if("flexfieldnum".equals(propertyName)){
                // Data-position checks run in order: the kind of field against the row's data type
                // first, then uniqueness within the source grid.
                String attdatatype = (String)getModel().getValue("attdatatype", index);
                String flexfieldnum = (String)getModel().getValue("flexfieldnum", index);
                HashMap<String, Integer> inputPositionMap = flexFieldNumMap[0];
                // A data type whose flex value column sequence number is 1 may not take a key
                // starting with fidattr, and one with 0 may not take a key starting with ftxtattr;
                // such a choice is cleared without touching the map.
                if(DataValueTypeEnum.getEnum(attdatatype).getFlexValueColumnSeqNo() == 1 && flexfieldnum.startsWith("fidattr") ){
                    getView().showTipNotification(ResManager.loadKDString("文本、外部数据值集、下拉列表、现金流量、科目表数据类型的数据位置只允许填写文本字段,请重新输入。", "FahValMapStrucEdit_2","fi-ai-formplugin"));
                    getModel().setValue(propertyName, null,index);
                }else if(DataValueTypeEnum.getEnum(attdatatype).getFlexValueColumnSeqNo() == 0 && flexfieldnum.startsWith("ftxtattr") ){
                    getView().showTipNotification(ResManager.loadKDString("基础资料、辅助资料、核算维度的数据位置只允许填写ID字段,请重新输入。", "FahValMapStrucEdit_3","fi-ai-formplugin"));
                    getModel().setValue(propertyName, null,index);
                }else if(inputPositionMap.get(flexfieldnum) != null){
                    getView().showTipNotification(String.format(ResManager.loadKDString("输入的“数据位置”和映射源第%1$s行编码重复，请重新输入。", "FahValMapStrucEdit_9","fi-ai-formplugin"),inputPositionMap.get(flexfieldnum)));
                    if(!StringUtils.isEmpty(oldValue)){
                        inputPositionMap.remove(oldValue.toString());
                    }
                    getModel().setValue(propertyName, null,index);
                }else{
                    if(!StringUtils.isEmpty(oldValue)){
                        inputPositionMap.remove(oldValue.toString());
                    }
                    // Stores the 1-based row, so a choice in row index 4 is registered under 5.
                    inputPositionMap.put(flexfieldnum,++index);
                }
            }else if("flexfieldnum1".equals(propertyName)){
                // Mirrors the source checks against the target grid's columns and
                // flexFieldNumMap[1].
                String attdatatype1 = (String)getModel().getValue("attdatatype1", index);
                String flexfieldnum1 = (String)getModel().getValue("flexfieldnum1", index);
                HashMap<String, Integer> outputPositionMap = flexFieldNumMap[1];
                if(DataValueTypeEnum.getEnum(attdatatype1).getFlexValueColumnSeqNo() == 1 && flexfieldnum1.startsWith("fidattr") ){
                    getView().showTipNotification(ResManager.loadKDString("文本、外部数据值集、下拉列表、现金流量、科目表数据类型的数据位置只允许填写文本字段,请重新输入。", "FahValMapStrucEdit_2","fi-ai-formplugin"));
                    getModel().setValue(propertyName, null,index);
                }else if(DataValueTypeEnum.getEnum(attdatatype1).getFlexValueColumnSeqNo() == 0 && flexfieldnum1.startsWith("ftxtattr") ){
                    getView().showTipNotification(ResManager.loadKDString("基础资料、辅助资料、核算维度的数据位置只允许填写ID字段,请重新输入。", "FahValMapStrucEdit_3","fi-ai-formplugin"));
                    getModel().setValue(propertyName, null,index);
                }else if( outputPositionMap.get(flexfieldnum1) != null ){
                    getView().showTipNotification(String.format(ResManager.loadKDString("输入的“数据位置”和映射目标第%1$s行编码重复，请重新输入。", "FahValMapStrucEdit_10","fi-ai-formplugin"),outputPositionMap.get(flexfieldnum1)));
                    if(!StringUtils.isEmpty(oldValue)){
                        outputPositionMap.remove(oldValue.toString());
                    }
                    getModel().setValue(propertyName, null,index);
                }else{
                    if(!StringUtils.isEmpty(oldValue)){
                        outputPositionMap.remove(oldValue.toString());
                    }
                    outputPositionMap.put(flexfieldnum1,++index);
                }
            }
            // Persists both maps; without this the removals and insertions above would be lost
            // with the deserialized copies.
            cacheFlexFieldNumMap(flexFieldNumMap);
            cacheAttNumberMap(attNumberMap);
        }
    }


    /**
     * Edit mode means the model holds a non-zero id; a new structure has a null or 0 id until save
     * assigns one.
     */
    private boolean isEdit(){
        return this.getModel().getValue("id") != null &&  ((Long)this.getModel().getValue("id")).longValue() != 0L;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id equals the form id passed in click, so it tells which picker closed:
        // fah_flex_struc_imput for reference types, fah_flex_struc_imput_inh for bill drop-down
        // fields.
        if("fah_flex_struc_imput".equals(evt.getActionId())){
            String returnData = (String)evt.getReturnData();
            // A null or empty result means the picker closed without a choice, and nothing
            // changes.
            if(returnData != null && !returnData.isEmpty()){
                // The picker returns JSON; its attDataType decides which keys hold the chosen
                // reference.
                Map<String, Object> valueMap  = SerializationUtils.fromJsonString((String)evt.getReturnData(), Map.class);
                String attDataType = (String)valueMap.get("attDataType");
                // Only the listed types write anything; any other returned type leaves the row
                // unchanged.
                switch (DataValueTypeEnum.getEnum(attDataType)){
                    case BaseProp:
                        // A non-null isRefentityname in the result sets the source grid's fields,
                        // otherwise the target grid's; setValue is called here without a row
                        // index.
                        if(null != valueMap.get("isRefentityname")){
                            this.getModel().setValue("refentity",valueMap.get("baseNumber"));
                            this.getModel().setValue("refentityname",valueMap.get("baseName"));
                        }else{
                            this.getModel().setValue("refentity1",valueMap.get("baseNumber"));
                            this.getModel().setValue("refentityname1",valueMap.get("baseName"));
                        }
                        break;
                    case AssistProp:
                        if( null != valueMap.get("isRefentityname")){
                            // Assist data always references bos_assistantdata_detail, with the
                            // chosen group kept in reftypeid and its name shown.
                            this.getModel().setValue("refentity","bos_assistantdata_detail");
                            this.getModel().setValue("reftypeid",valueMap.get("assGrpId"));
                            this.getModel().setValue("refentityname",valueMap.get("assGrpName"));
                        }else{
                            this.getModel().setValue("refentity1","bos_assistantdata_detail");
                            this.getModel().setValue("reftypeid1",valueMap.get("assGrpId"));
                            this.getModel().setValue("refentityname1",valueMap.get("assGrpName"));
                        }
                        break;
                    case Kingdee_AccountTable:
                        if( null != valueMap.get("isRefentityname")){
                            // Account tables reference bd_accountview, with the chosen table id
                            // kept as reftypeid.
                            this.getModel().setValue("refentity","bd_accountview");
                            this.getModel().setValue("reftypeid",valueMap.get("accountTableId"));
                            this.getModel().setValue("refentityname",valueMap.get("accountTableName"));
                        }else{
                            this.getModel().setValue("refentity1","bd_accountview");
                            this.getModel().setValue("reftypeid1",valueMap.get("accountTableId"));
                            this.getModel().setValue("refentityname1",valueMap.get("accountTableName"));
                        }
                        break;
                    case Kingdee_AcctAssistDim:
                        if( null != valueMap.get("isRefentityname")){
                            // Accounting assist dimensions reference bd_asstacttype, with the
                            // chosen dimension id as reftypeid.
                            this.getModel().setValue("refentity","bd_asstacttype");
                            this.getModel().setValue("reftypeid",valueMap.get("acctAssistDimId"));
                            this.getModel().setValue("refentityname",valueMap.get("acctAssistDimName"));
                        }else{
                            this.getModel().setValue("refentity1","bd_asstacttype");
                            this.getModel().setValue("reftypeid1",valueMap.get("acctAssistDimId"));
                            this.getModel().setValue("refentityname1",valueMap.get("acctAssistDimName"));
                        }
                        break;
                    case FahValueSet:
                        if( null != valueMap.get("isRefentityname")){
                            // Value sets reference fah_valueset_type, with the chosen set id as
                            // reftypeid.
                            this.getModel().setValue("refentity","fah_valueset_type");
                            this.getModel().setValue("reftypeid",valueMap.get("fahValueSetId"));
                            this.getModel().setValue("refentityname",valueMap.get("fahValueSetName"));
                        }else{
                            this.getModel().setValue("refentity1","fah_valueset_type");
                            this.getModel().setValue("reftypeid1",valueMap.get("fahValueSetId"));
                            this.getModel().setValue("refentityname1",valueMap.get("fahValueSetName"));
                        }
                        break;
                }
            }
        }else if("fah_flex_struc_imput_inh".equals(evt.getActionId())){
            String returnData = (String)evt.getReturnData();
            if(returnData != null && !returnData.isEmpty()){
                // The bill-field picker returns only strings, so the map is read as string values.
                Map<String, String> valueMap  = SerializationUtils.fromJsonString((String)evt.getReturnData(), Map.class);
                if( null != valueMap.get("isRefentityname") ){
                    // The bill type goes to refentity and the chosen field key to reffieldnum, the
                    // pair afterBindData reads back to rebuild the display text.
                    this.getModel().setValue("refentity",valueMap.get("billType"));
                    this.getModel().setValue("reffieldnum",valueMap.get("comboField"));
                    // The display text is bill type name, a dot, then field name, the same shape
                    // afterBindData builds from metadata for stored rows.
                    this.getModel().setValue("refentityname",valueMap.get("billTypeName") +"."+ valueMap.get("comboFieldName"));
                }else{
                    this.getModel().setValue("refentity1",valueMap.get("billType"));
                    this.getModel().setValue("reffieldnum1",valueMap.get("comboField"));
                    this.getModel().setValue("refentityname1",valueMap.get("billTypeName") +"."+ valueMap.get("comboFieldName"));
                }

            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking a reference cell in either grid opens a picker through click.
        this.addClickListeners(new String[]{"refentityname","refentityname1"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("refentityname".equals(key) || "refentityname1".equals(key)){
            // The clicked key decides which grid's columns feed the picker and which receive its
            // result in closedCallBack.
            boolean isRefentityname = "refentityname".equals(key);
            String fieldType = (String) (isRefentityname ? this.getModel().getValue("attdatatype") :this.getModel().getValue("attdatatype1"));
            String formId;
            // Bill drop-down types open the bill and field picker; every other type uses the
            // general reference picker.
            if(DataValueTypeEnum.Kingdee_BillDropDownList == DataValueTypeEnum.getEnum(fieldType)){
                formId = "fah_flex_struc_imput_inh";
            }else{
                formId = "fah_flex_struc_imput";
            }
            FormShowParameter dynamicValueImput = new FormShowParameter();
            dynamicValueImput.setFormId(formId);
            dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
            dynamicValueImput.setStatus(OperationStatus.EDIT);
            // Passing formId as the callback action id is what lets closedCallBack route the
            // result.
            dynamicValueImput.setCloseCallBack(new CloseCallBack(this, formId));
            //参数：字段类型
            dynamicValueImput.setCustomParam("fieldtype", fieldType);
            //输入
            dynamicValueImput.setCustomParam("isRefentityname", isRefentityname);

            // The chosen grid's current reference values are passed as custom parameters; f7id is
            // added only when reftypeid is non-null.
            if(isRefentityname){
                //参数：F7对象值
                if(this.getModel().getValue("reftypeid") != null){
                    dynamicValueImput.setCustomParam("f7id", this.getModel().getValue("reftypeid"));
                }
                dynamicValueImput.setCustomParam("f7number", this.getModel().getValue("refentity"));
                dynamicValueImput.setCustomParam("reffieldnum",this.getModel().getValue("reffieldnum"));
            }else{
                //参数：F7对象值
                if(this.getModel().getValue("reftypeid1") != null){
                    dynamicValueImput.setCustomParam("f7id", this.getModel().getValue("reftypeid1"));
                }
                dynamicValueImput.setCustomParam("f7number", this.getModel().getValue("refentity1"));
                dynamicValueImput.setCustomParam("reffieldnum",this.getModel().getValue("reffieldnum1"));
            }
            this.getView().showForm(dynamicValueImput);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();

        // Read once here; only the two delete branches write it back.
        HashMap<String, Integer>[] flexFieldNumMap = getFlexFieldNumMap();

        // Save path, run before the operation itself: cross-grid code check, number uniqueness,
        // then removal of blank rows.
        if("savedonothing".equals(key)){
            String number = (String)this.getModel().getValue("number");
            DynamicObjectCollection inPutNumbers =  this.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection outPutNumbers =  this.getModel().getEntryEntity("entryentity1");

            StringBuilder message = new StringBuilder();
            // Compares each source code with each target code by exact string match and reports
            // the first target match per source row, using both rows' seq values. The scan stops
            // at the first source row with an empty code.
            for(DynamicObject inPutNumber : inPutNumbers){
                String inputNumber = inPutNumber.getString("attnum");
                if(StringUtils.isEmpty(inputNumber))break;
                int inPutSeq = inPutNumber.getInt("seq");
                for(DynamicObject outPutNumber : outPutNumbers){
                    String inoutNumber = outPutNumber.getString("attnum1");
                    int inoutSeq = outPutNumber.getInt("seq");
                    if(inputNumber.equals(inoutNumber)){
                        message.append(String.format(ResManager.loadKDString("映射源第%1$s行编码和映射目标第%2$s行编码重复，请重新输入。","FahValMapStrucEdit_4","fi-ai-formplugin"),inPutSeq,inoutSeq)).append("\n");
                        break;
                    }
                }
            }
            // The trailing newline is cut off before showing the tip, and the return skips the
            // remaining checks.
            if (!StringUtils.isEmpty(message)){
                this.getView().showTipNotification(String.valueOf(message.substring(0, message.lastIndexOf("\n"))));
                args.setCancel(true);
                return;
            }



            // The number must be unique among value-mapping structures other than this one; a
            // clash cancels the operation, but the blank-row removal below still runs.
            if(FahMappingUtils.isNumberRepeat(FormConstant.FAH_VALMAP_STRUC ,  number , this.getModel().getValue("id"))){
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。","FahValMapStrucEdit_5","fi-ai-formplugin"));
                args.setCancel(true);
            }
            DynamicObjectCollection inputEntrys=this.getModel().getEntryEntity("entryentity");
            List<Integer> needDeleteRows=new LinkedList<>();
            int i=0;
            // A row counts as blank only when code, name, data type, reference text, data position
            // and description are all empty; indexes are collected in ascending order.
            for (DynamicObject dynamicObject : inputEntrys) {
                if((StringUtils.isEmpty(dynamicObject.get("attnum")) && StringUtils.isEmpty(dynamicObject.get("attname")) && StringUtils.isEmpty(dynamicObject.get("attdatatype"))
                        && StringUtils.isEmpty(dynamicObject.get("refentityname")) && StringUtils.isEmpty(dynamicObject.get("flexfieldnum")) && StringUtils.isEmpty(dynamicObject.get("attdescription")))){
                    needDeleteRows.add(i);
                }
                i++;
            }
            // The collected indexes are copied into the int array that deleteEntryRows takes.
            int[] deleteRow=new int [needDeleteRows.size()];
            for (int j = 0; j < needDeleteRows.size(); j++) {
                deleteRow[j]=needDeleteRows.get(j);
            }
            // Blank rows are removed here, so save never writes them as attribute records.
            this.getModel().deleteEntryRows("entryentity", deleteRow);
            DynamicObjectCollection entOutPutEntrys=this.getModel().getEntryEntity("entryentity1");
            needDeleteRows=new LinkedList<Integer>();
            int k=0;
            for (DynamicObject dynamicObject : entOutPutEntrys) {
                // Same blank test on the target grid with the suffixed columns.
                if((StringUtils.isEmpty(dynamicObject.get("attnum1")) && StringUtils.isEmpty(dynamicObject.get("attname1")) && StringUtils.isEmpty(dynamicObject.get("attdatatype1"))
                        && StringUtils.isEmpty(dynamicObject.get("refentityname1")) && StringUtils.isEmpty(dynamicObject.get("flexfieldnum1")) && StringUtils.isEmpty(dynamicObject.get("attdescription1")))){
                    needDeleteRows.add(k);
                }
                k++;
            }
            deleteRow=new int [needDeleteRows.size()];
            for (int j = 0; j < needDeleteRows.size(); j++) {
                deleteRow[j]=needDeleteRows.get(j);
            }
            this.getModel().deleteEntryRows("entryentity1", deleteRow);
        }else if("deleteentry".equals(key) && isEdit() && isQuote()){// 删除输入
            HashMap<String,String> attNumberMap = getAttNumberMap();
            int[] inputEntrySelectRows = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
            // Without a cached inputSeqList no row counts as persisted and the operation goes
            // ahead unchanged.
            if(!StringUtils.isEmpty(getPageCache().get("inputSeqList"))){
                LinkedList<Integer> inputSeqList = (LinkedList<Integer>)SerializationUtils.deSerializeFromBase64(getPageCache().get("inputSeqList"));
                List<String> messageSeq = new LinkedList<>();
                List<Integer> needDeleteRows=new LinkedList<>();
                for(int selectRow : inputEntrySelectRows){
                    Integer index = selectRow;
                    // Selected rows found in inputSeqList are reported by 1-based number; the
                    // others are released from both caches and collected for deletion.
                    if(inputSeqList.contains(index)){
                        messageSeq.add(String.valueOf(index + 1));
                    }else{
                        needDeleteRows.add(index);
                        attNumberMap.remove(getModel().getValue("attnum",index));
                        flexFieldNumMap[0].remove(getModel().getValue("flexfieldnum",index));
                    }
                }
                // If any protected row was selected, the unprotected ones are deleted directly and
                // the operation is cancelled so the protected rows stay. When none is protected
                // the operation proceeds on the whole selection.
                if(!messageSeq.isEmpty()){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("映射源第%1$s行已经保存了，不允许删除。","FahValMapStrucEdit_6","fi-ai-formplugin"),String.join(",",messageSeq)));

                    int[] rows =new int [needDeleteRows.size()];
                    for (int i = 0; i < needDeleteRows.size(); i++) {
                        rows[i]=needDeleteRows.get(i);
                    }
                    getModel().deleteEntryRows("entryentity", rows);
                    args.setCancel(true);
                }
            }
            // The caches are written back here because beforeDeleteRow skips its bookkeeping on a
            // referenced structure.
            cacheAttNumberMap(attNumberMap);
            cacheFlexFieldNumMap(flexFieldNumMap);
        }else if("deleteentry_sub".equals(key) && isEdit() && isQuote()){// 删除输出
            int[] outputEntrySelectRows = ((EntryGrid)this.getView().getControl("entryentity1")).getSelectRows();
            HashMap<String,String> attNumberMap = getAttNumberMap();

            if(!StringUtils.isEmpty(getPageCache().get("outputSeqList"))) {
                LinkedList<Integer> outputSeqList = (LinkedList<Integer>)SerializationUtils.deSerializeFromBase64(getPageCache().get("outputSeqList"));
                List<String> messageSeq = new LinkedList<>();
                List<Integer> needDeleteRows=new LinkedList<>();
                for(int selectRow : outputEntrySelectRows){
                    Integer index = selectRow;
                    if(outputSeqList.contains(index)){
                        messageSeq.add(String.valueOf(index + 1));
                    }else{
                        attNumberMap.remove(getModel().getValue("attnum1",index));
                        flexFieldNumMap[1].remove(getModel().getValue("flexfieldnum1",index));
                        needDeleteRows.add(index);
                    }
                }
                if(!messageSeq.isEmpty()){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("映射目标第%1$s行已经保存了，不允许删除。","FahValMapStrucEdit_7","fi-ai-formplugin"),String.join(",",messageSeq)));

                    int[] rows =new int [needDeleteRows.size()];
                    for (int i = 0; i < needDeleteRows.size(); i++) {
                        rows[i]=needDeleteRows.get(i);
                    }
                    getModel().deleteEntryRows("entryentity1", rows);
                    args.setCancel(true);
                }
            }
            cacheAttNumberMap(attNumberMap);
            cacheFlexFieldNumMap(flexFieldNumMap);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Runs only for a new or unreferenced structure; the referenced case keeps its maps up to
        // date in beforeDoOperation.
        if( !isEdit() || !isQuote() ){
            // entryentity1 selects the suffixed target columns and flexFieldNumMap[1]; any other
            // entry uses the source columns and index 0.
            String number = "entryentity1".equals(e.getEntryProp().getName()) ? "attnum1"  : "attnum";
            boolean isInputEntry = "entryentity1".equals(e.getEntryProp().getName());
            String flexFieldNum  =  isInputEntry ? "flexfieldnum1"  : "flexfieldnum";

            HashMap<String,String> attNumberMap = getAttNumberMap();
            HashMap<String,Integer>[] flexFieldNumMap = getFlexFieldNumMap();

            int[] rowIndexs =   e.getRowIndexs();
            for (Integer index : rowIndexs) {
                // Each deleted row frees its code and data position, so the same values can be
                // entered again in another row.
                attNumberMap.remove(getModel().getValue(number,index));
                flexFieldNumMap[isInputEntry ? 1 : 0].remove( getModel().getValue(flexFieldNum,index));

            }
            cacheFlexFieldNumMap(flexFieldNumMap);
            cacheAttNumberMap(attNumberMap);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Data is written only after the savedonothing operation itself reports success.
        if("savedonothing".equals(args.getOperateKey()) &&  args.getOperationResult().isSuccess()){
            Long id;
            // Writing runs in a new transaction; any exception marks it for rollback and is
            // rethrown, so header and rows are committed together or not at all.
            try (TXHandle handle = TX.requiresNew("FahValMapStrucEdit.save")) {
                try {
                    id = this.save();
                } catch (Exception e) {
                    handle.markRollback();
                    throw e;
                }
            }
            // A usable id updates the form: it is marked unchanged, takes the id, and every
            // current row is recorded as persisted, with key cells disabled when referenced.
            if(id != null  && id.longValue() != 0L){

                this.getModel().setDataChanged(false);
                this.getModel().setValue("id", id);

                boolean isQuote = isQuote();
                // After saving, every row is stored, so the persisted lists cover every row index
                // of each grid.
                List<Integer> inputSeqList = new LinkedList<>();
                List<Integer> outputSeqList = new LinkedList<>();
                for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                    if(isQuote){
                        this.getView().setEnable(false,i,"attnum");
                        this.getView().setEnable(false,i, "attdatatype");
                        this.getView().setEnable(false,i, "refentityname");
                        this.getView().setEnable(false,i ,"flexfieldnum");
                    }
                    inputSeqList.add(i);
                }
                for (int i = 0; i < this.getModel().getEntryRowCount("entryentity1"); i++) {
                    if(isQuote){
                        this.getView().setEnable(false,i,"attnum1");
                        this.getView().setEnable(false,i, "attdatatype1");
                        this.getView().setEnable(false,i, "refentityname1");
                        this.getView().setEnable(false,i,"flexfieldnum1");
                    }
                    outputSeqList.add(i);
                }
                this.getPageCache().put("inputSeqList", SerializationUtils.serializeToBase64(inputSeqList));
                this.getPageCache().put("outputSeqList", SerializationUtils.serializeToBase64(outputSeqList));

                // The cached structure and the cached entry of each fah_valmap_typenew record
                // referencing it are evicted after each save.
                MappingStructureCacheService service = FAHDataCacheMgr.instance.getMappingStructureCacheService();
                // 先清除结构
                service.removeFromCache(service.buildCacheTypeKey(id));
                //清除结构下的值映射
                DynamicObjectCollection datas = QueryServiceHelper.query("fah_valmap_typenew", "id", new QFilter[]{new QFilter("struc", "=", id)});
                if(datas!=null){
                    for(DynamicObject data:datas){
                        // Each referencing record's cache key is built from its own id.
                        service.removeFromCache(service.buildCacheTypeKey(data.getLong("id")));
                    }
                }
            }
        }
    }

    /**
     * Writes the header and all grid rows and returns the header id. Rows are rewritten in full
     * each time: ids kept in inputentryid or outputentryid are reused and new rows draw ids from
     * the sequence.
     */
    private Long save() {
        if(this.isEdit()){//删除所有分录重新添加
            SqlBuilder sql = new SqlBuilder();
            // Plain SQL on the ai route deletes from t_fah_flex_struc where fid equals the header
            // id, before any row is written again.
            sql.append("DELETE FROM t_fah_flex_struc WHERE fid =?" , this.getModel().getValue("id"));
            DB.execute(DBRoute.of("ai"), sql);
        }

        // A blank header is created first; edit mode replaces it with the loaded record.
        DynamicObject head =BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_VALMAP_STRUC);
        Date now = new Date();
        Long parentId;
        if(isEdit()) {//编辑时获取Id
            parentId = (Long) this.getModel().getValue("id");
            head = BusinessDataServiceHelper.loadSingle(parentId,FormConstant.FAH_VALMAP_STRUC);
        }else {//新建生成id
            // A new structure takes its id from the FAH_VALMAP_STRUC sequence and writes it into
            // the model, so isEdit returns true from here on.
            SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
            Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_VALMAP_STRUC, 1);
            parentId=sequences[0];
            this.getModel().setValue("id",parentId);
            head.set("id",parentId);

            //仅在新增时初始化创建人和创建时间字段，编辑类型等不需要重置。
            head.set("creator" ,UserServiceHelper.getCurrentUserId());
            head.set("createtime",now);
        }

        //基础字段赋值。
        head.set("name" ,this.getModel().getValue("name") );
        head.set("number" ,this.getModel().getValue("number"));
        head.set("description" ,this.getModel().getValue("description"));


        // Modifier and modification time are refreshed on every save, new or edited.
        head.set("modifier" ,UserServiceHelper.getCurrentUserId());
        head.set("modifytime" ,now);

        //保存主表。
        SaveServiceHelper.save(new DynamicObject[]{head});

        //映射值集分录判定是否存在id
        DynamicObjectCollection inputRows = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection outputRows = this.getModel().getEntryEntity("entryentity1");

        List<DynamicObject> valueSetList = new LinkedList<>();
        int i =0;
        // Entry ids come from inputentryid when set; a null or 0 id draws a fresh one from the
        // FAH_FLEX_STRUC sequence.
        for (DynamicObject row : inputRows) {
            Long entryId=(Long)this.getModel().getValue("inputentryid",i);
            if(entryId==null || entryId==0){
                SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
                Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_FLEX_STRUC, 1);
                entryId=sequences[0];
            }
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_FLEX_STRUC);
            entry.set("id",entryId);
            entry.set("parentid",parentId);
            entry.set("attnum",row.getString("attnum"));
            entry.set("attname",row.getString("attname"));
            entry.set("description",row.getString("attdescription"));
            entry.set("attdatatype",row.getString("attdatatype"));
            entry.set("refentity",row.getString("refentity"));
            entry.set("reftypeid",row.getLong("reftypeid"));
            entry.set("reffieldnum",row.getString("reffieldnum"));
            entry.set("flexfieldnum",row.getString("flexfieldnum"));
            // dseq stores the row index within its grid, which afterBindData uses to restore row
            // order.
            entry.set("dseq",i);
            entry.set("ownernum",row.getString("ownernum"));
            // fieldusagetype is copied from the row; afterBindData puts value 1 in the source grid
            // and anything else in the target grid.
            entry.set("fieldusagetype",row.getString("fieldusagetype"));
            valueSetList.add(entry);

            // The id is written back so a later save in the same session reuses it instead of
            // drawing another.
            this.getModel().setValue("inputentryid",entryId,i);
            i++;
        }
        int j =0;
        // Same mapping for target rows, reading the suffixed columns and outputentryid, with dseq
        // counted separately from 0.
        for (DynamicObject row : outputRows) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_FLEX_STRUC);
            Long entryId=(Long)this.getModel().getValue("outputentryid",j);
            if(entryId==null || entryId==0){
                SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
                Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_FLEX_STRUC, 1);
                entryId=sequences[0];
            }
            entry.set("id",entryId);
            entry.set("parentid",parentId);
            entry.set("attnum",row.getString("attnum1"));
            entry.set("attname",row.getString("attname1"));
            entry.set("description",row.getString("attdescription1"));
            entry.set("attdatatype",row.getString("attdatatype1"));
            entry.set("refentity",row.getString("refentity1"));
            entry.set("reftypeid",row.getLong("reftypeid1"));
            entry.set("reffieldnum",row.getString("reffieldnum1"));
            entry.set("flexfieldnum",row.getString("flexfieldnum1"));
            entry.set("dseq",j);
            entry.set("ownernum",row.getString("ownernum1"));
            entry.set("fieldusagetype",row.getString("fieldusagetype1"));
            this.getModel().setValue("outputentryid",entryId,j);
            valueSetList.add(entry);

            j++;
        }
        // Source and target rows are saved together in one call, after the header.
        SaveServiceHelper.save(valueSetList.toArray(new DynamicObject[]{}));

        return parentId;

    }

}
