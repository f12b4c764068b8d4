/*
 * Data access for accounting data models. It covers reading model versions, turning one version
 * into a DataModelCfg with its groups and fields, validating and saving drafts, copying,
 * publishing, enabling and deleting versions, and checking which voucher templates and model
 * relations reference a model. All versions of one model share a masterid, and the published
 * current version carries latestversion "1". loadFromDBById produces the config that save,
 * copyModelDyn, isModelChanged and publish work from. Every save of groups and fields deletes the
 * version's existing group and field rows and inserts them again. publish refuses to go ahead when
 * fields that templates still use would disappear.
 */
package kd.fi.v2.fah.dao.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.CreateTypeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 数据模型的数据访问
 */
public class DataModelDaoImpl {
    /**
     * The metadata entity number and the physical table name are both derived from this prefix, so
     * changing it changes both.
     */
    private static final String TABLE_PREFIX = "t_fah_e_";

    /**
     * 新版数据模型的数据实体（元数据）标识，其物理主表为 getTableName
     */
    public static String getMetaEntityNumber(String modelNumber) {
        // substring(2) drops the leading "t_", so model "order" gives entity "fah_e_order" while
        // its table is "t_fah_e_order".
        return TABLE_PREFIX.substring(2) + modelNumber;
    }

    /**
     * 数据模型的物理主表名
     */
    public static String getTableName(String modelNumber) {
        return TABLE_PREFIX + modelNumber;
    }

    /**
     * 凭证模板字段引用的展示行：模型编码 -> (模板"编码|名称" -> 被引用的字段)，每个模板一行
     */
    public static List<Map<String, String>> generateDisplayData(Map<String, Map<String, Set<String>>> map) {
        // A null map gives an empty list. Otherwise there is one row per template under each
        // model.
        List<Map<String, String>> list = new ArrayList<>();
        if (map == null) {
            return list;
        }
        for (Map.Entry<String, Map<String, Set<String>>> model : map.entrySet()) {
            for (Map.Entry<String, Set<String>> template : model.getValue().entrySet()) {
                String key = template.getKey();
                // The key is split at the first '|', so "T01|Sales|East" gives number "T01" and
                // name "Sales|East". A key with no '|' is used whole as both number and name.
                int split = key.indexOf('|');
                Map<String, String> row = new HashMap<>(3);
                row.put("templatenumber", split < 0 ? key : key.substring(0, split));
                row.put("templatename", split < 0 ? key : key.substring(split + 1));
                row.put("message", String.format(ResManager.loadKDString("数据模型[%1$s]的字段[%2$s]被凭证模板引用。",
                        "DataModelDaoImpl_0", "fi-ai-formplugin"), model.getKey(), String.join(",", template.getValue())));
                list.add(row);
            }
        }
        return list;
    }

    /**
     * 按id查询数据模型的版本信息
     */
    public static DynamicObjectCollection queryDataModelColById(Long[] ids) {
        // Rows come sorted by number and then versionnum, so the versions of one model sit
        // together in ascending order.
        return QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL,
                "id,number,name,status,versionnum,latestversion,refdatacnt,enabledtime,disabledtime,enabledby,disabledby",
                new QFilter[]{new QFilter("id", "in", ids)}, "number,versionnum");
    }

    /**
     * 数据模型已接入的外部数据条数
     */
    public static int getEventRecordCounts(long modelId) {
        // Only rows whose eventclass is exactly this version id are counted, not rows for other
        // versions of the same model. Rows are fetched and counted in memory.
        return QueryServiceHelper.query("ai_event", "id", new QFilter[]{new QFilter("eventclass", "=", modelId)}).size();
    }

    /**
     * 用户名称，用户不存在时为null
     */
    public static DynamicObject queryUserName(long userId) {
        return QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
    }

    /**
     * 按编码查询数据模型：旧版会计事件模型，或新版外部数据模型的最新版本；
     * 带出按顺序第一个字段的类型和标识（fieldtype、fieldname）
     */
    public static DynamicObject queryDataModelByNumberCommon(String number) {
        // Matches old-app models of any version, or new-app models only when latestversion is "1".
        QFilter version = new QFilter("appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode()));
        version.or(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode())).and("latestversion", "=", "1"));
        // Because entry fields are selected, sorting by entry seq and keeping one row yields the
        // header plus the first field's type and name.
        DynamicObjectCollection models = QueryServiceHelper.query("ai_eventclass",
                "id,number,name,enable,appversion,versionnum,status,masterid,fieldentryentity.fieldtype fieldtype,fieldentryentity.fieldname fieldname",
                new QFilter[]{new QFilter("number", "=", number), version}, "fieldentryentity.seq", 1);
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * 数据模型的所有字段及其分组，按分组和字段顺序
     */
    public static DynamicObjectCollection queryDataEntrysByModelId(Long modelId) {
        return QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY,
                "id,number,name,group.id,group.groupnumber,group.groupname",
                new QFilter[]{new QFilter("model", "=", modelId)}, "group.dseq,dseq");
    }

    /**
     * 数据模型id（新旧版本）对应的模型编码，去重
     */
    public static Set<String> queryDataModelNumberCommon(Collection<?> ids) {
        // Several ids can belong to versions that share a number. The LinkedHashSet keeps the
        // first occurrence of each number in query order.
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject model : QueryServiceHelper.query("ai_eventclass", "number", new QFilter[]{new QFilter("id", "in", ids)})) {
            numbers.add(model.getString("number"));
        }
        return numbers;
    }

    /**
     * Shared header column list for the single-version queries below and for the published-version
     * lookup in publish.
     */
    private static final String MODEL_FIELDS = "id,number,name,status,enable,masterid,versionnum,latestversion,appversion";

    /**
     * 数据模型的分组，按层级和顺序
     */
    public static DynamicObjectCollection queryDataGroupsByModelId(Long modelId) {
        // Sorting by grouplevel first puts shallower groups, including every parent, before their
        // children.
        return QueryServiceHelper.query(FormConstant.FAH_EXT_MODEL_FIELDGROUP,
                "id,groupnumber,groupname,longnumber,parent.id,parent.longnumber,dseq,grouplevel,grouptype,tablename",
                new QFilter[]{new QFilter("model", "=", modelId)}, "grouplevel,dseq,id");
    }

    /**
     * 加载数据模型及其所有分组编码（小写）；id为空时为带默认分组和系统字段的新模型
     */
    public static PairTuple<DataModelCfg, Set<String>> loadFromDBById(Long id) {
        DataModelCfg cfg = new DataModelCfg();
        Set<String> groupNumbers = new HashSet<>(16);
        // A null or 0 id skips loading, so the model stays null and the default branch below runs.
        DynamicObject model = id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, FormConstant.FAH_EXT_DATAMODEL);
        if (model == null) {
            // Every default group except CUSTOM is created, keyed by its enum key, and that key
            // also goes into the returned number set.
            for (DefaultDataFieldGroupEnum groupEnum : DefaultDataFieldGroupEnum.values()) {
                if (DefaultDataFieldGroupEnum.CUSTOM != groupEnum) {
                    DataModelFieldCollection group = new DataModelFieldCollection(null, groupEnum.getKey(), groupEnum.getValue());
                    group.setGroupType(groupEnum);
                    cfg.addEx(group);
                    groupNumbers.add(groupEnum.getKey());
                }
            }
            // The SYSTEM group must be among those just added, because cfg.get looks it up by that
            // key.
            addSystemFields(cfg.get(DefaultDataFieldGroupEnum.SYSTEM.getKey()));
            return new PairTuple<>(cfg, groupNumbers);
        }
        cfg.setId(id);
        cfg.setMasterId(model.getLong("masterid"));
        cfg.setNumber(model.getString("number"));
        cfg.setName(model.getString("name"));
        cfg.setVersion(model.getInt("versionnum"));
        cfg.setDescription(model.getString("description"));
        // Group, template and creator are optional references, and each becomes null when absent.
        DynamicObject group = model.getDynamicObject("group");
        cfg.setGroup(group == null ? null : (Long) group.getPkValue());
        DynamicObject template = model.getDynamicObject("templateno");
        cfg.setTemplateno(template == null ? null : template.getString("number"));
        DynamicObject creator = model.getDynamicObject("creator");
        cfg.setCreatorId(creator == null ? null : (Long) creator.getPkValue());
        for (DynamicObject row : queryDataGroupsByModelId(id)) {
            String longNumber = row.getString("longnumber");
            // The cfg keys groups by their long number, while the returned set gets the short
            // groupnumber in lower case.
            DataModelFieldCollection fieldGroup = new DataModelFieldCollection(row.getLong("id"), longNumber, row.getString("groupname"));
            // The group type comes from the root segment of the long number, so every subgroup
            // inherits its root's type.
            fieldGroup.setGroupType(DefaultDataFieldGroupEnum.getEnumByNumber(DataModelUtils.getRootNumber(longNumber)));
            // A parent id of 0 means a root group and is stored as null.
            fieldGroup.setParentId(row.getLong("parent.id") == 0L ? null : row.getLong("parent.id"));
            fieldGroup.setGroupSeq(row.getInt("dseq"));
            fieldGroup.setGroupLevel(row.getInt("grouplevel"));
            cfg.addEx(fieldGroup);
            groupNumbers.add(row.getString("groupnumber").toLowerCase());
        }
        // Fields are read for the whole model sorted by dseq and then id. Because each one is
        // appended to its own group, the order inside a group follows dseq.
        DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY,
                "id,number,name,createtype,datatype,refbaseprop,refassistprop,visible,required,requiredcondition,props,dseq,group.longnumber",
                new QFilter[]{new QFilter("model", "=", id)}, "dseq,id");
        for (DynamicObject row : fields) {
            DataModelFieldCollection fieldGroup = cfg.get(row.getString("group.longnumber"));
            // A field whose group long number was not loaded above is skipped without notice.
            if (fieldGroup == null) {
                continue;
            }
            DataModelFieldCfg field = new DataModelFieldCfg(row.getLong("id"), row.getString("number"), row.getString("name"));
            field.setCreateType(row.getString("createtype"));
            field.setDataType(DataValueTypeEnum.getEnum(row.getString("datatype")));
            field.setRefBaseProp(row.getString("refbaseprop"));
            // A stored 0 becomes null, which is the value validateCanSave treats as a missing
            // assist reference.
            field.setRefAssistProp(row.getLong("refassistprop") == 0L ? null : row.getLong("refassistprop"));
            field.setVisible(row.getBoolean("visible"));
            field.setRequired(row.getBoolean("required"));
            field.setRequiredCondition(row.getString("requiredcondition"));
            // props holds the JSON that saveGroupsAndFields writes from the field's prop values.
            field.setProps(DataModelUtils.fromJsonToDataModelField(row.getString("props")));
            field.setSeq(row.getInt("dseq"));
            fieldGroup.addEx(field);
        }
        return new PairTuple<>(cfg, groupNumbers);
    }

    /**
     * 新模型的系统字段：单据编号、核算组织、业务日期
     */
    private static void addSystemFields(DataModelFieldCollection system) {
        // Each row is {field number, display name, data type, referenced base data entity or
        // null}.
        Object[][] fields = {
                {"billno", ResManager.loadKDString("单据编号", "DataModelDaoImpl_1", "fi-ai-formplugin"), DataValueTypeEnum.BillNo, null},
                {"org", ResManager.loadKDString("核算组织", "DataModelDaoImpl_2", "fi-ai-formplugin"), DataValueTypeEnum.BaseProp, "bos_org"},
                {"bizdate", ResManager.loadKDString("业务日期", "DataModelDaoImpl_3", "fi-ai-formplugin"), DataValueTypeEnum.Date, null}};
        int seq = 0;
        for (Object[] def : fields) {
            DataModelFieldCfg field = new DataModelFieldCfg(null, (String) def[0], (String) def[1]);
            field.setCreateType(CreateTypeEnum.PRESET.getName());
            field.setDataType((DataValueTypeEnum) def[2]);
            field.setRefBaseProp((String) def[3]);
            field.setVisible(true);
            field.setRequired(true);
            // The preset fields get seq 0, 1 and 2 in the order listed.
            field.setSeq(seq++);
            system.addEx(field);
        }
    }

    /**
     * 模型是否为发布状态
     */
    public static boolean isPublishedStatus(Long modelId) {
        // A null id returns false without querying, as does an id with no row.
        DynamicObject model = modelId == null ? null : loadSingleDataModelById(modelId);
        return model != null && StatusEnum.PUBLISHED.getCode().equals(model.getString("status"));
    }

    public static DynamicObject loadSingleDataModelById(Long modelId) {
        return QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, MODEL_FIELDS, new QFilter[]{new QFilter("id", "=", modelId)});
    }

    public static Long queryMasterIdById(Long modelId) {
        DynamicObject model = modelId == null ? null : loadSingleDataModelById(modelId);
        return model == null ? null : model.getLong("masterid");
    }

    /**
     * 模型的未发布版本（草稿），没有时为null
     */
    public static DynamicObject queryUnpublishedRecord(Long masterId) {
        // Looks for a version of this model in unpublished status. If more than one matches,
        // queryOne decides which is returned.
        return QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, MODEL_FIELDS, new QFilter[]{
                new QFilter("masterid", "=", masterId).and("status", "=", StatusEnum.UNPUBLISHED.getCode())});
    }

    /**
     * 按编码取模型的当前版本：已发布的最新版本优先，其次最高版本
     */
    public static DynamicObject queryDataModelByNumber(String number) {
        // latestversion desc puts the published current version first, and versionnum desc breaks
        // ties. For example, with version 1 published as latest and version 2 a draft, version 1
        // is returned. Only new-app models are considered.
        DynamicObjectCollection models = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, MODEL_FIELDS,
                new QFilter[]{new QFilter("number", "=", number).and("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode()))},
                "latestversion desc,versionnum desc", 1);
        return models.isEmpty() ? null : models.get(0);
    }

    public static boolean isNewModel(Object modelId) {
        DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "appversion", new QFilter[]{new QFilter("id", "=", modelId)});
        // appversion is stored as the text of the enum code, so the comparison is on strings. An
        // unknown id gives false.
        return model != null && String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(model.getString("appversion"));
    }

    /**
     * 用户的名称、部门、电话
     */
    public static DynamicObject queryUserInfo(Long userId) {
        return QueryServiceHelper.queryOne("bos_user", "name,phone,entryentity.dpt.name",
                new QFilter[]{new QFilter("id", "=", userId)});
    }

    /**
     * 保存前校验：表头必录、编码规则和唯一、字段编码不重复且类型及引用资料已填
     */
    public static List<String> validateCanSave(DataModelCfg cfg) {
        List<String> errors = new ArrayList<>();
        // Missing number or name returns this single error at once, and no further checks run.
        if (StringUtils.isEmpty(cfg.getNumber()) || StringUtils.isEmpty(cfg.getName())) {
            errors.add(ResManager.loadKDString("编码和名称不能为空。", "DataModelDaoImpl_4", "fi-ai-formplugin"));
            return errors;
        }
        // A bad format is reported, but checking continues so that all problems are collected
        // together.
        if (!DataModelUtils.isNumberMatch(cfg.getNumber())) {
            errors.add(ResManager.loadKDString("模型编码只能由小写字母开头，且由字母、下划线和数字组成。", "DataModelDaoImpl_5", "fi-ai-formplugin"));
        }
        // Uniqueness ignores other versions of the same model by excluding its masterid. A new
        // model with neither masterid nor id is compared against every row.
        QFilter sameNumber = new QFilter("number", "=", cfg.getNumber());
        if (cfg.getMasterId() != null && cfg.getMasterId() != 0L) {
            sameNumber.and(new QFilter("masterid", "<>", cfg.getMasterId()));
        } else if (cfg.getId() != null) {
            // When only the id is known, the master id is looked up from the stored version.
            sameNumber.and(new QFilter("masterid", "<>", queryMasterIdById(cfg.getId())));
        }
        if (QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{sameNumber})) {
            errors.add(String.format(ResManager.loadKDString("编码【%s】已存在。", "DataModelDaoImpl_6", "fi-ai-formplugin"), cfg.getNumber()));
        }
        // One set serves all groups, so a duplicate is caught across the whole model. The first
        // occurrence passes and each later one is reported.
        Set<String> numbers = new HashSet<>(16);
        for (DataModelFieldCollection group : cfg) {
            for (DataModelFieldCfg field : group) {
                if (StringUtils.isEmpty(field.getNumber()) || StringUtils.isEmpty(field.getName())) {
                    errors.add(String.format(ResManager.loadKDString("分组%s下有字段的编码或名称为空。", "DataModelDaoImpl_7", "fi-ai-formplugin"), group.getName()));
                    // A field with an empty number or name gets no further checks and is not added
                    // to the duplicate set.
                    continue;
                }
                if (!numbers.add(field.getNumber())) {
                    errors.add(String.format(ResManager.loadKDString("字段编码【%s】重复。", "DataModelDaoImpl_8", "fi-ai-formplugin"), field.getNumber()));
                }
                // The else-if chain reports at most one type problem per field, and a missing type
                // takes precedence over a missing reference.
                if (field.getDataType() == null) {
                    errors.add(String.format(ResManager.loadKDString("字段【%s】未选择数据类型。", "DataModelDaoImpl_9", "fi-ai-formplugin"), field.getNumber()));
                } else if (DataValueTypeEnum.BaseProp == field.getDataType() && StringUtils.isEmpty(field.getRefBaseProp())) {
                    errors.add(String.format(ResManager.loadKDString("%s字段基础资料未填。", "DataModelDaoImpl_10", "fi-ai-formplugin"), field.getNumber()));
                } else if (DataValueTypeEnum.AssistProp == field.getDataType() && field.getRefAssistProp() == null) {
                    errors.add(String.format(ResManager.loadKDString("%s字段辅助资料未填。", "DataModelDaoImpl_11", "fi-ai-formplugin"), field.getNumber()));
                }
            }
        }
        return errors;
    }

    /**
     * 保存模型草稿：新模型为第1版未发布，已有模型覆盖其表头、分组和字段
     */
    public static long save(DataModelCfg cfg) {
        // A null id, or an id with no stored row, creates a new model as an unpublished, disabled,
        // non-latest version 1 owned by the current user.
        DynamicObject model = cfg.getId() == null ? null : BusinessDataServiceHelper.loadSingle(cfg.getId(), FormConstant.FAH_EXT_DATAMODEL);
        if (model == null) {
            model = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAMODEL);
            model.set("appversion", String.valueOf(AppVersionEnum.NEW_APP.getCode()));
            model.set("status", StatusEnum.UNPUBLISHED.getCode());
            model.set("enable", "0");
            model.set("latestversion", "0");
            model.set("versionnum", 1);
            model.set("creator", RequestContext.get().getCurrUserId());
        }
        // Header values are overwritten both for new and for existing models.
        model.set("number", cfg.getNumber());
        model.set("name", cfg.getName());
        model.set("group", cfg.getGroup());
        model.set("templateno", cfg.getTemplateno());
        model.set("description", cfg.getDescription());
        SaveServiceHelper.save(new DynamicObject[]{model});
        // The primary key only exists after the first save. A masterid of 0 marks a first version,
        // which points masterid at itself and needs a second save.
        long id = (Long) model.getPkValue();
        if (model.getLong("masterid") == 0L) {
            model.set("masterid", id);
            SaveServiceHelper.save(new DynamicObject[]{model});
        }
        // newIds is false, so groups and fields that already have ids keep them.
        saveGroupsAndFields(id, cfg.getNumber(), cfg, false);
        return id;
    }

    /**
     * 重写模型的分组和字段；newIds 为真时全部取新id（复制）
     */
    private static void saveGroupsAndFields(long modelId, String modelNumber, DataModelCfg cfg, boolean newIds) {
        // All old rows are deleted first, so groups or fields that are missing from cfg are
        // removed from storage.
        deleteGroupsAndFields(modelId);
        // Ids for every group are fixed before any row is built, so parent references below
        // resolve whatever order the groups come in.
        Map<String, Long> groupIds = new HashMap<>(16);
        for (DataModelFieldCollection group : cfg) {
            Long groupId = newIds || group.getId() == null ? DB.genLongId("t_fah_ext_model_fldgrp") : group.getId();
            groupIds.put(group.getNumber(), groupId);
        }
        List<DynamicObject> rows = new ArrayList<>();
        int groupSeq = 0;
        for (DataModelFieldCollection group : cfg) {
            String longNumber = group.getNumber();
            String number = DataModelUtils.getNumber(longNumber);
            DefaultDataFieldGroupEnum root = DefaultDataFieldGroupEnum.getEnumByNumber(DataModelUtils.getRootNumber(longNumber));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_MODEL_FIELDGROUP);
            row.set("id", groupIds.get(longNumber));
            row.set("model", modelId);
            row.set("groupnumber", number);
            row.set("groupname", group.getName());
            row.set("longnumber", longNumber);
            String parent = DataModelUtils.getParentLongNumber(longNumber);
            // The parent id comes from the same map. If the parent's long number is not in cfg,
            // parent is stored as null.
            row.set("parent", parent == null ? null : groupIds.get(parent));
            // A seq of 0 counts as unset and uses the group's position instead. For example, the
            // third group with seq 0 gets dseq 2.
            row.set("dseq", group.getGroupSeq() == 0 ? groupSeq : group.getGroupSeq());
            // The level is the number of '|' separators, so "entry" gives 0 and "entry|lines"
            // gives 1.
            row.set("grouplevel", longNumber.split("\\|").length - 1);
            row.set("grouptype", root.getCode());
            // 分录分组各有一张表，其余分组的字段在模型主表
            row.set("tablename", DefaultDataFieldGroupEnum.ENTRY == root && parent != null
                    ? getTableName(modelNumber) + '_' + number : getTableName(modelNumber));
            rows.add(row);
            groupSeq++;
            int seq = 0;
            for (DataModelFieldCfg field : group) {
                DynamicObject fieldRow = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAENTRY);
                // A field without an id gets one assigned by the save. When copying, every field
                // gets a new id.
                if (!newIds && field.getId() != null) {
                    fieldRow.set("id", field.getId());
                }
                fieldRow.set("model", modelId);
                fieldRow.set("group", groupIds.get(longNumber));
                fieldRow.set("number", field.getNumber());
                fieldRow.set("name", field.getName());
                fieldRow.set("createtype", field.getCreateType());
                // The data type is stored as the text of its code, and a missing type is stored as
                // null.
                fieldRow.set("datatype", field.getDataType() == null ? null : String.valueOf(field.getDataType().getCode()));
                fieldRow.set("refbaseprop", field.getRefBaseProp());
                fieldRow.set("refassistprop", field.getRefAssistProp());
                fieldRow.set("visible", field.isVisible());
                fieldRow.set("required", field.isRequired());
                fieldRow.set("requiredcondition", field.getRequiredCondition());
                DataModelFieldPropCfg[] props = field.getProps() == null ? null : field.getProps().getValues();
                // Props are stored as a JSON array of their values, which loadFromDBById parses
                // back.
                fieldRow.set("props", props == null ? null : JSON.toJSONString(props));
                // dseq restarts at 0 in each group and replaces whatever seq the field carried.
                fieldRow.set("dseq", seq++);
                rows.add(fieldRow);
            }
        }
        // Groups and fields are written together in a single save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static void deleteGroupsAndFields(long modelId) {
        // Field rows are removed before the group rows they point to.
        DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAENTRY, new QFilter[]{new QFilter("model", "=", modelId)});
        DeleteServiceHelper.delete(FormConstant.FAH_EXT_MODEL_FIELDGROUP, new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * 删除模型的一个版本及其分组和字段
     */
    public static void deleteModelAndGroupEntryInfo(Long modelId) {
        deleteGroupsAndFields(modelId);
        DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /**
     * 复制模型的一个版本；作为草稿时为同一模型的下一版本，否则为新模型
     */
    public static Long copyModelDyn(DynamicObject model, boolean isDraft) {
        // Groups and fields are read from storage for the source id, so unsaved edits to the
        // source are not copied.
        DataModelCfg cfg = loadFromDBById(model.getLong("id")).getKey();
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAMODEL);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(model.getLong("id"), FormConstant.FAH_EXT_DATAMODEL);
        // Only these header values are copied. Status, latest flag, creator, version and master
        // are set below.
        for (String prop : new String[]{"number", "name", "description", "group", "templateno", "appversion", "enable"}) {
            copy.set(prop, source.get(prop));
        }
        copy.set("status", StatusEnum.UNPUBLISHED.getCode());
        copy.set("latestversion", "0");
        copy.set("creator", RequestContext.get().getCurrUserId());
        if (isDraft) {
            // The next version is one above the highest existing versionnum for the master. For
            // example, versions 1 and 2 give 3. The source version itself guarantees at least one
            // row.
            DynamicObjectCollection versions = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "versionnum",
                    new QFilter[]{new QFilter("masterid", "=", model.getLong("masterid"))}, "versionnum desc", 1);
            copy.set("masterid", model.getLong("masterid"));
            copy.set("versionnum", versions.get(0).getInt("versionnum") + 1);
        } else {
            copy.set("versionnum", 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{copy});
        long id = (Long) copy.getPkValue();
        // A copy made as a new model becomes its own master, which takes a second save once its id
        // exists.
        if (!isDraft) {
            copy.set("masterid", id);
            SaveServiceHelper.save(new DynamicObject[]{copy});
        }
        // newIds is true, so the copy gets fresh group and field ids and the source version's rows
        // are left in place.
        saveGroupsAndFields(id, cfg.getNumber(), cfg, true);
        return id;
    }

    /**
     * 编辑中的模型与库中保存的是否不同
     */
    public static boolean isModelChanged(DataModelCfg cfg) {
        // A null id loads the default new-model config, so any header or field the user has filled
        // in counts as a change.
        DataModelCfg stored = loadFromDBById(cfg.getId()).getKey();
        return !signature(cfg).equals(signature(stored));
    }

    /**
     * Builds text from the header and then every group and field in iteration order. Ids and seq
     * are left out, so only content and order matter. A null description and an empty one give the
     * same text, while other null values print as "null".
     */
    private static String signature(DataModelCfg cfg) {
        StringBuilder sb = new StringBuilder();
        sb.append(cfg.getNumber()).append('|').append(cfg.getName()).append('|').append(cfg.getGroup()).append('|')
                .append(cfg.getTemplateno()).append('|').append(StringUtils.isEmpty(cfg.getDescription()) ? "" : cfg.getDescription());
        for (DataModelFieldCollection group : cfg) {
            sb.append('\n').append(group.getNumber()).append(':').append(group.getName());
            for (DataModelFieldCfg field : group) {
                DataModelFieldPropCfg[] props = field.getProps() == null ? null : field.getProps().getValues();
                sb.append('\n').append(field.getNumber()).append(',').append(field.getName()).append(',').append(field.getDataType())
                        .append(',').append(field.getRefBaseProp()).append(',').append(field.getRefAssistProp())
                        .append(',').append(field.isVisible()).append(',').append(field.isRequired())
                        .append(',').append(field.getRequiredCondition()).append(',').append(props == null ? "" : JSON.toJSONString(props));
            }
        }
        return sb.toString();
    }

    /**
     * 模型（任一版本）是否已接入外部数据
     */
    public static boolean isHavingExtData(Long modelId) {
        // Master id is used, so data attached to any version counts. An unknown model gives false.
        Long masterId = queryMasterIdById(modelId);
        return masterId != null && QueryServiceHelper.exists("ai_event",
                new QFilter[]{new QFilter("eventclass.masterid", "=", masterId)});
    }

    /**
     * 模型上一版本的分组编码
     */
    public static DataSet queryLastDataModelGroupNumberByNumber(String number, int version) {
        // Reads groups of version number minus one, so version 1 asks for version 0. The caller
        // must close the returned DataSet.
        return DB.queryDataSet("DataModelDaoImpl.queryLastDataModelGroupNumberByNumber", FAHCommonConstant.AI,
                "select g.fgroupnumber from t_fah_ext_model_fldgrp g inner join t_ai_eventclass m on g.fmodelid = m.fid"
                        + " where m.fnumber = ? and m.fversionnum = ?", new Object[]{number, version - 1});
    }

    /**
     * 启用（"1"）或禁用（"0"）模型，记录时间和操作人
     */
    public static void switchEnable(String enable, Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, FormConstant.FAH_EXT_DATAMODEL);
        model.set("enable", enable);
        // Any value other than "1" records the disable time and user, but enable is stored exactly
        // as given.
        if ("1".equals(enable)) {
            model.set("enabledtime", new Date());
            model.set("enabledby", RequestContext.get().getCurrUserId());
        } else {
            model.set("disabledtime", new Date());
            model.set("disabledby", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * 发布草稿：成功为null；不能发布时为提示，或为引用了被删字段的凭证模板（模板"编码|名称" -> 字段）。
     * 发布后草稿为最新版本，上一发布版本留下它接入的数据条数。
     */
    public static Object publish(DynamicObject draft) {
        if (draft == null) {
            return ResManager.loadKDString("模型没有需要发布的修改。", "DataModelDaoImpl_12", "fi-ai-formplugin");
        }
        long draftId = draft.getLong("id");
        // The stored draft is validated again, and the error texts are joined with no separator.
        DataModelCfg cfg = loadFromDBById(draftId).getKey();
        List<String> errors = validateCanSave(cfg);
        if (!errors.isEmpty()) {
            return String.join("", errors);
        }
        // The current published version of the same model, which is null on first publish.
        DynamicObject latest = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, MODEL_FIELDS, new QFilter[]{
                new QFilter("masterid", "=", draft.getLong("masterid")).and("latestversion", "=", "1")
                        .and("status", "=", StatusEnum.PUBLISHED.getCode())});
        if (latest != null) {
            // Field numbers in the published version but not in the draft are the fields this
            // publish would remove.
            Set<String> removed = fieldNumbers(loadFromDBById(latest.getLong("id")).getKey());
            removed.removeAll(fieldNumbers(cfg));
            Map<String, Set<String>> refs = queryTemplateRefs(draft.getLong("masterid"), removed);
            // When templates use removed fields, the map is returned and nothing has been changed
            // yet.
            if (!refs.isEmpty()) {
                return refs;
            }
            // The old version stops being latest and keeps the count of data rows attached to it.
            DynamicObject old = BusinessDataServiceHelper.loadSingle(latest.getLong("id"), FormConstant.FAH_EXT_DATAMODEL);
            old.set("latestversion", "0");
            old.set("refdatacnt", getEventRecordCounts(latest.getLong("id")));
            SaveServiceHelper.save(new DynamicObject[]{old});
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(draftId, FormConstant.FAH_EXT_DATAMODEL);
        model.set("status", StatusEnum.PUBLISHED.getCode());
        model.set("latestversion", "1");
        SaveServiceHelper.save(new DynamicObject[]{model});
        // 首次发布即启用，新版本沿用上一版本的启用状态
        if (latest == null || "1".equals(latest.getString("enable"))) {
            switchEnable("1", draftId);
        } else {
            switchEnable("0", draftId);
        }
        // The result is null on success, a String message, or the template reference map, so
        // callers tell the outcomes apart by type.
        return null;
    }

    private static Set<String> fieldNumbers(DataModelCfg cfg) {
        // Numbers are collected across all groups, and duplicates collapse.
        Set<String> numbers = new HashSet<>(16);
        for (DataModelFieldCollection group : cfg) {
            for (DataModelFieldCfg field : group) {
                numbers.add(field.getNumber());
            }
        }
        return numbers;
    }

    /**
     * 模型的凭证模板中引用了这些字段的：模板"编码|名称" -> 被引用的字段
     */
    private static Map<String, Set<String>> queryTemplateRefs(long masterId, Set<String> fields) {
        Map<String, Set<String>> refs = new LinkedHashMap<>();
        // An empty field set returns an empty map without querying templates.
        if (fields.isEmpty()) {
            return refs;
        }
        // Templates are linked through the master id and sorted by number, and the LinkedHashMap
        // keeps that order.
        DynamicObjectCollection templates = QueryServiceHelper.query("ai_vchtemplate", "number,name,fxml",
                new QFilter[]{new QFilter("eventclass", "=", masterId)}, "number");
        for (DynamicObject template : templates) {
            String xml = template.getString("fxml");
            // The TreeSet keeps the matched fields sorted.
            Set<String> used = new TreeSet<>();
            for (String field : fields) {
                // This is a whole-identifier match. Field "org" matches "org" or "x.org>" but not
                // "orgid" or "my_org". Pattern.quote escapes the field so it is matched literally,
                // and a null XML matches nothing.
                if (xml != null && Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(field) + "(?![A-Za-z0-9_])").matcher(xml).find()) {
                    used.add(field);
                }
            }
            if (!used.isEmpty()) {
                // The key is "number|name", which is the form generateDisplayData splits apart.
                refs.put(template.getString("number") + '|' + template.getString("name"), used);
            }
        }
        return refs;
    }

    /**
     * 引用了模型字段的凭证模板，没有时为null
     */
    public static Map<String, Set<String>> getCheckVchTemplateRefessrence(Object modelId) {
        // Accepts a Number, or any value whose text parses as a long. Other text throws
        // NumberFormatException.
        Long id = modelId instanceof Number ? ((Number) modelId).longValue() : Long.valueOf(modelId.toString());
        Long masterId = queryMasterIdById(id);
        // Every field of this version is checked, not only removed ones. An unknown model gives no
        // references.
        Map<String, Set<String>> refs = masterId == null ? new HashMap<>() : queryTemplateRefs(masterId, fieldNumbers(loadFromDBById(id).getKey()));
        // An empty result is returned as null.
        return refs.isEmpty() ? null : refs;
    }

    /**
     * 被凭证模板引用时的提示
     */
    public static String getMsgOfResult(Map<String, Set<String>> result) {
        Set<String> fields = new TreeSet<>();
        // Fields from all templates are merged, so each appears once, sorted, and they are joined
        // with "、".
        result.values().forEach(fields::addAll);
        return String.format(ResManager.loadKDString("存在引用字段%s的凭证模板，请先删除凭证模板中的引用。", "DataModelDaoImpl_13",
                "fi-ai-formplugin"), String.join("、", fields));
    }

    /**
     * 引用这些模型的模型关联（关联分录id）
     */
    public static Set<Long> checkDataModelQuote(Object[] modelIds) {
        Set<Long> entryIds = new LinkedHashSet<>();
        for (Object modelId : modelIds) {
            // Each id is resolved to its master id, and unknown ids are skipped.
            Long masterId = queryMasterIdById(modelId instanceof Number ? ((Number) modelId).longValue() : Long.valueOf(modelId.toString()));
            if (masterId == null) {
                continue;
            }
            // A relation matches when the master id is either the relation owner (fid) or its
            // preceding model (fpreeventclass). try-with-resources closes each DataSet.
            try (DataSet rows = DB.queryDataSet("DataModelDaoImpl.checkDataModelQuote", FAHCommonConstant.AI,
                    "select fentryid from t_ai_preevent where fid = ? or fpreeventclass = ?", new Object[]{masterId, masterId})) {
                while (rows.hasNext()) {
                    entryIds.add(rows.next().getLong("fentryid"));
                }
            }
        }
        return entryIds;
    }

    /**
     * 删除模型的所有版本；已接入外部数据的不删。返回 {成功的编码, 编码 -> 失败原因}
     */
    public static Object[] deleteModel(Object[] modelIds) {
        Set<String> success = new LinkedHashSet<>();
        Map<String, String> errors = new LinkedHashMap<>();
        for (Object modelId : modelIds) {
            // The same id conversion as getCheckVchTemplateRefessrence, so unparseable text
            // throws.
            Long id = modelId instanceof Number ? ((Number) modelId).longValue() : Long.valueOf(modelId.toString());
            DynamicObject model = loadSingleDataModelById(id);
            // Ids with no stored model are skipped and appear in neither result.
            if (model == null) {
                continue;
            }
            // The data check covers all versions. A blocked model is reported by number, so two
            // ids of the same model share one entry.
            if (isHavingExtData(id)) {
                errors.put(model.getString("number"), ResManager.loadKDString("模型已接入外部数据，不允许删除。", "DataModelDaoImpl_14", "fi-ai-formplugin"));
                continue;
            }
            // Every version sharing the master id is deleted, each with its groups and fields.
            for (DynamicObject version : QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id",
                    new QFilter[]{new QFilter("masterid", "=", model.getLong("masterid"))})) {
                deleteModelAndGroupEntryInfo(version.getLong("id"));
            }
            success.add(model.getString("number"));
        }
        // Element 0 is the Set of deleted numbers and element 1 is the Map from number to reason.
        return new Object[]{success, errors};
    }

    /**
     * 模型关联的校验查询
     */
    public static DataSet checkRelation(String algoKey, SqlBuilder sql) {
        // Runs SQL built by the caller on the AI data route, and the caller must close the
        // DataSet.
        return DB.queryDataSet(algoKey, FAHCommonConstant.AI, sql);
    }

    /**
     * 删除一条模型关联产生的等待前置数据的阻塞记录
     */
    public static void deleteEventBlock(Long preMasterId, Long masterId, String preStatus) {
        // Matches on preceding master id, model master id and preceding status together, so only
        // blocks for that exact relation are removed.
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_eventblock where fpreeventclass = ? and feventclass = ? and fprestatus = ?",
                new Object[]{preMasterId, masterId, preStatus});
    }
}
