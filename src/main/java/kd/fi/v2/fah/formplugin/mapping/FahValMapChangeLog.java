/*
 * Shows the change history of flexible mapping values in a grid whose columns are built at
 * runtime. During initialize the plugin reads the flex structure fields for the "strucid"
 * parameter and turns each field into a UI element. It stores the element tree and several lookup
 * maps in the page cache. getEntityType and onGetControl read that cached tree to register entry
 * properties and supply controls. afterBindData builds the grid and queries the history table for
 * the "typeid" mapping type. It converts stored value set, account and cash flow codes to ids in
 * batches, then fills one entry row per result row.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.element.AccountElement;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.ComboElement;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.DateTimeElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Keeps no instance fields beyond the constant; everything handed between lifecycle events goes
 * through the page cache as serialized strings, so every reader must use the same serializer as
 * the writer.
 */
public class FahValMapChangeLog extends AbstractFormPlugin {
    /**
     * Key of the single entry grid; it serves as the custom control key, the entity name looked up
     * in getEntityType and the parent name of every element.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the grid as a custom control is what makes the framework call onGetControl
        // for it.
        getView().addCustomControls(new String[]{ENTRYENTITY});
        // Long.parseLong throws NumberFormatException when "strucid" is absent or not numeric.
        // Rows come ordered by usage type descending, then by dseq, and getElementList adds
        // columns in that order.
        DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
                "dseq,attnum,attname,attdatatype,refentity,fieldusagetype,reftypeid,reffieldnum,flexfieldnum",
                new QFilter[]{new QFilter("parentid", QCP.equals, Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("strucid")))},
                "fieldusagetype desc,dseq asc");

        // getElementList also fills the page cache maps ("flexFieldNumMap", "fahValueSetMap" and
        // others) that queryMapVal and afterBindData read later, so it must run here, before data
        // binding.
        LinkedList<Element> elementList = getElementList(fields);
        cacheEntryElement(elementList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid has to be built from the cached element tree before rows are created, otherwise
        // the dynamic field keys set below would not exist.
        entryBuild();
        this.getView().updateView(ENTRYENTITY);

        // Index 0 maps grid field keys of usage type 0 to history-table column names read through
        // the "mapvalout" alias; index 1 does the same for usage type 1 through "mapvalin".
        HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(this.getPageCache().get("flexFieldNumMap"), HashMap[].class);

        // The cast requires "typeid" to be passed as a Long object; another type fails with
        // ClassCastException.
        DataSet mapVals = queryMapVal((Long) this.getView().getFormShowParameter().getCustomParam("typeid"), 1L);
        // getValueMapList consumes the first iterator to gather every code, so the copy supplies
        // the second pass that fills the rows.
        DataSet mapValsNew = mapVals.copy();//设置分录副本集，用于循环填写分录数据使用

        Iterator<Row> iterator = mapVals.iterator();
        List<Map> valueMapList = getValueMapList(iterator);

        Iterator<Row> iteratorNew = mapValsNew.iterator();
        // Row index: createNewEntryRow appends, so after n rows the newest row has index n-1,
        // which i holds until the increment at the end of the loop.
        int i = 0;

        // Maps each "valueset_" field key to its value set type id, which is needed because value
        // set codes are only unique within a type.
        HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(("fahValueSetMap")));
        this.getModel().beginInit();
        while (iteratorNew.hasNext()) {
            this.getModel().createNewEntryRow(ENTRYENTITY);//新增分录行
            Row mapVal = iteratorNew.next();
            int serialNumber = mapVal.getInteger("serialnumber");

            this.getModel().setValue("effectdate", FahMappingUtils.dateIsEquals(mapVal.getDate("effectdate"), true), i);
            this.getModel().setValue("expiredate", FahMappingUtils.dateIsEquals(mapVal.getDate("expiredate"), false), i);
            this.getModel().setValue("serialnumber", serialNumber, i);
            this.getModel().setValue("user", mapVal.getLong("modifierid"), i);
            this.getModel().setValue("eorg", mapVal.getLong("fownorgid"), i);
            this.getModel().setValue("date", mapVal.getDate("modifytime"), i);
            this.getModel().setValue("changetype", mapVal.getString("fchangetype"), i);
            this.getModel().setValue("createtime", mapVal.getString("fcreatetime"), i);
            this.getModel().setValue("createuser", mapVal.getString("fcreatorid"), i);

            // 取一些常用的Map模型
            Map<String, Long> accountMap = valueMapList.get(0);
            // The indexes follow the fixed order in which getValueMapList adds the maps: 0
            // accounts, 1 cash flow items, 2 value sets grouped by type id.
            Map<String, Long> cashFlowItemMap = valueMapList.get(1);
            Map<Long, HashMap<String, Long>> valueSetMap = valueMapList.get(2);
            //先填写转出字段
            for (Map.Entry<String, String> entrySet : flexFieldNum[0].entrySet()) {
                // The field key carries its type prefix, and the value is read through the quoted
                // alias "mapvalout.<column>" that queryMapVal selects.
                String cloumnNumber = entrySet.getKey();
                Object cloumnValue = mapVal.get("mapvalout." + entrySet.getValue());
                long cloumnId = 0L;
                //按编码换成对应资料的id
                if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
                    Long valueTypeId = fahValueSetMap.get(cloumnNumber);
                    if (!valueSetMap.isEmpty() && valueSetMap.get(valueTypeId) != null && (valueSetMap.get(valueTypeId).get(cloumnValue) != null)) {
                        cloumnId = valueSetMap.get(valueTypeId).get(cloumnValue);
                    }
                } else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
                    if (!accountMap.isEmpty() && accountMap.get(cloumnValue) != null) {
                        cloumnId = accountMap.get(cloumnValue);
                    }
                } else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
                    if (!cashFlowItemMap.isEmpty() && cashFlowItemMap.get(cloumnValue) != null) {
                        cloumnId = cashFlowItemMap.get(cloumnValue);
                    }
                }

                // An id of 0 means no lookup applied or none matched, so the stored value is
                // written unchanged. This covers text, combo, basedata_, assistant_ and
                // acctassistdim_ fields as well as unmatched codes.
                if (cloumnId != 0L) {
                    this.getModel().setValue(cloumnNumber, cloumnId, i);
                } else {
                    this.getModel().setValue(cloumnNumber, cloumnValue, i);
                }

            }
            //获取mapvalin
            for (Map.Entry<String, String> entrySet : flexFieldNum[1].entrySet()) {
                String cloumnNumber = entrySet.getKey();
                Object cloumnValue = mapVal.get("mapvalin." + entrySet.getValue());
                // Unlike the first loop, empty values of usage type 1 are skipped, so those cells
                // keep their new-row defaults instead of receiving an empty value.
                if (StringUtils.isEmpty(cloumnValue)) {
                    continue;
                }
                long cloumnId = 0L;
                if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
                    Long valueTypeId = fahValueSetMap.get(cloumnNumber);
                    if (!valueSetMap.isEmpty() && valueSetMap.get(valueTypeId) != null && (valueSetMap.get(valueTypeId).get(cloumnValue) != null)) {
                        cloumnId = valueSetMap.get(valueTypeId).get(cloumnValue);
                    }
                } else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
                    if (!accountMap.isEmpty() && accountMap.get(cloumnValue) != null) {
                        cloumnId = accountMap.get(cloumnValue);
                    }
                } else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue) && !cashFlowItemMap.isEmpty() && cashFlowItemMap.get(cloumnValue) != null) {
                    cloumnId = cashFlowItemMap.get(cloumnValue);
                }

                if (cloumnId != 0L) {
                    this.getModel().setValue(cloumnNumber, cloumnId, i);
                } else {
                    this.getModel().setValue(cloumnNumber, cloumnValue, i);
                }
            }
            i++;
        }
        this.getModel().endInit();
        // Refreshes the grid again after endInit so the rows filled during initialization are
        // shown.
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 将分录所需基础资料的Code、Id映射保存到一个Map中
     */
    private List<Map> getValueMapList(Iterator<Row> iterator) {
        // The caller reads the result by position, so the add order at the end of this method is
        // part of its contract.
        List<Map> valueMapList = new ArrayList<>(3);
        Set<String> accountSet = new HashSet<>();
        Set<String> cashFlowItemSet = new HashSet<>();
        // Value set codes are gathered into one OR filter of (code, type id) pairs so a single
        // query resolves them all. It stays null when no value set value occurs, and that null
        // skips the query below.
        QFilter valueSetqFilter = null;
        HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(this.getPageCache().get("flexFieldNumMap"), HashMap[].class);
        HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(("fahValueSetMap")));
        while (iterator.hasNext()) {
            Row mapVal = iterator.next();
            for (Map.Entry<String, String> entrySet : flexFieldNum[0].entrySet()) {
                String cloumnNumber = entrySet.getKey();
                Object cloumnValue = mapVal.get("mapvalout." + entrySet.getValue());
                if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
                    if (valueSetqFilter == null) {
                        // Each code is ANDed with its own type id, so the same code in two value
                        // set types matches only the intended record.
                        valueSetqFilter = new QFilter("number", QCP.equals, cloumnValue).and(new QFilter("valuesettypeid.id", QCP.equals, fahValueSetMap.get(cloumnNumber)));
                    } else {
                        valueSetqFilter.or(new QFilter("number", QCP.equals, cloumnValue).and(new QFilter("valuesettypeid.id", QCP.equals, fahValueSetMap.get(cloumnNumber))));
                    }
                } else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
                    // The cast needs the column value to be a String. Sets drop repeated codes, so
                    // many rows sharing an account code add it to the query once.
                    accountSet.add((String) cloumnValue);
                } else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
                    cashFlowItemSet.add((String) cloumnValue);
                }
            }
            // Repeats the gathering of the first loop for the usage type 1 columns read through
            // the "mapvalin" alias.
            for (Map.Entry<String, String> entrySet : flexFieldNum[1].entrySet()) {
                String cloumnNumber = entrySet.getKey();
                Object cloumnValue = mapVal.get("mapvalin." + entrySet.getValue());
                if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
                    if (valueSetqFilter == null) {
                        valueSetqFilter = new QFilter("number", QCP.equals, cloumnValue).and(new QFilter("valuesettypeid.id", QCP.equals, fahValueSetMap.get(cloumnNumber)));
                    } else {
                        valueSetqFilter.or(new QFilter("number", QCP.equals, cloumnValue).and(new QFilter("valuesettypeid.id", QCP.equals, fahValueSetMap.get(cloumnNumber))));
                    }
                } else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
                    accountSet.add((String) cloumnValue);
                } else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
                    cashFlowItemSet.add((String) cloumnValue);
                }
            }
        }
        Map<String, Long> accountMap = new HashMap<>();
        Map<String, Long> cashFlowItemMap = new HashMap<>();
        Map<Long, HashMap<String, Long>> valueSetMap = new HashMap<>();
        // Queries run only when codes were collected; otherwise the maps stay empty, which the
        // isEmpty checks in afterBindData account for.
        if (!accountSet.isEmpty()) {
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "number,id",
                    new QFilter[]{new QFilter("number", "in", accountSet)});
            for (DynamicObject account : accounts) {
                // If several accounts share a number, the later row of the result overwrites the
                // earlier id in the map.
                accountMap.put(account.getString("number"), account.getLong("id"));
            }
        }
        if (!cashFlowItemSet.isEmpty()) {
            DynamicObjectCollection cashFlowItems = QueryServiceHelper.query("gl_cashflowitem", "number,id",
                    new QFilter[]{new QFilter("number", "in", cashFlowItemSet)});
            for (DynamicObject cashFlowItem : cashFlowItems) {
                cashFlowItemMap.put(cashFlowItem.getString("number"), cashFlowItem.getLong("id"));
            }
        }
        if (valueSetqFilter != null) {
            DynamicObjectCollection valueSets = QueryServiceHelper.query("fah_flex_valueset", "valuesettypeid,number,id",
                    new QFilter[]{valueSetqFilter});
            for (DynamicObject valueSet : valueSets) {
                // Groups ids by type, for example rows (7,"A01",100), (7,"A02",101), (8,"A01",200)
                // give {7:{A01:100, A02:101}, 8:{A01:200}}.
                valueSetMap.computeIfAbsent(valueSet.getLong("valuesettypeid"), v -> new HashMap<>()).put(valueSet.getString("number"), valueSet.getLong("id"));
            }
        }
        valueMapList.add(accountMap);
        valueMapList.add(cashFlowItemMap);
        valueMapList.add(valueSetMap);
        return valueMapList;
    }

    /**
     * @param mapTypeId 映射表类型id
     * @param groupId   映射表组id
     */
    public DataSet queryMapVal(Long mapTypeId, Long groupId) {
        // Depends on getElementList having cached "flexFieldNumMap"; without it the lookup yields
        // null and the loops below fail.
        HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(this.getPageCache().get("flexFieldNumMap"), HashMap[].class);


        SqlBuilder sql = new SqlBuilder();
        // Audit columns come from the usage type 1 side, while modifier and owning organization
        // come from the usage type 0 side.
        sql.append("SELECT mapvalin.fmodifytime modifytime,mapvalin.fcreatetime fcreatetime,mapvalin.fcreatorid fcreatorid,mapvalin.fchangetype fchangetype," +
                "mapvalout.fmodifierid modifierid,mapvalout.fownorgid fownorgid," +
                "mapvalin.feffectdate effectdate,mapvalin.fstatus status,mapvalin.fexpiredate expiredate,mapvalin.fenable enable_en,mapvalin.fserialnumber serialnumber ", new Object[0]);

        for (Map.Entry<String, String> entrySet : flexFieldNum[0].entrySet()) {
            // Each flex column is aliased with its quoted, dotted name, for example column fval1
            // becomes alias "mapvalout.fval1", which afterBindData and getValueMapList use to read
            // the value.
            sql.append(", mapvalout." + entrySet.getValue(), new Object[0]).append("\"mapvalout." + entrySet.getValue() + "\"", new Object[0]);
        }

        for (Map.Entry<String, String> entrySet : flexFieldNum[1].entrySet()) {
            sql.append(", mapvalin." + entrySet.getValue(), new Object[0]).append("\"mapvalin." + entrySet.getValue() + "\"", new Object[0]);
        }
        // Self-join on the history table: usage type 0 rows pair with usage type 1 rows that share
        // serial number, group and modify time, so each result row is one recorded change with
        // both sides.
        sql.append("FROM t_fah_flex_mapval_his mapvalin,t_fah_flex_mapval_his mapvalout", new Object[0])
                .append("WHERE mapvalin.fmaptypeid = ? ", new Object[]{mapTypeId})
                .append("AND mapvalout.fmaptypeid = ?", new Object[]{mapTypeId})
                .append("AND mapvalin.fserialnumber = mapvalout.fserialnumber AND mapvalout.fmapvaluetype ='0' AND mapvalin.fmapvaluetype ='1'",
                        new Object[0]).append("AND mapvalin.fgroupid = mapvalout.fgroupid and mapvalin.fmodifytime = mapvalout.fmodifytime", new Object[0]);

        //按修改时间倒序
        sql.append("order by mapvalin.fmodifytime desc", new Object[0]);
        // Runs on the "ai" route; the returned DataSet is iterated by afterBindData.
        return DB.queryDataSet("FahValMapEdit", DBRoute.of("ai"), sql);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone so that adding the dynamic fields leaves the original entity type
        // untouched.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // Wraps the clone failure in a KDException with an error code and the original
            // message.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()));
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
        // Adds one entry property per cached element. If the cache is still empty, getEntryElement
        // returns an empty element and no dynamic fields are added.
        getEntryElement().registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        EntryElement entryElement = this.getEntryElement();
        // The grid element itself is added to its items so the grid key is also matched by name.
        List<Element> items = new ArrayList(entryElement.getItems());
        items.add(entryElement);
        // The first element whose name equals the requested key supplies the control; an unmatched
        // key leaves the control unset.
        Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        Control control = null;
        if (first.isPresent()) {
            Element element = (Element) first.get();
            control = element.getControl(this.getView());
            e.setControl(control);
        }
    }

    private LinkedList<Element> getElementList(DynamicObjectCollection collection) {
        LinkedList<Element> entryElementList = new LinkedList<>();
        // Fixed columns come first, then one column per flex field in query order, then the effect
        // and expire dates added after the loop.
        entryElementList.add(new BaseDataElement("createuser", ResManager.loadKDString("创建人", "FahValMapChangeLog_7", "fi-ai-formplugin", new Object[0]), "bos_user", ENTRYENTITY));
        entryElementList.add(new DateTimeElement("createtime", ResManager.loadKDString("创建时间", "FahValMapChangeLog_8", "fi-ai-formplugin", new Object[0]), ENTRYENTITY));
        entryElementList.add(new ComboElement("changetype", ResManager.loadKDString("变动类型", "FahValMapChangeLog_0", "fi-ai-formplugin", new Object[0]), ENTRYENTITY, "fah_flex_mapval", "changetype", false));
        entryElementList.add(new BaseDataElement("user", ResManager.loadKDString("操作人", "FahValMapChangeLog_1", "fi-ai-formplugin", new Object[0]), "bos_user", ENTRYENTITY));
        entryElementList.add(new DateTimeElement("date", ResManager.loadKDString("操作时间", "FahValMapChangeLog_2", "fi-ai-formplugin", new Object[0]), ENTRYENTITY));

        entryElementList.add(new TextElement("serialnumber", ResManager.loadKDString("流水号", "FahValMapChangeLog_3", "fi-ai-formplugin", new Object[0]), ENTRYENTITY));
        entryElementList.add(new BaseDataElement("eorg", ResManager.loadKDString("适用组织", "FahValMapChangeLog_4", "fi-ai-formplugin", new Object[0]), "bos_org", ENTRYENTITY, false, false));

        // Groups [field key, value type] pairs by usage type for the page cache.
        Map<Integer, LinkedList<Object[]>> fieldNumberMap = new HashMap(2);
        Map<String, Long> assistMap = new HashMap(4);
        Map<String, Long> accountMap = new HashMap(4);
        Map<String, Long> fahValueSetMap = new HashMap(4);
        // One map per usage type, indexed by fieldusagetype, so that value must be 0 or 1 or the
        // put below throws ArrayIndexOutOfBoundsException.
        HashMap<String, String>[] flexFieldNumMap = new HashMap[]{new HashMap(), new HashMap()};


        Set<String> controlSet = new HashSet();

        for (DynamicObject field : collection) {
            String flexfieldnum = field.getString("flexfieldnum");
            // Keys are lowercased, and every type except String gets a type prefix. The prefixes
            // ("valueset_", "accounttable_", "cashflow_") are what afterBindData uses to choose a
            // lookup.
            String fieldNumber = field.getString("attnum").toLowerCase();
            String fieldName = field.getString("attname");
            String refEntity = field.getString("refentity");
            Long reftypeid = field.getLong("reftypeid");
            String attdatatype = field.getString("attdatatype");
            DataValueTypeEnum type = DataValueTypeEnum.getEnum(attdatatype);
            String flexFieldType = field.getString("fieldusagetype");
            // Switching on a null enum throws NullPointerException. A type with no case adds no
            // element but is still recorded in both maps under its bare key.
            switch (type) {
                case String:
                    TextElement textElement = new TextElement(fieldNumber, fieldName, ENTRYENTITY);
                    textElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(textElement);
                    controlSet.add(fieldNumber);
                    break;
                case BaseProp:
                    BaseDataElement baseDataElement = new BaseDataElement("basedata_" + fieldNumber, fieldName, refEntity, ENTRYENTITY);
                    baseDataElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(baseDataElement);
                    fieldNumber = "basedata_" + fieldNumber;
                    controlSet.add(fieldNumber);
                    break;
                case AssistProp:
                    baseDataElement = new BaseDataElement("assistant_" + fieldNumber, fieldName, "bos_assistantdata_detail", ENTRYENTITY);
                    baseDataElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(baseDataElement);
                    fieldNumber = "assistant_" + fieldNumber;
                    assistMap.put(fieldNumber, reftypeid);
                    controlSet.add(fieldNumber);
                    break;
                case FahValueSet:
                    baseDataElement = new BaseDataElement("valueset_" + fieldNumber, fieldName, "fah_flex_valueset", ENTRYENTITY);
                    baseDataElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(baseDataElement);
                    fieldNumber = "valueset_" + fieldNumber;
                    fahValueSetMap.put(fieldNumber, reftypeid);
                    controlSet.add(fieldNumber);
                    break;
                case Kingdee_AccountTable:
                    AccountElement accountElement = new AccountElement("accounttable_" + fieldNumber, fieldName, "bd_accountview", ENTRYENTITY);
                    accountElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(accountElement);
                    fieldNumber = "accounttable_" + fieldNumber;
                    accountMap.put(fieldNumber, reftypeid);
                    controlSet.add(fieldNumber);
                    break;
                case Kingdee_AcctAssistDim:
                    // Account assist dimensions depend on their type record: value type "1" uses
                    // its value source entity, and "2" uses assistant data and records the
                    // assistant type in assistMap.
                    DynamicObject temp = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "valuetype,valuesource,assistanttype", new QFilter[]{new QFilter("id", QCP.equals, reftypeid)});
                    if (temp != null && "1".equals(temp.getString("valuetype"))) {
                        baseDataElement = new BaseDataElement("acctassistdim_" + fieldNumber, fieldName, temp.getString("valuesource_id"), ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                        fieldNumber = "acctassistdim_" + fieldNumber;
                    } else if (temp != null && "2".equals(temp.getString("valuetype"))) {
                        baseDataElement = new BaseDataElement("acctassistdim_" + fieldNumber, fieldName, "bos_assistantdata_detail", ENTRYENTITY);
                        baseDataElement.setFlexFieldType(flexFieldType);
                        entryElementList.add(baseDataElement);
                        fieldNumber = "acctassistdim_" + fieldNumber;
                        assistMap.put(fieldNumber, temp.getLong("assistanttype_id"));
                    } else {
                        // A missing record or other value type adds no element or control but
                        // still reaches the map updates after the switch, under the unprefixed
                        // key.
                        break;
                    }
                    controlSet.add(fieldNumber);
                    break;
                case Kingdee_CashFlow:
                    baseDataElement = new BaseDataElement("cashflow_" + fieldNumber, fieldName, "gl_cashflowitem", ENTRYENTITY);
                    baseDataElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(baseDataElement);
                    fieldNumber = "cashflow_" + fieldNumber;
                    controlSet.add(fieldNumber);
                    break;
                case Kingdee_BillDropDownList:
                    String refFieldNum = field.getString("reffieldnum");
                    ComboElement comboElement = new ComboElement("billdropdownlist_" + fieldNumber, fieldName, ENTRYENTITY, refEntity, refFieldNum, false);
                    comboElement.setFlexFieldType(flexFieldType);
                    entryElementList.add(comboElement);
                    fieldNumber = "billdropdownlist_" + fieldNumber;
                    controlSet.add(fieldNumber);
            }
            // Usage type is read as an int here and as a string for setFlexFieldType above.
            fieldNumberMap.computeIfAbsent(field.getInt("fieldusagetype"), (v) -> {
                return new LinkedList();
            }).add(new Object[]{fieldNumber, type});
            flexFieldNumMap[field.getInt("fieldusagetype")].put(fieldNumber, flexfieldnum);
        }
        entryElementList.add(new DateElement("effectdate", ResManager.loadKDString("开始日期", "FahValMapChangeLog_5", "fi-ai-formplugin", new Object[0]), ENTRYENTITY));
        entryElementList.add(new DateElement("expiredate", ResManager.loadKDString("结束日期", "FahValMapChangeLog_6", "fi-ai-formplugin", new Object[0]), ENTRYENTITY));
        // assistMap, accountMap, fahValueSetMap and fieldNumberMap are Base64-serialized, while
        // controlSet and flexFieldNumMap are JSON. Readers must use the matching call, as
        // afterBindData does with fromJsonString and deSerializeFromBase64.
        this.getPageCache().put("assistMap", SerializationUtils.serializeToBase64(assistMap));
        this.getPageCache().put("accountMap", SerializationUtils.serializeToBase64(accountMap));
        this.getPageCache().put("controlSet", SerializationUtils.toJsonString(controlSet));
        this.getPageCache().put("fahValueSetMap", SerializationUtils.serializeToBase64(fahValueSetMap));
        this.getPageCache().put("flexFieldNumMap", SerializationUtils.toJsonString(flexFieldNumMap));
        this.getPageCache().put("fieldNumberMap", SerializationUtils.serializeToBase64(fieldNumberMap));
        return entryElementList;
    }

    private EntryElement cacheEntryElement(LinkedList<Element> elementList) {
        // Any previously cached tree under "entryentity_element" is replaced.
        EntryElement entryElement = new EntryElement(ENTRYENTITY, true, false);
        entryElement.setItems(elementList);
        getPageCache().put("entryentity_element", SerializationUtils.serializeToBase64(entryElement));

        return entryElement;
    }

    public void entryBuild() {
        // Builds the grid on the view from a freshly deserialized element tree.
        getEntryElement().build(getView());
    }

    private EntryElement getEntryElement() {
        String elements = getPageCache().get("entryentity_element");
        // With nothing cached, an empty tree is created and cached, so later calls also see it
        // empty until cacheEntryElement runs with real elements. Each call deserializes a new
        // copy, so changes to the returned object are not written back.
        if (elements == null) {
            LinkedList<Element> elementList = new LinkedList<>();
            return cacheEntryElement(elementList);
        } else {
            return (EntryElement) SerializationUtils.deSerializeFromBase64(elements);
        }
    }


}
