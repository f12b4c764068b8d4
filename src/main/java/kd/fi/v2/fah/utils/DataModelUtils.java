/*
 * Helpers for data model group long numbers, which join group codes with '|', e.g.
 * entry|lines|tax, plus a code pattern check, field-property JSON parsing, a JSON template for
 * external data, and an id reset for copying a model. The template walks the model's entry
 * hierarchy recursively, so nested entry groups appear as arrays inside each row of their parent.
 */
package kd.fi.v2.fah.utils;

import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 数据模型工具：分组长编码（以 | 分隔，如 entry|lines|tax）、编码规则、字段属性JSON
 */
public class DataModelUtils {
    private static final char SEPARATOR = '|';
    /**
     * The first character must be a lowercase letter: "a1_B" matches, while "1ab" and "_a" do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[a-z][a-zA-Z0-9_]*$");

    /**
     * 长编码的最后一段，即分组自己的编码
     */
    public static String getNumber(String longNumber) {
        // Without a separator lastIndexOf gives -1 and the whole string is returned;
        // "entry|lines|tax" gives "tax".
        return longNumber.substring(longNumber.lastIndexOf(SEPARATOR) + 1);
    }

    /**
     * 上级分组的长编码，顶层分组为null
     */
    public static String getParentLongNumber(String longNumber) {
        int index = longNumber.lastIndexOf(SEPARATOR);
        // "entry|lines|tax" gives "entry|lines".
        return index < 0 ? null : longNumber.substring(0, index);
    }

    /**
     * 长编码的第一段，即所属的默认分组
     */
    public static String getRootNumber(String longNumber) {
        int index = longNumber.indexOf(SEPARATOR);
        // "entry|lines|tax" gives "entry"; a code with no separator returns itself.
        return index < 0 ? longNumber : longNumber.substring(0, index);
    }

    /**
     * 编码以小写字母开头，由字母、数字和下划线组成
     */
    public static boolean isNumberMatch(String number) {
        return number != null && NUMBER_PATTERN.matcher(number).matches();
    }

    /**
     * 字段属性JSON数组转为字段属性，空项跳过；JSON为空时没有属性
     */
    public static BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> fromJsonToDataModelField(String json) {
        BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = new BaseMutableArrayMapStorage<>();
        if (StringUtils.isEmpty(json)) {
            return props;
        }
        // Array items that parse to null are skipped, so addEx never receives null.
        DataModelFieldPropCfg[] cfgs = JSON.parseObject(json, DataModelFieldPropCfg[].class);
        if (cfgs != null) {
            for (DataModelFieldPropCfg cfg : cfgs) {
                if (cfg != null) {
                    props.addEx(cfg);
                }
            }
        }
        return props;
    }

    /**
     * 接入外部数据的JSON格式示例：表头字段在 data 下，每个分录分组为 data 下的数组（其下级分组嵌套其中），各数组 rows 行，值为空
     */
    public static JSONObject buildJsonTemplate(Long modelId, int rows) {
        DataModelCfg model = DataModelDaoImpl.loadFromDBById(modelId).getKey();
        // JSONObject(true) keeps insertion order, so the template lists fields in model order.
        JSONObject root = new JSONObject(true);
        root.put("eventclass", model.getNumber());
        JSONObject data = new JSONObject(true);
        for (DataModelFieldCollection group : model) {
            String rootNumber = getRootNumber(group.getNumber());
            // Fields of every non-entry group are flattened into data with null values; a field
            // number that occurs in several groups keeps a single key.
            if (!DefaultDataFieldGroupEnum.ENTRY.getKey().equals(rootNumber)) {
                for (DataModelFieldCfg field : group) {
                    data.put(field.getNumber(), null);
                }
            }
        }
        // Only direct children of the entry root go under data; deeper groups are added by
        // buildEntryRows inside each row.
        for (String child : model.getEntryHierarchyIndexList(DefaultDataFieldGroupEnum.ENTRY.getKey())) {
            data.put(getNumber(child), buildEntryRows(model, child, rows));
        }
        root.put("data", data);
        return root;
    }

    private static JSONArray buildEntryRows(DataModelCfg model, String longNumber, int rows) {
        JSONArray array = new JSONArray();
        // Each nested level repeats rows times: with rows 2 and one child group, data holds 2
        // parent rows, each with 2 child rows.
        for (int i = 0; i < rows; i++) {
            JSONObject row = new JSONObject(true);
            for (DataModelFieldCfg field : model.get(longNumber)) {
                row.put(field.getNumber(), null);
            }
            for (String child : model.getEntryHierarchyIndexList(longNumber)) {
                row.put(getNumber(child), buildEntryRows(model, child, rows));
            }
            array.add(row);
        }
        return array;
    }

    /**
     * 复制模型：分组和字段不再指向原模型的记录，保存时取新id
     */
    public static DataModelCfg updateDataModel(DataModelCfg dataModel) {
        // Group parent ids are cleared along with ids, so no group still points to a record of the
        // original model.
        for (DataModelFieldCollection group : dataModel) {
            group.setId(null);
            group.setParentId(null);
            for (DataModelFieldCfg field : group) {
                field.setId(null);
            }
        }
        return dataModel;
    }
}
