// Stand-in for the host platform's main entity type, built from a metadata/<id>.json file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private transient JSONObject meta;

    public MainEntityType(String name) {
        super(name);
    }

    /** The metadata file this type was built from (its kind, plug-ins, controls and operations). */
    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    /** bill, basedata, form or list. */
    public String getKind() {
        return meta == null ? "bill" : meta.getString("type");
    }

    /** Whether the entity has a table of its own. */
    public boolean hasTable() {
        String kind = getKind();
        return !"form".equals(kind) && !"list".equals(kind);
    }

    /** All entry types of the entity, nested ones included. */
    public List<EntryType> getEntryTypes() {
        List<EntryType> result = new ArrayList<>();
        collectEntries(this, result);
        return result;
    }

    private static void collectEntries(EntityType type, List<EntryType> result) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType e = (EntryType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                result.add(e);
                collectEntries(e, result);
            }
        }
    }
}
