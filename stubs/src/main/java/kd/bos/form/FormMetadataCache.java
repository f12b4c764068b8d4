// Stand-in for the host platform's form metadata cache: a form edits the entity of its own metadata file
// unless the file names another one ("entityTypeId").
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataFiles;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = MetadataFiles.get(formId);
        String entity = meta == null ? null : meta.getString("entityTypeId");
        return new FormConfig(entity == null ? formId : entity);
    }
}
