/*
 * Runs the value-set type bill: it builds the "entryentity" grid's columns at run time from the
 * selected structure's field list, fills the grid with saved value rows, and writes the header and
 * all rows back when the bill is saved. getElementList turns the structure fields into Element
 * columns and stores the field-number, flex-column and value-set-type maps in the page cache.
 * cacheEntryElement serializes the resulting EntryElement, which getEntityType, onGetControl and
 * build then read to register properties, supply controls and draw the grid. afterBindData maps
 * saved fah_flex_valueset rows into the grid and records their indexes in "seqList", which
 * beforeDoOperation uses to keep saved rows from being deleted. After a successful "savedonothing"
 * operation, afterDoOperation calls save in a new transaction; save deletes the old rows and
 * inserts every grid row again.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.v2.fah.constant.FahMappingConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.BooleanElement;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <h2>值集单据</h2>
 */
public class FahDataValSetEdit extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, RowClickEventListener {

    /**
     * Page-cache flag that initialize sets on its first run, so later runs reuse the cached
     * columns and do not reload the structure or overwrite the cached maps.
     */
    private static final String ISINIT = "is_Init";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Builds the column list once per page: in edit mode from the saved structure's fields,
     * otherwise from the fixed columns only. It then caches the list for getEntityType and
     * onGetControl.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Marks the grid as custom, so its columns come from the cached EntryElement through
        // getEntityType and onGetControl and not from static form metadata.
        getView().addCustomControls(new String[]{ENTRYENTITY});
        if (StringUtils.isEmpty(getPageCache().get(ISINIT))) {
            getPageCache().put(ISINIT, "true");
            List<Element> elementList;
            if(isEdit()){
                // Uses the primary key passed in the show parameter when there is one, and
                // otherwise the id already held in the model.
                Object id = !StringUtils.isEmpty(((BillShowParameter)this.getView().getFormShowParameter()).getPkId())? ((BillShowParameter)this.getView().getFormShowParameter()).getPkId(): (Long) this.getModel().getValue("id");
                // Loads only the structure's field rows; each of those rows becomes one flex
                // column in the grid.
                DynamicObject valset = BusinessDataServiceHelper.loadSingle("fah_valueset_type","struc.entryentity", new QFilter[]{
                        new QFilter("id", "=", id)
                });
                DynamicObjectCollection fields = valset.getDynamicObjectCollection("struc.entryentity");
                elementList = getElementList(fields);
            }else{
                // A new bill has no structure yet, so the grid gets only the fixed number, name,
                // description, date and enable columns.
                elementList = getElementList(null);
            }
            cacheEntryElement(elementList);
        }
    }
    /**
     * Draws the grid for a new bill from the cached EntryElement.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        build();
    }

    private boolean isEdit(){
       return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * Redraws the grid and, in edit mode, loads this value-set type's saved rows sorted by dseq.
     * Flex-column values are translated so that value-set columns get record ids and text columns
     * get raw strings.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        build();
      if(isEdit()) {
          // The structure is locked once a saved bill has one, because the saved rows' flex
          // columns depend on it.
          if (getModel().getValue("struc") != null) {
              this.getView().setEnable(false, new String[]{"struc"});
          }
          DynamicObject[] valueSets;
          // "tableCloumns" exists only after a structure has been read, so the flex columns are
          // added to the select list only then.
          if (!StringUtils.isEmpty(getPageCache().get("tableCloumns"))) {
              LinkedList<String> tableCloumns = (LinkedList<String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("tableCloumns"));
              valueSets = BusinessDataServiceHelper.load("fah_flex_valueset", "number,name,description,dseq,enable,effectdate,expiredate," + String.join(",", tableCloumns),
                      new QFilter[]{new QFilter("valuesettypeid", "=", this.getModel().getValue("id"))}, "dseq");
          } else {
              valueSets = BusinessDataServiceHelper.load("fah_flex_valueset", "number,name,description,dseq,effectdate,expiredate,enable", new QFilter[]{new QFilter("valuesettypeid", "=", this.getModel().getValue("id"))}, "dseq");
          }
          // With no saved rows the grid stays empty and "seqList" is not written, so no row counts
          // as saved.
          if(valueSets.length==0){
              return;
          }
          List<Integer> seqList = new LinkedList<>();
          // All rows are created in one call so that index i below matches the position of each
          // saved row in dseq order.
          this.getModel().batchCreateNewEntryRow("entryentity", valueSets.length);
          int i = 0;
          // fieldNumberList holds grid field names such as "string_1" or "valueset_2";
          // flexFieldNumMap maps each of them to its flex column on fah_flex_valueset.
          List<String> fieldNumberList = this.getPageCache().get("fieldNumberList") == null ? Collections.emptyList() : (List) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("fieldNumberList"));
          HashMap<String, String> flexFieldNumMap = this.getPageCache().get("flexFieldNumMap") == null ? new HashMap() : (HashMap) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("flexFieldNumMap"));
          HashMap<String, Long> fahValueSetMap = new HashMap();
          HashMap<Long, HashMap<String, Long>> fahValueSetNumberToId = new HashMap();
          // Present only when some structure field refers to another value-set type; saved rows
          // store those references as numbers, which must be turned into ids for the base-data
          // columns.
          if (!StringUtils.isEmpty(this.getPageCache().get("fahValueSetMap"))) {
              fahValueSetMap = (HashMap) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("fahValueSetMap"));

              // First pass: gathers every referenced number under its referenced type id, with 0
              // as a placeholder id. Example: valueset_2 refers to type 100 and a row holds "A01",
              // which gives {100: {"A01": 0}}.
              for (DynamicObject valueSet : valueSets) {
                  for (Map.Entry<String, Long> entry : fahValueSetMap.entrySet()) {
                      fahValueSetNumberToId.computeIfAbsent(entry.getValue(), (v) -> {
                          return new HashMap<>();
                      }).put(valueSet.getString(flexFieldNumMap.get(entry.getKey())), 0L);
                  }
              }

              // Starts from an id-not-null filter; the first type's filter is added with AND and
              // each later one with OR, so a single query covers all referenced types.
              QFilter qFilter = new QFilter("id", "!=", (Object) null);
              boolean isFirst = true;

              DynamicObjectCollection fahValueSets;
              for (Map.Entry<Long, HashMap<String, Long>> entry : fahValueSetNumberToId.entrySet()) {
                  QFilter qFilterEntry = (new QFilter("valuesettypeid", "=", entry.getKey())).and(new QFilter("number", "in", entry.getValue().keySet()));
                  if (isFirst) {
                      qFilter.and(qFilterEntry);
                  } else {
                      qFilter.or(qFilterEntry);
                  }
                  isFirst = false;
              }

              fahValueSets = QueryServiceHelper.query("fah_flex_valueset", "valuesettypeid,id,number", new QFilter[]{qFilter});

              // Replaces each placeholder with the real id. A number with no matching record keeps
              // 0 as its id.
              for (DynamicObject fahValueSet : fahValueSets) {
                  fahValueSetNumberToId.computeIfAbsent(fahValueSet.getLong("valuesettypeid"), (v) -> {
                      return new HashMap<>();
                  }).put(fahValueSet.getString("number"), fahValueSet.getLong("id"));
              }
          }

          // Copies each saved row into grid row i. The number is locked on these rows because they
          // are already stored.
          for (DynamicObject valueSet : valueSets) {
              this.getModel().setValue("number_en", valueSet.get("number"), i);
              this.getView().setEnable(false, i, new String[]{"number_en"});
              this.getModel().setValue("name_en", valueSet.get("name"), i);
              this.getModel().setValue("description_en", valueSet.get("description"), i);
              this.getModel().setValue("enable_en", valueSet.get("enable"), i);
              this.getModel().setValue("effectdate", FahMappingUtils.dateIsEquals(valueSet.getDate("effectdate"), true), i);
              this.getModel().setValue("expiredate", FahMappingUtils.dateIsEquals(valueSet.getDate("expiredate"), false), i);

              for (String fieldNumber : fieldNumberList) {
                  String value = valueSet.getString(flexFieldNumMap.get(fieldNumber));
                  // Value-set columns look up the id by referenced type and then by number; every
                  // other flex column takes the stored string as it is.
                  if (fieldNumber.startsWith("valueset")) {
                      this.getModel().setValue(fieldNumber, fahValueSetNumberToId.get(fahValueSetMap.get(fieldNumber)).get(value), i);
                  } else {
                      this.getModel().setValue(fieldNumber, value, i);
                  }
              }

              // Records this row index as a saved row, which beforeDoOperation later checks before
              // any delete.
              seqList.add(i);
              ++i;
          }

          this.getPageCache().put("seqList", SerializationUtils.serializeToBase64(seqList));
          this.getView().updateView("entryentity");
          // Filling rows with setValue marks the model as changed, so the flag is reset to keep a
          // freshly opened bill from counting as edited.
          this.getModel().setDataChanged(false);
      }
    }

    /**
     * Adds the dynamic columns to the data model: it clones the original entity type, registers
     * the cached element's properties on the clone's entryentity, and returns the clone, leaving
     * the original type as it was.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // CloneNotSupportedException is rethrown wrapped in a KDException.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()), new Object[0]);
        }
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("entryentity");
        this.getEntryElement().registerEntryProp(entryType);
        args.setNewEntityType(newMainType);
    }
    /**
     * Handles the answer to the prompt shown after the structure changes. Answering No refills the
     * cleared grid from the cached "entryList"; answering Yes leaves it empty. Only the six fixed
     * fields are restored, not flex values.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        //恢复录入值
        if ("restoreentry".equals(evt.getCallBackId())) {
            if (!StringUtils.isEmpty(this.getPageCache().get("entryList"))) {
                if (evt.getResult() == MessageBoxResult.No) {
                    LinkedList<HashMap<String, Object>> entryList = (LinkedList<HashMap<String, Object>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entryList"));
                    IDataModel model = this.getModel();
                    int i = 0;

                    for (HashMap<String, Object> entry : entryList) {
                        // propertyChanged already cleared the grid, so each appended row has index
                        // i.
                        model.createNewEntryRow("entryentity");
                        model.setValue("number_en", entry.get("number_en"), i);
                        model.setValue("name_en", entry.get("name_en"), i);
                        model.setValue("description_en", entry.get("description_en"), i);
                        model.setValue("effectdate", entry.get("effectdate"), i);
                        model.setValue("expiredate", entry.get("expiredate"), i);
                        model.setValue("enable_en", entry.get("enable_en"), i);
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * Supplies the control for any key that names one of the cached columns or the grid itself;
     * other keys are left to the platform.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
            EntryElement entryElement = getEntryElement();
            List<Element> items = new ArrayList<>(entryElement.getItems());
            //注册实体本身
            items.add(entryElement);
            // The first element whose name equals the requested key wins.
            Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
            if(first.isPresent()) {
                Element element = first.get();
                Control control = element.getControl(getView());
                e.setControl(control);
            }
    }


    /**
     * When the structure changes, it saves the fixed fields of the current rows, clears the grid,
     * rebuilds the columns for the new structure, redraws the grid, and asks whether the old
     * values should stay cleared.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if ("struc".equals(propertyName)) {
            // Compares references, so two distinct objects count as a change even when they hold
            // the same record.
            if(newValue != oldValue) {
                LinkedList<HashMap<String, Object>> entryList = new LinkedList<>();
                //1.把已经录入的值给缓存起来
                for (DynamicObject entry : this.getModel().getEntryEntity("entryentity")) {
                    HashMap<String, Object> row = new HashMap<>();
                    row.put("number_en", entry.getString("number_en"));
                    row.put("name_en", entry.getString("name_en"));
                    row.put("description_en", entry.getString("description_en"));
                    row.put("effectdate", entry.getDate("effectdate"));
                    row.put("expiredate", entry.getDate("expiredate"));
                    row.put("enable_en", entry.getBoolean("enable_en"));
                    entryList.add(row);
                }
                //2.将已录入的值放入页面缓存
                if (entryList.size() > 0) {
                    this.getPageCache().put("entryList", SerializationUtils.serializeToBase64(entryList));
                } else {
                    // The key is cleared when the grid was empty, so a later confirmCallBack finds
                    // nothing to restore.
                    this.getPageCache().put("entryList", null);
                }
                //3.清除分录页签上的所有值
                clearEntryData();
                List<Element> elementList;
                // Clearing the structure returns the grid to the fixed columns only.
                if ( newValue == null) {
                    elementList = getElementList(null);
                } else {
                    this.getView().addCustomControls(new String[]{"entryentity"});
                    // The new structure object's own "entryentity" lists the fields that become
                    // flex columns.
                    DynamicObjectCollection fields = ((DynamicObject)newValue).getDynamicObjectCollection("entryentity");
                    elementList = getElementList(fields);
                }
                cacheEntryElement(elementList);
                build();
                // The prompt is shown only when there were rows to lose; its answer is handled in
                // confirmCallBack under "restoreentry".
                if (entryList.size() > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("已切换值集弹性域字段，是否需要清空已维护好的值编码、值名称等信息？", "FahDataValSetEdit_0", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("restoreentry"));
                }
            }
        }
    }

    /**
     * Always hooks the structure picker. It also hooks the grid's focused field when that field is
     * a value-set column, so beforeF7Select can filter its list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //判断是否有Ai值集
        if (!StringUtils.isEmpty(this.getPageCache().get("fahValueSetMap"))) {
            HashMap<String, String> fahValueSetMap = (HashMap<String, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("fahValueSetMap"));
            String selKey = ((EntryGrid) this.getView().getControl("entryentity")).getEntryState().getFocusField();
            // The focus field is the key of the grid column that currently has focus; only keys
            // found in the value-set map are hooked.
            if (!StringUtils.isEmpty(selKey) && fahValueSetMap.get(selKey) != null) {
                BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(selKey);
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
        ((BasedataEdit) this.getView().getControl("struc")).addBeforeF7SelectListener(this);
    }


    /**
     * Returns the fixed columns for a null collection. Otherwise it returns number and name, then
     * one column per supported structure field, then description, dates and enable, and caches the
     * maps that afterBindData, beforeF7Select and save read.
     */
    private List<Element> getElementList(DynamicObjectCollection collection) {
        List<Element> result = new ArrayList<>();
        result.add(new TextElement("number_en",ResManager.loadKDString("值编码", "FahDataValSetEdit_1", "fi-ai-formplugin", new Object[0]),"entryentity",true,150));
        result.add(new TextElement("name_en",ResManager.loadKDString("值名称", "FahDataValSetEdit_2", "fi-ai-formplugin", new Object[0]),"entryentity",true,150));
        if(collection==null) {
            result.add(new TextElement("description_en",ResManager.loadKDString("描述", "FahDataValSetEdit_3", "fi-ai-formplugin", new Object[0]),"entryentity"));
            result.add(new DateElement("effectdate", ResManager.loadKDString("开始日期", "FahDataValSetEdit_4", "fi-ai-formplugin", new Object[0]), "entryentity"));
            result.add(new DateElement("expiredate", ResManager.loadKDString("结束日期", "FahDataValSetEdit_5", "fi-ai-formplugin", new Object[0]), "entryentity"));
            result.add(new BooleanElement("enable_en",ResManager.loadKDString("启用", "FahDataValSetEdit_6", "fi-ai-formplugin", new Object[0]),"entryentity"));
            return result;
        }
        LinkedList<String> fieldNumberList = new LinkedList<>();
        // Always cached empty; no branch here fills it.
        Map<String, String> assistMap = new HashMap<>(4);
        Map<String, Long> fahValueSetMap = new HashMap<>(4);
        LinkedList<String> tableCloumns = new LinkedList<>();
        Map<String, String> flexFieldNumMap = new HashMap<>();
        // seq counts every field, including skipped types, so the third field becomes "string_3"
        // or "valueset_3" whatever came before it.
        int seq = 1;
        for (DynamicObject field : collection) {
            String fieldName = field.getString("attname");
            Long refTypeId = field.getLong("reftypeid");
            String flexFieldNum = field.getString("flexfieldnum");
            DataValueTypeEnum type = DataValueTypeEnum.getEnum(field.getString("attdatatype"));
            String metaFieldNumber;
            // Only text and value-set fields get a grid column; for any other type no column is
            // added, but its flex column is still selected and seq still advances.
            switch (type) {
                case String:
                    metaFieldNumber = "string_" + seq;
                    result.add(new TextElement(metaFieldNumber, fieldName,"entryentity"));
                    fieldNumberList.add(metaFieldNumber);
                    flexFieldNumMap.put(metaFieldNumber, flexFieldNum);
                    break;
                case FahValueSet:
                    metaFieldNumber = "valueset_" + seq;
                    result.add(new BaseDataElement(metaFieldNumber, fieldName, "fah_flex_valueset", "entryentity"));
                    fieldNumberList.add(metaFieldNumber);
                    // Value-set columns also remember the referenced type id, which beforeF7Select
                    // and afterBindData use.
                    fahValueSetMap.put(metaFieldNumber, refTypeId);
                    flexFieldNumMap.put(metaFieldNumber, flexFieldNum);
                    break;
                default:
                    break;
            }
            // The select list for loading saved rows includes the flex column of every field, even
            // a field of a skipped type.
            tableCloumns.add(flexFieldNum);
            seq++;
        }
        result.add(new TextElement("description_en",ResManager.loadKDString("描述", "FahDataValSetEdit_3", "fi-ai-formplugin", new Object[0]),"entryentity"));
        result.add(new DateElement("effectdate", ResManager.loadKDString("开始日期", "FahDataValSetEdit_4", "fi-ai-formplugin", new Object[0]), "entryentity"));
        result.add(new DateElement("expiredate", ResManager.loadKDString("结束日期", "FahDataValSetEdit_5", "fi-ai-formplugin", new Object[0]), "entryentity"));
        result.add(new BooleanElement("enable_en",ResManager.loadKDString("启用", "FahDataValSetEdit_6", "fi-ai-formplugin", new Object[0]),"entryentity"));
        getPageCache().put("tableCloumns", SerializationUtils.serializeToBase64(tableCloumns));
        getPageCache().put("fieldNumberList", SerializationUtils.serializeToBase64(fieldNumberList));
        getPageCache().put("assistMap", SerializationUtils.serializeToBase64(assistMap));
        getPageCache().put("fahValueSetMap", SerializationUtils.serializeToBase64(fahValueSetMap));
        getPageCache().put("flexFieldNumMap", SerializationUtils.serializeToBase64(flexFieldNumMap));
        return result;
    }
    /**
     * Wraps the columns in an EntryElement for the grid and stores it serialized in the page
     * cache, where getEntryElement reads it back.
     */
    private EntryElement cacheEntryElement(List<Element> elementList) {
        EntryElement entryElement = new EntryElement(ENTRYENTITY, true);
        entryElement.setItems(elementList);
        //将其放入缓存
        putCache("entryentity_element", SerializationUtils.serializeToBase64(entryElement));
        return entryElement;
    }
    /**
     * 构建分录
     */
    public void build() {
        // Deserializes the cached element and draws the grid from it, so the latest cached columns
        // are always used.
        getEntryElement().build(getView());
    }

    /**
     * Returns the cached EntryElement. When nothing is cached yet, it caches and returns one with
     * no columns.
     */
    private EntryElement getEntryElement() {
        String elements = getCache("entryentity_element");
        if(elements == null) {
            List<Element> elementList = new ArrayList<>();
            return cacheEntryElement(elementList);
        }else {
            return (EntryElement) SerializationUtils.deSerializeFromBase64(elements);
        }
    }
    private void putCache(String key,String value){
        getPageCache().put(key,value);
    }

    private String getCache(String key){
        return getPageCache().get(key);
    }

    /**
     * 清除分录页签上的所有值
     */
    private void clearEntryData(){
        // Deletes every row by passing all indexes from 0 to rowCount - 1; an empty grid passes an
        // empty array.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        int rowCount = entryEntity.getRowCount();
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        model.deleteEntryRows(ENTRYENTITY, rows);
    }


    /**
     * For the structure picker, it hides structures already used by any value-set type. For a
     * value-set column, it shows only values of the referenced type that are enabled and in effect
     * today.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        //控制 结构从list选时，不允许选择到值集下面已经维护数据的结构
        if("struc".equals(fieldKey)) {
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
            // Reads the structure of every value-set type, including this one, so its own
            // structure is also excluded.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fah_valueset_type", "struc", new QFilter[]{new QFilter("id", "!=", null)});
            Set<Long> idSet = new HashSet<>();
            dynamicObjects.stream().forEach(v->{
               idSet.add(v.getLong("struc"));
            });
            QFilter qFilter = new QFilter("id", "not in", idSet);
            qFilters.add(qFilter);
        }else {
            //只显示对应值集类型下已启用且在有效期内的值
            HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("fahValueSetMap"));
            // Only value-set columns have an entry in the map; other fields get no extra filter.
            if (fahValueSetMap.get(fieldKey) != null) {
                ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                QFilter qFilter = new QFilter("valuesettypeid.id", "=", fahValueSetMap.get(fieldKey));
                qFilter.and(new QFilter("enable", "=", "1"));
                // Midnight today in the server's zone, so a value that takes effect today or
                // expires today is still listed.
                LocalDateTime now = LocalDate.now().atTime(0, 0, 0, 0);
                Date currentDate = Date.from(now.atZone(ZoneId.systemDefault()).toInstant());
                QFilter effectDateFilter = new QFilter("effectdate", "is null", null).or(new QFilter("effectdate", "<=", currentDate));
                QFilter expireDateFilter = new QFilter("expiredate", "is null", null).or(new QFilter("expiredate", ">=", currentDate));
                qFilters.add(qFilter.and(effectDateFilter.and(expireDateFilter)));
            }
        }
    }

    /**
     * Before "savedonothing" it rejects a number already used by another value-set type. For
     * "deleteentry" in edit mode, it keeps saved rows from being deleted.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if ("savedonothing".equals(key)) {
            if (FahMappingUtils.isNumberRepeat("fah_valueset_type", (String)this.getModel().getValue("number"), this.getModel().getValue("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "FahDataValSetEdit_7", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("deleteentry".equals(key) && isEdit()) {
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (!StringUtils.isEmpty(this.getPageCache().get("seqList"))) {
                    LinkedList<Integer> seqList = (LinkedList)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("seqList"));
                    List<String> messageSeq = new LinkedList<>();
                    List<Integer> needDeleteRows = new LinkedList<>();
                    // Example: with seqList [0,1,2] and rows 1 and 4 selected, row 4 is deleted
                    // and the message names row 2.
                    for (int selectRow : selectRows) {
                        Integer rowIndex = selectRow;
                        if (seqList.contains(rowIndex)) {
                            messageSeq.add(String.valueOf(rowIndex + 1));
                        } else {
                            needDeleteRows.add(rowIndex);
                        }
                    }
                    // When a saved row is selected, only the unsaved rows are deleted here and the
                    // operation is cancelled; when none is, the normal delete goes ahead.
                    if (!messageSeq.isEmpty()) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行已经保存了，不允许删除。", "FahDataValSetEdit_8", "fi-ai-formplugin", new Object[0]), String.join(",", messageSeq)));
                        int[] rows = new int[needDeleteRows.size()];

                        for (int i = 0; i < needDeleteRows.size(); ++i) {
                            rows[i] = needDeleteRows.get(i);
                        }

                        this.getModel().deleteEntryRows("entryentity", rows);
                        args.setCancel(true);
                    }
                }

        }
    }

    /**
     * After a successful "savedonothing" operation, it writes the header and rows in a new
     * transaction and then switches the form to edit mode.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("savedonothing".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Long id;
            try (TXHandle handle = TX.requiresNew("FahDataValSetEdit.save")){
                try {
                    id = save();
                } catch (Exception e) {
                    // Any failure rolls back the whole write, including save's delete of the old
                    // rows, and is rethrown.
                    handle.markRollback();
                    throw e;
                }
            }

            // Stores the new id and sets EDIT status. Caching the show parameter keeps isEdit true
            // on later requests.
            if (id != null && id != 0L) {
                this.getModel().setDataChanged(false);
                this.getModel().setValue("id", id);
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                if (this.getModel().getValue("struc") != null) {
                    this.getView().setEnable(false, new String[]{"struc"});
                }

                // Every current row now counts as saved: its number is locked and its index is
                // recorded in seqList.
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
                if (!entrys.isEmpty()) {
                    List<Integer> seqList = new LinkedList<>();
                    int size = entrys.size();

                    for (int i = 0; i < size; ++i) {
                        this.getView().setEnable(false, i, new String[]{"number_en"});
                        seqList.add(i);
                    }

                    this.getPageCache().put("seqList", SerializationUtils.serializeToBase64(seqList));
                }
            }

        }
    }

    /**
     * Writes the header, loaded in edit mode or created with a new sequence id, and then saves one
     * fah_flex_valueset record per grid row under it. Returns the header id.
     */
    private Long save() {
        //清除已录入的数据
        if(isEdit()){
            // Saved rows are not merged; they are all removed here and written again from the grid
            // below.
            DeleteServiceHelper.delete("fah_flex_valueset", new QFilter[]{new QFilter("valuesettypeid", "=", this.getModel().getValue("id"))});
        }
        Date now = new Date();
        Long parentId;
        DynamicObject head;
        if (this.isEdit()) {
            parentId = (Long)this.getModel().getValue("id");
            head = BusinessDataServiceHelper.loadSingle(parentId, "fah_valueset_type");
        } else {
            head = BusinessDataServiceHelper.newDynamicObject("fah_valueset_type");
            SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
            // Takes one new id from the "ai" route's sequence for fah_valueset_type.
            Long[] sequences = (Long[])sReader.getSequences(new Long[1], "fah_valueset_type", 1);
            parentId = sequences[0];
            head.set("id", parentId);
            head.set("creator", UserServiceHelper.getCurrentUserId());
            head.set("createtime", now);
        }
        head.set("name", this.getModel().getValue("name"));
        head.set("number", this.getModel().getValue("number"));
        head.set("description", this.getModel().getValue("description"));
        head.set("modifier", UserServiceHelper.getCurrentUserId());
        head.set("modifytime", now);
        head.set("struc", this.getModel().getValue("struc"));
        head.set("enable", this.getModel().getValue("enable"));
        SaveServiceHelper.save(new DynamicObject[]{head});
        List<DynamicObject> valueSetList = new LinkedList<>();
        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        List<String> fieldNumberList = this.getPageCache().get("fieldNumberList") == null ? Collections.emptyList() : (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("fieldNumberList"));
        HashMap<String, String> flexFieldNumMap = this.getPageCache().get("flexFieldNumMap") == null ? new HashMap<>() : (HashMap)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("flexFieldNumMap"));

        for (DynamicObject row : rows) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("fah_flex_valueset");
            entry.set("number", row.getString("number_en"));
            entry.set("name", row.getString("name_en"));
            entry.set("description", row.getString("description_en"));
            entry.set("enable", row.getString("enable_en"));
            // Grid seq starts at 1, so dseq starts at 0; afterBindData sorts by dseq to restore
            // the grid order.
            entry.set("dseq", row.getInt("seq") - 1);
            entry.set("valuesettypeid", parentId);
            // Empty dates are stored as the constant start and end dates from FahMappingConstant.
            Date effectDate = row.getDate("effectdate") == null ? FahMappingConstant.effectDate : row.getDate("effectdate");
            Date expireDate = row.getDate("expiredate") == null ? FahMappingConstant.expireDate : row.getDate("expiredate");
            entry.set("effectdate", effectDate);
            entry.set("expiredate", expireDate);

            if (this.getModel().getValue("struc") != null) {
                for (String fieldNumber : fieldNumberList) {
                    Object value = row.get(fieldNumber);
                    // Text values are stored as they are. A selected value-set record is stored by
                    // its number, which afterBindData turns back into an id; values of any other
                    // kind are not written.
                    if (value instanceof String) {
                        entry.set(flexFieldNumMap.get(fieldNumber), row.getString(fieldNumber));
                    } else if (value instanceof DynamicObject) {
                        entry.set(flexFieldNumMap.get(fieldNumber), row.getDynamicObject(fieldNumber).getString("number"));
                    }
                }
            }

            valueSetList.add(entry);
        }

        SaveServiceHelper.save(valueSetList.toArray(new DynamicObject[0]));
        return parentId;
    }
}
