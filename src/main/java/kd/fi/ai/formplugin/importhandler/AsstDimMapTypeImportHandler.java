/*
 * Checks and converts imported rows for accounting dimension type mapping rules.
 * beforeImporChecktData runs first: it cancels the import when the organization is missing or
 * unknown, and it throws when fieldmapentry repeats an entityid. setSourceDataToModel then reads
 * the factorimport rows already in the model. It splits up to ten factor columns per row into
 * auxiliary factors (number prefixed "[2]") and base data factors, and resolves numbers to ids and
 * names through cached loads. It then rebuilds entryentity, the factor summary fields and the
 * fieldmapentry rows. getAssistData and getBaseData do the per-type lookups and throw, naming the
 * numbers that were not found.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.constant.AsstDimConstant;

/**
 *
 * @description 核算维度类型映射规则导入数据构建处理器
 */
public class AsstDimMapTypeImportHandler {

    /**
     * 组织实体标识
     */
    public static final String ENTITY_BOSORG = "bos_org";

    /**
     * 导入前校验
     *
     * @param e
     */
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        // A missing createorg sets a cancel message and cancels. Returning here keeps the later
        // checks from running on a cancelled import.
        Map<String, Object> sourceData = e.getSourceData();
        Object inputOrg = sourceData.get("createorg");
        if (null == inputOrg) {
            e.setCancelMessage(ResManager.loadKDString("组织不能为空，请检查。", "AsstDimMapTypeImportHandler_0", "fi-ai-formplugin", new Object[]{}));
            e.setCancel(true);
            return;
        } else {
            // The createorg value arrives as a map, and only its "number" entry is used. The
            // organization is looked up by that number from the cache, loading just its id.
            Map<String, String> orgMap = (Map) inputOrg;
            String orgNumber = (String) orgMap.get("number");
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOSORG, "id", new QFilter("number", "=", orgNumber).toArray());
            if (org == null) {
                e.setCancelMessage(String.format(ResManager.loadKDString("编码%s的核算组织不能为空，请检查。", "AsstDimMapTypeImportHandler_1", "fi-ai-formplugin", new Object[]{}), orgNumber));
                e.setCancel(true);
                return;
            }
        }

        // Compares the count of distinct entityid values with the array size. For example, entries
        // with entityid A, B, A give 2 distinct against 3 entries, so the import is stopped.
        // Unlike the org checks, this throws a KDBizException rather than setting cancel.
        JSONArray fieldArray = (JSONArray) sourceData.get("fieldmapentry");
        if (fieldArray != null && !fieldArray.isEmpty()
                && fieldArray.stream()
                .map(s -> ((JSONObject) s).getString("entityid"))
                .distinct().count()
                != fieldArray.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段映射的实体类型entityid存在重复，请检查。",
                    "AsstDimMapTypeImportHandler_3", "fi-ai-formplugin", new Object[]{})));
        }
    }

    /**
     * 校验通过时，将源数据填充至模型中
     *
     * @param model
     * @param view
     */
    public void setSourceDataToModel(IDataModel model, IFormView view) {

        //源数据关键字段取值编码
        DynamicObject asstacttype = (DynamicObject) model.getValue("asstacttype");
        // Without the dimension no target type can be chosen, so the whole conversion stops with
        // an exception.
        if (asstacttype == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算维度.编码不存在或已被禁用，请检查。",
                    "AsstDimMapTypeImportHandler_4", "fi-ai-formplugin", new Object[]{})));
        }
        // valuetype decides how target values (asstvalue) are resolved: "2" as details of the
        // dimension's auxiliary data group, "1" as records of a base data entity, and "3" as plain
        // text written at the end.
        String valuetype = asstacttype.getString("valuetype");
        // entryentity is cleared below and gets one new row per imported row. Row i here is later
        // filled from the i-th value in each value list.
        DynamicObjectCollection entryEntities = (DynamicObjectCollection) model.getValue("entryentity");

        DynamicObjectCollection importsCollection = (DynamicObjectCollection) model.getValue("factorimport");
        // With no imported rows, the model is left unchanged.
        if (CollectionUtils.isEmpty(importsCollection)) {
            return;
        }

        //源数据关键字取值
        List<String> destList = new ArrayList<>();

        Long orgId = (Long) model.getValue("org_id");
        // fieldEntryNameMap maps a field key such as asstfactor3 or basefactor5 to an auxiliary
        // group number or a base data entity key. fieldEntryValueMap collects the values for that
        // key, in row order.
        Map<String, String> fieldEntryNameMap = new HashMap<String, String>();
        Map<String, List<String>> fieldEntryValueMap = new HashMap<>();
        Map<String, String> fieldAssisNumberMap = new HashMap<>();
        Map<String, String> fieldBaseDataNumberMap = new HashMap<>();

        Map<String, Set<String>> subAssisNumberMap = new HashMap<>();
        Map<String, List<String>> subBaseDataNumberMap = new HashMap<>();
        // Lookup tables from number to id and from number to name, keyed by
        // "bos_assistantdatagroup" for groups, by a group id for that group's details, or by a
        // base data entity key.
        Map<String, Map<String, String>> numberIdMapByType = new HashMap<>();
        Map<String, Map<String, String>> numberNameMapByType = new HashMap<>();

        String factorNumber = null;
        String factorValue = null;
        entryEntities.clear();
        for (DynamicObject entryEntity : importsCollection) {
            // Target values are kept in row order, one per imported row, including blank ones.
            destList.add(entryEntity.getString("asstvalue"));

            entryEntities.addNew();
            //获取辅助因素字段映射
            for (int i = 0; i < 10; i++) {
                // Reads the pair factornumberN and factorvalueN for N from 0 to 9. A column whose
                // number is blank is skipped for that row.
                factorNumber = entryEntity.getString("factornumber" + i);
                factorValue = entryEntity.getString("factorvalue" + i);
                if (StringUtils.isEmpty(factorNumber)) {
                    continue;
                }

                // A "[2]" prefix marks an auxiliary factor, and the prefix is stripped: "[2]G01"
                // in column 3 maps asstfactor3 to "G01". Any other number is a base data entity
                // key stored as is under basefactorN. The name map keeps the number from the last
                // row that filled that column.
                if (factorNumber.startsWith("[2]")) {
                    fieldEntryNameMap.put("asstfactor" + i, factorNumber.substring(3));
                    fieldEntryValueMap.computeIfAbsent("asstfactor" + i, k -> new ArrayList(10)).add(factorValue);
                } else {
                    fieldEntryNameMap.put("basefactor" + i, factorNumber);
                    fieldEntryValueMap.computeIfAbsent("basefactor" + i, k -> new ArrayList(10)).add(factorValue);
                }
            }

        }
        //核算因素要素数据为空
        if (CollectionUtils.isEmpty(destList)) {
            return;
        }

        // Splits the name map by key prefix: asstfactor keys go to the auxiliary map and all other
        // keys to the base data map.
        fillAssisBaseDataMap(fieldEntryNameMap, fieldAssisNumberMap, fieldBaseDataNumberMap);
        String destNumber = null;
        // Registers the target column under the key "asstfield". For "2" it uses the dimension's
        // assistant group number and the distinct target values. For "1" it uses the entity key
        // from AsstDimConstant and all values. For any other valuetype destNumber stays null and
        // neither map gets "asstfield".
        if ("2".equals(valuetype)) {
            destNumber = String.valueOf(asstacttype.getDynamicObject("assistanttype").get("number"));
            fieldAssisNumberMap.put("asstfield", destNumber);

            subAssisNumberMap.put("asstfield", new HashSet(destList));
        } else if ("1".equals(valuetype)) {
            destNumber = AsstDimConstant.getAsstactTypeEntityNumber(asstacttype);
            fieldBaseDataNumberMap.put("asstfield", destNumber);

            subBaseDataNumberMap.put("asstfield", destList);
        }

        //辅助因素-数据查询
        if (!fieldAssisNumberMap.isEmpty()) {
            List<QFilter> filterList = new ArrayList<>(10);

            // The organization filter is added only when the helper returns one.
            QFilter orgFilter = getFactorBaseDataFilter("bos_assistantdatagroup", orgId);
            if (orgFilter != null) {
                filterList.add(orgFilter);
            }

            // One cached load fetches every referenced group by number. Their ids and names are
            // stored under the "bos_assistantdatagroup" key, which the later steps read.
            QFilter numberFilter = new QFilter("number", "in", fieldAssisNumberMap.values());
            filterList.add(numberFilter);
            Map<Object, DynamicObject> assistantMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdatagroup",
                    "id,number,name", filterList.toArray(new QFilter[0]));
            for (Map.Entry<Object, DynamicObject> ety : assistantMap.entrySet()) {
                Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent("bos_assistantdatagroup", k -> new HashMap());
                numberIdMap.put(ety.getValue().getString("number"), ety.getValue().getString("id"));

                Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent("bos_assistantdatagroup", k -> new HashMap());
                numberNameMap.put(ety.getValue().getString("number"), ety.getValue().getString("name"));
            }
        }
        // Adds the factor value lists to the sub maps with blank values dropped. Auxiliary values
        // are merged into sets, so duplicates are queried once, while base data lists are put as
        // they are. The "asstfield" entries placed earlier stay, because fieldEntryValueMap does
        // not hold that key yet.
        fillSubAssisBaseDataMap(fieldEntryNameMap, fieldEntryValueMap, subAssisNumberMap, subBaseDataNumberMap);
        //辅助因素明细-数据查询
        if (!subAssisNumberMap.isEmpty()) {

            for (Map.Entry<String, Set<String>> subAssisNumber : subAssisNumberMap.entrySet()) {
                // Resolves the field's group number to the group id loaded above. The details of
                // that group are then loaded and stored under the group id as key.
                String id = numberIdMapByType.get("bos_assistantdatagroup").get(String.valueOf(fieldAssisNumberMap.get(subAssisNumber.getKey())));

                Map<Object, DynamicObject> subAssistantMap = getAssistData(id, orgId, subAssisNumber.getValue());

                for (Map.Entry<Object, DynamicObject> ety : subAssistantMap.entrySet()) {
                    Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(id, k -> new HashMap());
                    numberIdMap.put(ety.getValue().getString("number"), ety.getValue().getString("id"));

                    Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(id, k -> new HashMap());
                    numberNameMap.put(ety.getValue().getString("number"), ety.getValue().getString("name"));
                }
            }
        }

        //基础因素-数据查询
        if (!subBaseDataNumberMap.isEmpty()) {
            String entityName = "";
            for (Map.Entry<String, List<String>> ety : subBaseDataNumberMap.entrySet()) {
                // For each base data field, the entity key comes from fieldBaseDataNumberMap. Its
                // numbers are loaded from that entity.
                entityName = fieldBaseDataNumberMap.get(ety.getKey());
                Map<Object, DynamicObject> subBaseDataMap = getBaseData(entityName, orgId, ety.getValue());
                for (Map.Entry<Object, DynamicObject> subBaseEty : subBaseDataMap.entrySet()) {

                    Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(entityName, k -> new HashMap());
                    numberIdMap.put(subBaseEty.getValue().getString("number"), subBaseEty.getValue().getString("id"));


                    // The name stored for each number is the entity's display name, not the
                    // record's own name. It is later used as the factor name.
                    String baseDataName = subBaseEty.getValue().getDataEntityType().getDisplayName().getLocaleValue();
                    Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(entityName, k -> new HashMap());
                    numberNameMap.put(subBaseEty.getValue().getString("number"), baseDataName);
                }
            }

        }

        StringBuffer factoryValue = new StringBuffer();
        StringBuffer factoryName = new StringBuffer();
        StringBuffer factorvalue_basedata = new StringBuffer();//基础数据
        StringBuffer factorvalue_asstdata = new StringBuffer();//辅助核算

        List<String> factorNameList = new ArrayList<>(5);
        String curValue = "";
        String curName = "";
        // Builds comma-separated factor ids without duplicates. Auxiliary factors contribute their
        // group id and base factors their entity key. The indexOf check looks for the whole
        // comma-bounded value in the buffer built so far.
        for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
            //核算因素取值
            curValue = ety.getValue();

            if (ety.getKey().startsWith("asstfactor") &&
                    ("," + factorvalue_asstdata).indexOf("," + numberIdMapByType.get("bos_assistantdatagroup").get(curValue) + ",") == -1) {
                factorvalue_asstdata.append(numberIdMapByType.get("bos_assistantdatagroup").get(curValue)).append(",");
                factoryValue.append(numberIdMapByType.get("bos_assistantdatagroup").get(curValue)).append(",");
            } else if (ety.getKey().startsWith("basefactor") && ("," + factorvalue_basedata).indexOf("," + curValue + ",") == -1) {
                factorvalue_basedata.append(curValue).append(",");
                factoryValue.append(curValue).append(",");
            }
        }

        // convertToString drops the trailing comma, so a buffer "101,A," becomes "101,A". An empty
        // buffer becomes "".
        model.setValue("factorvalue_asstdata", convertToString(factorvalue_asstdata));
        model.setValue("factorvalue_basedata", convertToString(factorvalue_basedata));
        model.setValue("factorvalue", convertToString(factoryValue));


        // fieldmapentry is rebuilt from scratch with one row per distinct factor name. Its row
        // type is captured before clearing so new rows can be created with it.
        DynamicObjectCollection fieldMapEntries = (DynamicObjectCollection) model.getValue("fieldmapentry");
        DynamicObjectType fieldMapType = fieldMapEntries.getDynamicObjectType();
        fieldMapEntries.clear();

        DynamicObject dyData;
        String entryId = "";
        String entryValueKey = "";
        Map<String, String> dataMap;
        // The target column joins the loop only now, so it is written into the entry rows but
        // stays out of the factor value strings built above. The check further down also keeps it
        // out of fieldmapentry.
        fieldEntryValueMap.put("asstfield", destList);
        fieldEntryNameMap.put("asstfield", destNumber);
        for (Map.Entry<String, List<String>> ety : fieldEntryValueMap.entrySet()) {
            //0:基础,1:辅助
            int dataType = -1;
            entryValueKey = ety.getKey();
            // For an auxiliary factor, entryId is the group id and the name is the group's name.
            // When no name was loaded, the display name of the group entity is used instead.
            if (ety.getKey().startsWith("asstfactor")) {
                dataType = 1;
                entryId = numberIdMapByType.get("bos_assistantdatagroup").get(fieldEntryNameMap.get(ety.getKey()));
                curName = numberNameMapByType.get("bos_assistantdatagroup").get(fieldEntryNameMap.get(ety.getKey()));
                if (StringUtils.isEmpty(curName)) {
                    DynamicObject dyAssist = BusinessDataServiceHelper.newDynamicObject("bos_assistantdatagroup");
                    curName = dyAssist.getDataEntityType().getDisplayName().getLocaleValue();
                }
            } else if (ety.getKey().startsWith("basefactor")) {
                // For a base data factor, entryId is the entity key and the name is that entity's
                // display name.
                dataType = 0;
                entryId = fieldEntryNameMap.get(ety.getKey());
                curName = "";
                if (StringUtils.isEmpty(curName)) {
                    DynamicObject dySubBase = BusinessDataServiceHelper.newDynamicObject(entryId);
                    curName = dySubBase.getDataEntityType().getDisplayName().getLocaleValue();
                }
            }

            // Value i goes to entry row i.
            for (int i = 0; i < ety.getValue().size(); i++) {
                dyData = new DynamicObject();
                dataMap = new HashMap<>(16);
                // Base data factors, and the target under valuetype "1", get a new object of their
                // entity and that entity's number-to-id table. Auxiliary factors, and the target
                // under valuetype "2", get a group data object and the detail table stored under
                // the group's id.
                if (dataType == 0 || ("asstfield".equals(entryValueKey) && "1".equals(valuetype))) {
                    dyData = BusinessDataServiceHelper.newDynamicObject(fieldEntryNameMap.get(ety.getKey()));
                    dataMap = numberIdMapByType.get(fieldEntryNameMap.get(ety.getKey()));
                } else if (dataType == 1 || ("asstfield".equals(entryValueKey) && "2".equals(valuetype))) {
                    dyData = BusinessDataServiceHelper.newDynamicObject("bos_assistantdatagroup");
                    String asstGroupId = numberIdMapByType.get("bos_assistantdatagroup").get(fieldEntryNameMap.get(ety.getKey()));
                    dataMap = numberIdMapByType.get(asstGroupId);
                }

                String subNumber = ety.getValue().get(i);
                // If no table applies, as for the target under valuetype "3" where the map stays
                // empty, no reference is set. Otherwise the object carries the looked-up id and
                // the number.
                if (dataMap != null && !dataMap.isEmpty()) {
                    dyData.set("id", dataMap.get(subNumber));
                    dyData.set("number", subNumber);
                    // Under valuetype "2" the target reference goes to asstfield_asst. Every other
                    // key is written to the entry field of the same name.
                    if ("asstfield".equals(entryValueKey) && "2".equals(valuetype)) {
                        ((DynamicObject) entryEntities.get(i)).set("asstfield_asst", dyData);
                    } else {
                        ((DynamicObject) entryEntities.get(i)).set(entryValueKey, dyData);
                    }
                }

                // Under valuetype "3" the raw target value is kept as text in asstfield_text.
                if ("3".equals(valuetype) && "asstfield".equals(entryValueKey)) {
                    ((DynamicObject) entryEntities.get(i)).set("asstfield_text", subNumber);
                }
            }
            // A name already listed is skipped, so two factor columns with the same display name
            // yield one fieldmapentry row. The target column never gets one.
            if (!factorNameList.contains(curName) && !"asstfield".equals(entryValueKey)) {
                factorNameList.add(curName);
                factoryName.append(curName).append(",");

                DynamicObject dyFieldMap = new DynamicObject(fieldMapType);
                dyFieldMap.set("datatype", dataType);
                dyFieldMap.set("fieldkey", ety.getKey());
                dyFieldMap.set("entityid", entryId);
                dyFieldMap.set("fieldname", curName);
                fieldMapEntries.add(dyFieldMap);
            }
        }

        model.setValue("factorname", convertToString(factoryName));
    }

    /**
     * Loads details of one auxiliary group by number under the organization filter. The group id
     * string is parsed to a Long for the group filter. If nothing is found, it throws listing all
     * requested numbers. If fewer are found than requested, it throws listing only the missing
     * ones. For example, a request for {A, B, C} that finds A and C reports B.
     */
    public Map<Object, DynamicObject> getAssistData(String id, Long orgId, Set<String> numbers) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter orgFilter = getFactorBaseDataFilter("bos_assistantdata_detail", orgId);
        if (orgFilter != null) {
            filterList.add(orgFilter);
        }

        QFilter groupFilter = new QFilter("group", "=", Long.valueOf(id));
        filterList.add(groupFilter);

        QFilter numberFilter = new QFilter("number", "in", numbers);
        filterList.add(numberFilter);
        Map<Object, DynamicObject> subAssistantMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", "id,number,name", filterList.toArray(new QFilter[0]));

        if (subAssistantMap == null || subAssistantMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("源数据取值编码为%s的辅助资料不存在，请检查",
                    "AsstDimMapTypeImportHandler_5", "fi-ai-formplugin", new Object[]{}), String.join(",", numbers)));
        }
        if (numbers.size() > subAssistantMap.size()) {
            List<String> subAssistDataList = new ArrayList<>(subAssistantMap.size());

            for (Map.Entry<Object, DynamicObject> subAssistEty : subAssistantMap.entrySet()) {
                subAssistDataList.add(subAssistEty.getValue().getString("number"));
            }

            // Found numbers go into a map for lookup; the merge function keeps one entry if a
            // number occurs twice.
            Map<String, String> tempMap = subAssistDataList.parallelStream().collect(Collectors.toMap(Function.identity(), Function.identity(), (oldData, newData) -> newData));

            List<String> distinctList = numbers.parallelStream().filter(str -> !tempMap.containsKey(str)).collect(Collectors.toList());

            throw new KDBizException(String.format(ResManager.loadKDString("源数据取值编码为%s的辅助资料不存在，请检查",
                    "AsstDimMapTypeImportHandler_5", "fi-ai-formplugin", new Object[]{}), String.join(",", distinctList)));

        }
        return subAssistantMap;
    }

    /**
     * Loads base data records of the given entity by number under the organization filter. It adds
     * enable = "1" only when the entity has an "enable" field, so disabled records count as
     * missing. It throws on missing numbers the same way as getAssistData.
     */
    public Map<Object, DynamicObject> getBaseData(String entityName, Long orgId, List<String> numbers) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter orgFilter = getFactorBaseDataFilter(entityName, orgId);
        if (orgFilter != null) {
            filterList.add(orgFilter);
        }

        QFilter numberFilter = new QFilter("number", "in", numbers);
        filterList.add(numberFilter);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (entityType.getAllFields().get("enable") != null) {
            filterList.add(new QFilter("enable", "=", "1"));
        }

        Map<Object, DynamicObject> subBaseDataMap = BusinessDataServiceHelper.loadFromCache(entityName,
                "id,number,name", filterList.toArray(new QFilter[0]));

        // Requested numbers are deduplicated before counting. [A, A, B] becomes [A, B], so finding
        // only A gives 2 > 1 and reports B.
        List<String> newList = new ArrayList<>(new HashSet(numbers));
        if (subBaseDataMap == null || subBaseDataMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的基础资料不存在或被禁用，请检查",
                    "AsstDimMapTypeImportHandler_6", "fi-ai-formplugin", new Object[]{}), String.join(",", newList)));
        }
        if (newList.size() > subBaseDataMap.size()) {
            List<String> subBaseDataList = new ArrayList<>(subBaseDataMap.size());

            for (Map.Entry<Object, DynamicObject> subBaseEty : subBaseDataMap.entrySet()) {
                subBaseDataList.add(subBaseEty.getValue().getString("number"));
            }

            Map<String, String> tempMap = subBaseDataList.parallelStream().collect(Collectors.toMap(Function.identity(), Function.identity(), (oldData, newData) -> newData));

            List<String> distinctList = newList.parallelStream().filter(str -> !tempMap.containsKey(str)).collect(Collectors.toList());

            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的基础资料不存在或被禁用，请检查",
                    "AsstDimMapTypeImportHandler_6", "fi-ai-formplugin", new Object[]{}), String.join(",", distinctList)));

        }
        return subBaseDataMap;
    }

    /**
     * Removes the last character, the trailing comma, from the buffer passed in, which changes
     * that buffer itself. A null or empty buffer gives "".
     */
    private String convertToString(StringBuffer sbInfo) {
        if (sbInfo == null || sbInfo.length() == 0) {
            return "";
        }

        if (sbInfo.length() > 0) {
            sbInfo = sbInfo.deleteCharAt(sbInfo.length() - 1);
        }

        return sbInfo.toString();
    }

    /**
     * Turns collected factor values into query inputs. Lists that contain only blank values are
     * skipped.
     */
    private void fillSubAssisBaseDataMap(Map<String, String> fieldEntryNameMap, Map<String, List<String>> fieldEntryValueMap,
                                         Map<String, Set<String>> subAssisNumberMap, Map<String, List<String>> subBaseDataNumberMap) {
        for (Map.Entry<String, List<String>> ety : fieldEntryValueMap.entrySet()) {

            List<String> numberVals = ety.getValue().stream().filter(p -> StringUtils.isNotBlank(p)).collect(Collectors.toList());
            if (numberVals == null || numberVals.isEmpty()) {
                continue;
            }

            if (ety.getKey().startsWith("asstfactor")) {
                Set<String> subAssisNumberSet = subAssisNumberMap.computeIfAbsent(ety.getKey(), k -> new HashSet());
                subAssisNumberSet.addAll(numberVals);
            } else {
                subBaseDataNumberMap.put(ety.getKey(), numberVals);
            }
        }
    }

    /**
     * Each key not starting with "asstfactor" is treated as a base data factor.
     */
    private void fillAssisBaseDataMap(Map<String, String> fieldEntryNameMap, Map<String, String> fieldAssisNumberMap,
                                      Map<String, String> fieldBaseDataNumberMap) {
        for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
            if (ety.getKey().startsWith("asstfactor")) {
                fieldAssisNumberMap.put(ety.getKey(), ety.getValue());
            } else {
                fieldBaseDataNumberMap.put(ety.getKey(), ety.getValue());
            }
        }
    }

    /**
     * 核算因素过滤条件
     *
     * @param entityKey 实体标识
     * @param orgId     财务组织id
     */
    private QFilter getFactorBaseDataFilter(String entityKey, Long orgId) {

        // Returns the organization filter from BaseDataServiceHelper for the entity. Callers add
        // it only when it is not null.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
        return orgFilter;
    }

}
