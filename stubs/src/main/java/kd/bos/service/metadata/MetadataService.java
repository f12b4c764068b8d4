// Stand-in for the host platform's metadata service: the client metadata of a form is the "clientMeta" of its
// metadata file (no items when it has none).
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataFiles;

public class MetadataService {
    public String loadClientFormMeta(String formId) {
        JSONObject meta = MetadataFiles.get(formId);
        JSONObject client = meta == null ? null : meta.getJSONObject("clientMeta");
        return client == null ? "{\"items\":[]}" : client.toJSONString();
    }
}
