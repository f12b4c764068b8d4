// Stand-in for the host platform's designer metadata store, read from the same metadata files: a form's
// "panels" ({"panelkey": ["fieldkey", ...]}) give its containers and fields; a field's caption is its "name".
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetadataFiles;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {
    /** The designer id of a form is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataFiles.get(number) == null ? null : number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject meta = MetadataFiles.get(id);
        FormMetadata form = new FormMetadata(id);
        JSONObject panels = meta == null ? null : meta.getJSONObject("panels");
        JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
        if (panels != null) {
            for (String panelKey : panels.keySet()) {
                FlexPanelAp panel = new FlexPanelAp();
                panel.setKey(panelKey);
                JSONArray keys = panels.getJSONArray(panelKey);
                for (int i = 0; i < keys.size(); i++) {
                    String fieldKey = keys.getString(i);
                    Object def = fields == null ? null : fields.get(fieldKey);
                    String caption = def instanceof JSONObject && ((JSONObject) def).getString("name") != null
                            ? ((JSONObject) def).getString("name") : fieldKey;
                    FieldAp field = new FieldAp();
                    field.setKey(fieldKey);
                    field.setName(new LocaleString(caption));
                    panel.getItems().add(field);
                }
                form.getItems().add(panel);
            }
        }
        // the items of advanced containers' toolbars: "controls" of kind "advconbaritem"
        JSONObject controls = meta == null ? null : meta.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                if ("advconbaritem".equals(controls.getString(key))) {
                    kd.bos.metadata.form.container.AdvConBarItemAp item = new kd.bos.metadata.form.container.AdvConBarItemAp();
                    item.setKey(key);
                    form.getItems().add(item);
                }
            }
        }
        return form;
    }

    /** Whether a form with the number exists. */
    public static boolean checkNumber(String number) {
        return MetadataFiles.get(number) != null;
    }

    /** Saves a form's runtime metadata (in the stand-in's JSON format) under its "id". */
    public static void save(JSONObject formMeta) {
        MetadataFiles.put(formMeta.getString("id"), formMeta);
        kd.bos.entity.EntityMetadataCache.removeDataEntityType(formMeta.getString("id"));
    }

    public static void deleteByNumber(String number) {
        MetadataFiles.remove(number);
        kd.bos.entity.EntityMetadataCache.removeDataEntityType(number);
    }

    /** The designer metadata of an entity (or a form) by its id. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return category == MetaCategory.Entity ? new kd.bos.metadata.entity.EntityMetadata(id) : readRuntimeMeta(id, category);
    }
}
