// Stand-in for the host platform's entity metadata provider: operations of an entity from its metadata file.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadataProvider {
    /** The operation of an entity: its "type" is what the metadata's "operations" maps the key to, or the key. */
    public Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        JSONObject ops = EntityMetadataCache.getDataEntityType(entityNumber).getMeta().getJSONObject("operations");
        Map<String, Object> op = new HashMap<>();
        op.put("key", operationKey);
        op.put("type", ops != null && ops.getString(operationKey) != null ? ops.getString(operationKey) : operationKey);
        return op;
    }
}
