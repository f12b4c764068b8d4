package kd.fi.v2.fah.dao.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据模型的数据访问
 */
public class DataModelDaoImpl {
    private static final String TABLE_PREFIX = "t_fah_e_";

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
        List<Map<String, String>> list = new ArrayList<>();
        if (map == null) {
            return list;
        }
        for (Map.Entry<String, Map<String, Set<String>>> model : map.entrySet()) {
            for (Map.Entry<String, Set<String>> template : model.getValue().entrySet()) {
                String key = template.getKey();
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
}
