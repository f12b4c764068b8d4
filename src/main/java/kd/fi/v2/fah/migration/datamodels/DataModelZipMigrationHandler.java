/*
 * One instance acts as both serializer and processor, so it can serve ZipFormatMigrationHelper for
 * export and for import. Export loads each model by id, then writes the header, its groups in
 * iteration order, and each group's fields. Import rebuilds a DataModelCfg without ids. process
 * then makes it either a new model or a new version of an existing model with the same number. It
 * validates, saves, reloads and publishes the model, logs one message per model, and returns
 * FAILURE, WAIN or COMPLETED.
 */
package kd.fi.v2.fah.migration.datamodels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.common.IMigrationDataProcessor;
import kd.fi.v2.fah.migration.common.IMigrationDataSerializer;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.DataModelUtils;

/**
 * 数据模型的迁出（模型、分组和字段写成JSON）与迁入（新模型保存后发布，已有模型作为新版本保存后发布）
 */
public class DataModelZipMigrationHandler implements IMigrationDataSerializer<DataModelCfg>, IMigrationDataProcessor<DataModelCfg> {

    @Override
    public String getDataType() {
        return FormConstant.FAH_EXT_DATAMODEL;
    }

    @Override
    public List<DataModelCfg> loadData(Object[] ids) {
        // The result keeps the order of ids. Each id is converted to long, and the model is taken
        // as the key of the pair loaded from the database.
        List<DataModelCfg> models = new ArrayList<>(ids.length);
        for (Object id : ids) {
            models.add(DataModelDaoImpl.loadFromDBById(ObjectConverterFactory.getLong(id)).getKey());
        }
        return models;
    }

    @Override
    public String getEntryName(DataModelCfg data) {
        // Names are built only from the model number, so two models with the same number in one
        // export give the same name, and ZipOutputStream rejects a duplicate entry with a
        // ZipException.
        return "datamodel_" + data.getNumber() + ".json";
    }

    @Override
    public String toJson(DataModelCfg data) {
        // The true flag makes fastjson keep keys in insertion order, so the output order is fixed.
        // Only number, name, description and templateno are written for the header, so the import
        // side starts with no id, master id, version, group or creator.
        JSONObject model = new JSONObject(true);
        model.put("number", data.getNumber());
        model.put("name", data.getName());
        model.put("description", data.getDescription());
        model.put("templateno", data.getTemplateno());
        JSONArray groups = new JSONArray();
        for (DataModelFieldCollection group : data) {
            JSONObject groupJson = new JSONObject(true);
            groupJson.put("number", group.getNumber());
            groupJson.put("name", group.getName());
            // Only seq is written for a group; its type and level are rebuilt from the long number
            // in fromJson.
            groupJson.put("seq", group.getGroupSeq());
            JSONArray fields = new JSONArray();
            for (DataModelFieldCfg field : group) {
                JSONObject fieldJson = new JSONObject(true);
                fieldJson.put("number", field.getNumber());
                fieldJson.put("name", field.getName());
                fieldJson.put("createType", field.getCreateType());
                // The data type is written as its code, or null when unset, and fromJson maps the
                // code back through DataValueTypeEnum.getEnum.
                fieldJson.put("dataType", field.getDataType() == null ? null : field.getDataType().getCode());
                fieldJson.put("refBaseProp", field.getRefBaseProp());
                fieldJson.put("refAssistProp", field.getRefAssistProp());
                fieldJson.put("visible", field.isVisible());
                fieldJson.put("required", field.isRequired());
                fieldJson.put("requiredCondition", field.getRequiredCondition());
                // Props are written as a JSON string nested inside the field object, not as an
                // array, and fromJson hands that string to
                // DataModelUtils.fromJsonToDataModelField. Field seq is not written; it is rebuilt
                // from the field's position.
                DataModelFieldPropCfg[] props = field.getProps() == null ? null : field.getProps().getValues();
                fieldJson.put("props", props == null ? null : JSON.toJSONString(props));
                fields.add(fieldJson);
            }
            groupJson.put("fields", fields);
            groups.add(groupJson);
        }
        model.put("groups", groups);
        return model.toJSONString();
    }

    @Override
    public DataModelCfg fromJson(String json) {
        // Missing keys read as null, and a missing groups or fields array counts as empty because
        // of the loop conditions.
        JSONObject model = JSON.parseObject(json);
        DataModelCfg data = new DataModelCfg();
        data.setNumber(model.getString("number"));
        data.setName(model.getString("name"));
        data.setDescription(model.getString("description"));
        data.setTemplateno(model.getString("templateno"));
        JSONArray groups = model.getJSONArray("groups");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject groupJson = groups.getJSONObject(i);
            String longNumber = groupJson.getString("number");
            // Groups and fields get null ids; only the model's id and master id may be set later,
            // in process.
            DataModelFieldCollection group = new DataModelFieldCollection(null, longNumber, groupJson.getString("name"));
            // The group type is looked up by the root part of the long number, as returned by
            // DataModelUtils.getRootNumber.
            group.setGroupType(DefaultDataFieldGroupEnum.getEnumByNumber(DataModelUtils.getRootNumber(longNumber)));
            group.setGroupSeq(groupJson.getIntValue("seq"));
            // The level is the count of '|' separators: "A|B|C" splits into three parts, giving
            // level 2, and a top-level "A" gives 0.
            group.setGroupLevel(longNumber.split("\\|").length - 1);
            JSONArray fields = groupJson.getJSONArray("fields");
            for (int j = 0; fields != null && j < fields.size(); j++) {
                JSONObject fieldJson = fields.getJSONObject(j);
                DataModelFieldCfg field = new DataModelFieldCfg(null, fieldJson.getString("number"), fieldJson.getString("name"));
                field.setCreateType(fieldJson.getString("createType"));
                field.setDataType(DataValueTypeEnum.getEnum(fieldJson.getString("dataType")));
                field.setRefBaseProp(fieldJson.getString("refBaseProp"));
                // refAssistProp is read back as a Long, so an absent key gives null. visible and
                // required become false when absent, because getBooleanValue returns false for
                // missing keys.
                field.setRefAssistProp(fieldJson.getLong("refAssistProp"));
                field.setVisible(fieldJson.getBooleanValue("visible"));
                field.setRequired(fieldJson.getBooleanValue("required"));
                field.setRequiredCondition(fieldJson.getString("requiredCondition"));
                field.setProps(DataModelUtils.fromJsonToDataModelField(fieldJson.getString("props")));
                // Seq is the position in the exported array, so the order toJson wrote becomes the
                // field order; for example, the third field gets seq 2.
                field.setSeq(j);
                group.addEx(field);
            }
            data.addEx(group);
        }
        return data;
    }

    /**
     * 迁入一个模型：新编码保存为新模型，已有编码保存为其草稿（新版本），然后发布；发布不成时为警告
     */
    @Override
    public TaskStatusEnum process(DataMigrationContext context, IDataMigrationLogHandler logHandler, DataModelCfg data) {
        // The lookup is by number only. A null result means the model is new and is saved with
        // null id and master id.
        DynamicObject existing = DataModelDaoImpl.queryDataModelByNumber(data.getNumber());
        if (existing != null) {
            // A model with this number whose appversion, compared as a string, is not the NEW_APP
            // code stops the import with FAILURE, and nothing is saved.
            if (!String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(existing.getString("appversion"))) {
                logHandler.log(context, LogLevelEnum.Error, String.format(ResManager.loadKDString("模型%s与旧版模型编码重复，未迁入。",
                        "DataModelZipMigrationHandler_0", "fi-ai-formplugin"), data.getNumber()));
                return TaskStatusEnum.FAILURE;
            }
            // An existing model is imported as a new version under the same master. If an
            // unpublished record exists, its id is reused so the import lands on that draft.
            // Otherwise copyModelDyn copies the existing record and its returned id is used.
            DynamicObject draft = DataModelDaoImpl.queryUnpublishedRecord(existing.getLong("masterid"));
            data.setId(draft != null ? draft.getLong("id") : DataModelDaoImpl.copyModelDyn(existing, true));
            data.setMasterId(existing.getLong("masterid"));
        }
        // Validation runs on the model with any id and master id set above. All messages are
        // joined with no separator into a single log line.
        List<String> errors = DataModelDaoImpl.validateCanSave(data);
        if (!errors.isEmpty()) {
            logHandler.log(context, LogLevelEnum.Error, String.format(ResManager.loadKDString("模型%1$s未迁入：%2$s",
                    "DataModelZipMigrationHandler_1", "fi-ai-formplugin"), data.getNumber(), String.join("", errors)));
            return TaskStatusEnum.FAILURE;
        }
        // save returns the stored record's id, and the model is reloaded by that id so publish
        // works on the saved state rather than on the imported object.
        long id = DataModelDaoImpl.save(data);
        Object publish = DataModelDaoImpl.publish(DataModelDaoImpl.loadSingleDataModelById(id));
        // A null publish result counts as success. A String is used directly as the reason; any
        // other result is treated as a map of message sets and turned into text by getMsgOfResult.
        if (publish != null) {
            String reason = publish instanceof String ? (String) publish : DataModelDaoImpl.getMsgOfResult((Map<String, Set<String>>) publish);
            logHandler.log(context, LogLevelEnum.Warn, String.format(ResManager.loadKDString("模型%1$s已迁入，发布失败：%2$s",
                    "DataModelZipMigrationHandler_2", "fi-ai-formplugin"), data.getNumber(), reason));
            // The model stays saved when publishing fails, so the item ends as a warning instead
            // of a failure.
            return TaskStatusEnum.WAIN;
        }
        logHandler.log(context, LogLevelEnum.Info, String.format(ResManager.loadKDString("模型%s已迁入并发布。",
                "DataModelZipMigrationHandler_3", "fi-ai-formplugin"), data.getNumber()));
        return TaskStatusEnum.COMPLETED;
    }
}
