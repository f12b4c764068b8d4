/*
 * Builds a dialog whose entry grid has one column per field of a flex structure, lets the user
 * fill rows, and returns them to the opener. initialize reads the fields of the structure named by
 * the strucid parameter, turns each into an Element, and puts the resulting EntryElement and
 * several lookup maps in the page cache. getEntityType, onGetControl and afterBindData each read
 * that cached EntryElement back to add entry properties to a cloned entity type, to supply
 * controls for column keys, and to build the grid. F7 selections go through FahValMapFilterUtil
 * with the eorg_id parameter and the cached maps. The btnok button serializes the rows to Base64,
 * returns them to the parent and closes the dialog.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.element.AccountElement;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.BooleanElement;
import kd.fi.v2.fah.element.ComboElement;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.MulComboElement;
import kd.fi.v2.fah.element.MulbasedataElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 批量新增分录
 **/
public class FahBatchAddEntry extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{ENTRYENTITY});

        //获取弹性结构字段
        DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
                "dseq,attnum,attname,attdatatype,refentity,fieldusagetype,reftypeid,reffieldnum,flexfieldnum",
                new QFilter[]{new QFilter("parentid", "=", Long.parseLong(((String) this.getView().getFormShowParameter().getCustomParam("strucid"))))},
                "fieldusagetype desc,dseq asc");

        // Rows arrive sorted by fieldusagetype descending, then dseq, and getElementList keeps
        // that order, so columns appear grouped by usage type and by display sequence within each
        // group. strucid must be a numeric string, or parseLong throws before anything is cached.
        LinkedList<Element> elementList = this.getElementList(fields);

        // new  entryElement
        this.cacheEntryElement(elementList);

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid is built from the cached EntryElement only after binding, and updateView then
        // refreshes the entry so the built columns appear.
        this.entryBuild();
        this.getView().updateView(ENTRYENTITY);

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // if you need to do get EntityType, maybe affect effect. you can do follow method;
        MainEntityType newMainType;
        MainEntityType oldMainType = e.getOriginalEntityType();
        try {
            // Registering properties on a clone leaves the type from getOriginalEntityType
            // unchanged. The clone is passed back through setNewEntityType.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()), new Object[0]);
        }
        // The form's entity must contain an entry named entryentity; the cached element adds its
        // column properties to this entry type.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);

        // get entryElement
        EntryElement entryElement = this.getEntryElement();

        // registerEntryElement
        entryElement.registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        // get entryElement
        EntryElement entryElement = this.getEntryElement();

        // A copy is made so that adding the entry element itself does not change its item list;
        // that addition lets the grid key entryentity resolve to a control as well.
        List<Element> items = new ArrayList<>(entryElement.getItems());
        items.add(entryElement);

        // The first element whose name equals the requested key wins. For example, the key
        // "basedata_abc" matches the BaseDataElement built for attnum "ABC". If no element
        // matches, the event's control is left unset.
        Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        Control control = null;
        if (first.isPresent()) {
            Element element = first.get();
            control = element.getControl(this.getView());
            e.setControl(control);
        }
    }

    /**
     * Maps each structure row to an Element by its attdatatype, giving the column key a type
     * prefix. It fills the lookup maps that it caches at the end, then appends three fixed
     * columns.
     */
    private LinkedList<Element> getElementList(DynamicObjectCollection collection) {
        LinkedList<Element> entryElementList = new LinkedList<>();
        // Maps usage type to a list of {column key, DataValueTypeEnum} pairs, one pair per
        // structure row.
        Map<Integer, LinkedList<Object[]>> fieldNumberMap = new HashMap<>(2);
        Map<String, Long> assistMap = new HashMap<>(4);
        Map<String, String> basedataForF7Map = new HashMap<>(4);
        Map<String, Long> accountMap = new HashMap<>(4);
        Map<String, Long> fahValueSetMap = new HashMap<>(4);//值集字段
        // Two maps, one per usage type index 0 or 1, each mapping a column key to the row's
        // flexfieldnum.
        Map<String, String>[] flexFieldNumMap = new Map[]{new HashMap<String, String>(8), new HashMap<String, String>(8)};
        // Keys of the columns that getMapDataFromEntry reads back. Rows that produce no element
        // are never added here.
        List<String> controlList = new LinkedList<>();
        // Item type of mulbasedatafield inside the entry of fah_getmulbasedata. Every multi-select
        // element below shares it as its row type.
        DynamicObjectType mulBasedataProp = ((MulBasedataProp)
                ((EntryProp) EntityMetadataCache.getDataEntityType("fah_getmulbasedata").getProperty(ENTRYENTITY))
                        .getDynamicCollectionItemPropertyType().getProperty("mulbasedatafield"))
                .getDynamicCollectionItemPropertyType();

        for (DynamicObject field : collection) {
            String flexfieldnum = field.getString("flexfieldnum");
            // The key is lower-cased before prefixing, so attnum "ABC" of a BaseProp field becomes
            // the key "basedata_abc".
            String fieldNumber = field.getString("attnum").toLowerCase();
            String fieldName = field.getString("attname");
            String refEntity = field.getString("refentity");
            Long reftypeid = field.getLong("reftypeid");
            String attdatatype = field.getString("attdatatype");
            DataValueTypeEnum type = DataValueTypeEnum.getEnum(attdatatype);
            // Usage type 1 selects multi-value elements (MulbasedataElement or MulComboElement),
            // so a cell can hold several values. All other usage types get single-value elements.
            boolean isInput = field.getInt("fieldusagetype") == 1;
            String flexFieldType = field.getString("fieldusagetype");
            // Each case prefixes the key by data type, so the same attnum under two types gives
            // two different keys. Types with no case fall to default and produce no element or
            // column, but are still recorded after the switch under the unprefixed key.
            switch (type) {
                case String:
                    TextElement textElement = new TextElement(fieldNumber, fieldName, ENTRYENTITY);
                    textElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(textElement);
                    controlList.add(fieldNumber);
                    break;
                case BaseProp:
                    if (isInput) {
                        MulbasedataElement mulbasedataElement = new MulbasedataElement("basedata_" + fieldNumber, fieldName, refEntity, ENTRYENTITY, mulBasedataProp);
                        mulbasedataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulbasedataElement);
                    } else {
                        BaseDataElement baseDataElement = new BaseDataElement("basedata_" + fieldNumber, fieldName, refEntity, ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                    }

                    fieldNumber = "basedata_" + fieldNumber;
                    controlList.add(fieldNumber);
                    // Base data columns record their referenced entity for F7 filtering.
                    // Assistant, value-set and account columns record their reftypeid in separate
                    // maps instead.
                    basedataForF7Map.put(fieldNumber, refEntity);
                    break;
                case AssistProp:
                    if (isInput) {
                        MulbasedataElement mulbasedataElement = new MulbasedataElement("assistant_" + fieldNumber, fieldName, "bos_assistantdata_detail", ENTRYENTITY, mulBasedataProp);
                        mulbasedataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulbasedataElement);
                    } else {
                        BaseDataElement baseDataElement = new BaseDataElement("assistant_" + fieldNumber, fieldName, "bos_assistantdata_detail", ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                    }

                    fieldNumber = "assistant_" + fieldNumber;
                    assistMap.put(fieldNumber, reftypeid);
                    controlList.add(fieldNumber);
                    break;
                case FahValueSet:
                    if (isInput) {
                        MulbasedataElement mulbasedataElement = new MulbasedataElement("valueset_" + fieldNumber, fieldName, "fah_flex_valueset", ENTRYENTITY, mulBasedataProp);
                        mulbasedataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulbasedataElement);
                    } else {
                        BaseDataElement baseDataElement = new BaseDataElement("valueset_" + fieldNumber, fieldName, "fah_flex_valueset", ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                    }
                    fieldNumber = "valueset_" + fieldNumber;
                    fahValueSetMap.put(fieldNumber, reftypeid);
                    controlList.add(fieldNumber);
                    break;

                // Both branches reference bd_accountview, but the single-value branch uses
                // AccountElement rather than BaseDataElement.
                case Kingdee_AccountTable:
                    if (isInput) {
                        MulbasedataElement mulbasedataElement = new MulbasedataElement("accounttable_" + fieldNumber, fieldName, "bd_accountview", ENTRYENTITY, mulBasedataProp);
                        mulbasedataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulbasedataElement);
                    } else {
                        //对接科目表使用的基础资料是“科目视图”
                        AccountElement baseDataElement = new AccountElement("accounttable_" + fieldNumber, fieldName, "bd_accountview", ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                    }
                    fieldNumber = "accounttable_" + fieldNumber;
                    accountMap.put(fieldNumber, reftypeid);
                    controlList.add(fieldNumber);
                    break;
                case Kingdee_AcctAssistDim:
                    // The row of bd_asstacttype for reftypeid decides the reference. Valuetype "1"
                    // refers to the base data entity in valuesource. Valuetype "2" refers to
                    // assistant data of the given assistanttype.
                    DynamicObject temp = BusinessDataServiceHelper.loadSingle("bd_asstacttype",
                            "valuetype,valuesource,assistanttype",
                            new QFilter[]{new QFilter("id", "=", reftypeid)});
                    if (temp != null && "1".equals(temp.getString("valuetype"))) {
                        // For this valuetype, valuesource_id names the entity the element
                        // references, and it is also what goes into basedataForF7Map.
                        String basedataTypeId = temp.getString("valuesource_id");
                        if (isInput) {
                            MulbasedataElement mulbasedataElement = new MulbasedataElement("acctassistdim_" + fieldNumber, fieldName, basedataTypeId, ENTRYENTITY, mulBasedataProp);
                            mulbasedataElement.setFlexFieldType(flexFieldType);
                            entryElementList.add(mulbasedataElement);
                        } else {
                            BaseDataElement baseDataElement = new BaseDataElement("acctassistdim_" + fieldNumber, fieldName, basedataTypeId, ENTRYENTITY);
                            baseDataElement.setFlexFieldType(flexFieldType);
                            entryElementList.add(baseDataElement);
                        }
                        fieldNumber = "acctassistdim_" + fieldNumber;
                        basedataForF7Map.put(fieldNumber, basedataTypeId);

                    } else if (temp != null && "2".equals(temp.getString("valuetype"))) {
                        if (isInput) {
                            MulbasedataElement mulbasedataElement = new MulbasedataElement("acctassistdim_" + fieldNumber, fieldName, "bos_assistantdata_detail", ENTRYENTITY, mulBasedataProp);
                            mulbasedataElement.setFlexFieldType(flexFieldType);
                            entryElementList.add(mulbasedataElement);
                        } else {
                            BaseDataElement baseDataElement = new BaseDataElement("acctassistdim_" + fieldNumber, fieldName, "bos_assistantdata_detail", ENTRYENTITY);
                            baseDataElement.setFlexFieldType(flexFieldType);
                            entryElementList.add(baseDataElement);
                        }
                        fieldNumber = "acctassistdim_" + fieldNumber;
                        assistMap.put(fieldNumber, temp.getLong("assistanttype_id"));
                    } else {
                        break;
                    }
                    controlList.add(fieldNumber);
                    break;
                // Cash flow and drop-down columns add a control key but no entry to any F7 map.
                case Kingdee_CashFlow:
                    if (isInput) {
                        MulbasedataElement mulbasedataElement = new MulbasedataElement("cashflow_" + fieldNumber, fieldName, "gl_cashflowitem", ENTRYENTITY, mulBasedataProp);
                        mulbasedataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulbasedataElement);
                    } else {
                        BaseDataElement baseDataElement = new BaseDataElement("cashflow_" + fieldNumber, fieldName, "gl_cashflowitem", ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                    }

                    fieldNumber = "cashflow_" + fieldNumber;
                    controlList.add(fieldNumber);
                    break;
                case Kingdee_BillDropDownList:
                    // The drop-down element receives refentity and reffieldnum together; the
                    // "billdropdownlist_" prefix is what getMapDataFromEntry checks to split
                    // multi-values.
                    String refFieldNum = field.getString("reffieldnum");
                    if (isInput) {
                        MulComboElement mulComboElement = new MulComboElement("billdropdownlist_" + fieldNumber, fieldName, ENTRYENTITY, refEntity, refFieldNum, false);
                        mulComboElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(mulComboElement);
                    } else {
                        ComboElement comboElement = new ComboElement("billdropdownlist_" + fieldNumber, fieldName, ENTRYENTITY, refEntity, refFieldNum, false);
                        comboElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(comboElement);
                    }

                    fieldNumber = "billdropdownlist_" + fieldNumber;
                    controlList.add(fieldNumber);
                    break;
                default:
                    break;
            }
            // The key recorded here is the prefixed one, unless the type matched no case or the
            // account-assist row was unusable.
            fieldNumberMap.computeIfAbsent(field.getInt("fieldusagetype"), v -> new LinkedList<>()).add(new Object[]{fieldNumber, type});

            // Indexing by usage type only works for values 0 and 1, the two slots of the array.
            flexFieldNumMap[field.getInt("fieldusagetype")].put(fieldNumber, flexfieldnum);
        }
        // key fields
        DateElement effectDate = new DateElement("effectdate", ResManager.loadKDString("开始日期", "FahBatchAddEntry_0", "fi-ai-formplugin", new Object[0]), ENTRYENTITY);
        entryElementList.add(effectDate);
        DateElement expireDate = new DateElement("expiredate", ResManager.loadKDString("结束日期", "FahBatchAddEntry_1", "fi-ai-formplugin", new Object[0]), ENTRYENTITY);
        entryElementList.add(expireDate);
        BooleanElement enable = new BooleanElement("enable_en", ResManager.loadKDString("启用", "FahBatchAddEntry_2", "fi-ai-formplugin", new Object[0]), ENTRYENTITY);
        entryElementList.add(enable);

        // cache information
        this.getPageCache().put("assistMap", SerializationUtils.serializeToBase64(assistMap));
        this.getPageCache().put("accountMap", SerializationUtils.serializeToBase64(accountMap));
        this.getPageCache().put("fahValueSetMap", SerializationUtils.serializeToBase64(fahValueSetMap));
        this.getPageCache().put("basedataForF7Map", SerializationUtils.serializeToBase64(basedataForF7Map));
        this.getPageCache().put("controlList", SerializationUtils.toJsonString(controlList));
        this.getPageCache().put("flexFieldNumMap", SerializationUtils.toJsonString(flexFieldNumMap));
        this.getPageCache().put("fieldNumberMap", SerializationUtils.serializeToBase64(fieldNumberMap));
        return entryElementList;
    }

    private EntryElement cacheEntryElement(LinkedList<Element> elementList) {
        EntryElement entryElement = new EntryElement(ENTRYENTITY);
        entryElement.setItems(elementList);
        // Later calls get a new deserialized copy each time, so changes to a returned element are
        // not written back to the cache.
        this.getPageCache().put("entryentity_element", SerializationUtils.serializeToBase64(entryElement));
        return entryElement;

    }

    public void entryBuild() {
        EntryElement entryElement = this.getEntryElement();

        entryElement.build(this.getView());

    }

    private EntryElement getEntryElement() {
        String elements = this.getPageCache().get("entryentity_element");
        // On a cache miss, an empty entry element is cached and returned. Callers then get a grid
        // with no columns rather than null.
        if (elements == null) {
            LinkedList<Element> elementList = new LinkedList<>();
            return this.cacheEntryElement(elementList);
        } else {
            return (EntryElement) SerializationUtils.deSerializeFromBase64(elements);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This registers F7 handling through FahValMapFilterUtil with this plugin as the
        // BeforeF7SelectListener, and adds a click listener for btnok.
        FahValMapFilterUtil.registerListener(this.getView(), this.getPageCache(), this);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object eorgId = this.getView().getFormShowParameter().getCustomParam("eorg_id");
        // eorg_id is turned into its string form before parsing, so either a Long or a numeric
        // string works.
        FahValMapFilterUtil.beforeF7Select(evt, Long.parseLong(String.valueOf(eorgId)), this.getPageCache(), true);
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            // The parent receives a Base64 string and must deserialize it to get the list of row
            // maps.
            this.getView().returnDataToParent(getMapDataFromEntry(entryentity));
            this.getView().close();
        }
    }

    /**
     * Builds one map per grid row, keyed by column key, plus the three fixed fields. The list is
     * then serialized to Base64.
     */
    private String getMapDataFromEntry(DynamicObjectCollection entryentity) {

        // return data
        List<Map<String, Object>> rowListS = new LinkedList<>();
        // Only keys in controlList are read, so fields that produced no element never appear in
        // the result.
        List<String> controlList = SerializationUtils.fromJsonString(this.getPageCache().get("controlList"), List.class);
        for (DynamicObject row : entryentity) {
            Map<String, Object> rowDataMap = new HashMap<>();
            for (String controlNumber : controlList) {
                Object value = row.get(controlNumber);
                // Drop-down values with a comma are split, and empty pieces are dropped. For
                // example ",1,2," splits to "", "1", "2" and yields the list [1, 2]. A value
                // without a comma is stored as it is.
                if (controlNumber.startsWith("billdropdownlist_")) {
                    if (value.toString().contains(",")) {
                        String[] downValues = value.toString().split(",");
                        List<String> idList = new LinkedList<>();
                        for (String downValue : downValues) {
                            if (!StringUtils.isEmpty(downValue)) {
                                idList.add(downValue);
                            }
                        }
                        rowDataMap.put(controlNumber, idList);
                    } else {
                        rowDataMap.put(controlNumber, value);
                    }
                } else if (value instanceof String) {
                    rowDataMap.put(controlNumber, value);
                } else if (value instanceof DynamicObject) {
                    rowDataMap.put(controlNumber, value);
                } else if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).size() > 0) {
                    if (((DynamicObjectCollection) value).size() > 1) {
                        List<Object> idList = new LinkedList<>();
                        for (DynamicObject valueLine : (DynamicObjectCollection) value) {
                            idList.add(valueLine.get("fbasedataid"));
                        }
                        rowDataMap.put(controlNumber, idList);
                    } else {
                        rowDataMap.put(controlNumber, ((DynamicObjectCollection) value).get(0).get("fbasedataid"));
                    }
                }
            }

            // The fixed fields are always put, even when empty.
            rowDataMap.put("effectdate", row.getDate("effectdate"));
            rowDataMap.put("expiredate", row.getDate("expiredate"));
            rowDataMap.put("enable_en", row.getBoolean("enable_en"));
            rowListS.add(rowDataMap);
        }

        return SerializationUtils.serializeToBase64(rowListS);
    }

}
