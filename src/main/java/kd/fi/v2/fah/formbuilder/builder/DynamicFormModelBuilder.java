/*
 * Turns a DynamicFormConfig's data model into a single JSON form description and saves it through
 * MetadataDao. createDynamicForm walks every field group of the model. Groups under the entry root
 * that have a parent become entries, each with its own table; all other groups put their fields
 * into the shared header fields object. fieldMeta maps each field's data type to a type string,
 * adding the referenced object for base and assistant data. deleteBillFormModel removes the saved
 * form by its number.
 */
package kd.fi.v2.fah.formbuilder.builder;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.dao.MetadataDao;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.DataModelUtils;

/**
 * 按表单配置生成外部数据表单：表头和系统分组的字段为表头字段，每个分录分组为一个分录，以外部数据模板插件展示
 */
public class DynamicFormModelBuilder {
    /**
     * Every generated form carries this plugin as its only entry in plugins.
     */
    private static final String TEMPLATE_PLUGIN = "kd.fi.v2.fah.formplugin.extdata.FahExtDataTemplatePlugin";

    /**
     * 生成并保存表单，结果含 success 和 message
     */
    public static Map<String, Object> createDynamicForm(DynamicFormConfig config) throws InvocationTargetException, IllegalAccessException {
        DataModelCfg model = config.getDataModel();
        // new JSONObject(true) keeps insertion order, so the saved JSON lists keys in the order
        // they are put.
        JSONObject form = new JSONObject(true);
        form.put("id", config.getFormNumber());
        form.put("type", "bill");
        form.put("table", DataModelDaoImpl.getTableName(model.getNumber()));
        form.put("name", model.getName());
        JSONArray plugins = new JSONArray();
        plugins.add(TEMPLATE_PLUGIN);
        form.put("plugins", plugins);
        JSONObject fields = new JSONObject(true);
        JSONObject entries = new JSONObject(true);
        for (DataModelFieldCollection group : model) {
            String longNumber = group.getNumber();
            // A group counts as an entry only when its root is the ENTRY group and it has a
            // parent. The root group itself has no parent, so its fields fall through to the
            // header fields.
            boolean isEntry = DefaultDataFieldGroupEnum.ENTRY.getKey().equals(DataModelUtils.getRootNumber(longNumber))
                    && DataModelUtils.getParentLongNumber(longNumber) != null;
            JSONObject target = fields;
            if (isEntry) {
                JSONObject entry = new JSONObject(true);
                // The entry table is the model's table name, an underscore, then the group's own
                // number. The same number keys the entry in entries, so a later group with an
                // equal number replaces an earlier one.
                entry.put("table", DataModelDaoImpl.getTableName(model.getNumber()) + '_' + DataModelUtils.getNumber(longNumber));
                target = new JSONObject(true);
                entry.put("fields", target);
                entries.put(DataModelUtils.getNumber(longNumber), entry);
            }
            for (DataModelFieldCfg field : group) {
                // Field numbers key the map, so a repeated number within the same target keeps
                // only the last field's meta. Header and system groups all write into one fields
                // object.
                target.put(field.getNumber(), fieldMeta(field));
            }
        }
        form.put("fields", fields);
        form.put("entries", entries);
        // Exceptions from the save propagate, so any map that is returned always has success TRUE
        // and a null message.
        MetadataDao.save(form);
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        return result;
    }

    private static Object fieldMeta(DataModelFieldCfg field) {
        JSONObject meta = new JSONObject(true);
        meta.put("name", field.getName());
        // Checked before the switch because switching on a null enum throws NullPointerException;
        // a missing type becomes text, like any type the switch does not list.
        if (field.getDataType() == null) {
            meta.put("type", "text");
            return meta;
        }
        switch (field.getDataType()) {
            case Decimal:
                meta.put("type", "decimal");
                break;
            case Date:
                meta.put("type", "date");
                break;
            case Bool:
                meta.put("type", "boolean");
                break;
            case BaseProp:
                meta.put("type", "basedata");
                // Base data fields record the referenced base data under ref; assistant fields
                // record getRefAssistProp under asstTypeId.
                meta.put("ref", field.getRefBaseProp());
                break;
            case AssistProp:
                meta.put("type", "assistant");
                meta.put("asstTypeId", field.getRefAssistProp());
                break;
            default:
                meta.put("type", "text");
                break;
        }
        return meta;
    }

    /**
     * 删除已生成的表单
     */
    public static void deleteBillFormModel(DynamicFormConfig config, boolean deleteData) {
        MetadataDao.deleteByNumber(config.getFormNumber());
    }
}
