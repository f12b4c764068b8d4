package kd.fi.ai.formplugin.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetadataFiles;

/**
 * Reads a form's design: its operations.
 */
public class FormDesignDao {

    /**
     * The operations of a form, key to name. As in the form's design, a name is a multi-language text
     * (a LocaleString, whatever the map's declared type).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, String> getFormOperMap(String formId) {
        // Raw map, so a LocaleString can go in as the value.
        Map ops = new LinkedHashMap<>();
        JSONObject meta = MetadataFiles.get(formId);
        // A form with no metadata, or no operations in its metadata, gives an empty map.
        JSONObject declared = meta == null ? null : meta.getJSONObject("operations");
        if (declared != null) {
            for (String key : declared.keySet()) {
                ops.put(key, new LocaleString(key));
            }
        }
        return ops;
    }
}
