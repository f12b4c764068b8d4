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

    /** The route of the entity's database: the metadata's "dbRouteKey", else the app prefix of its id. */
    public String getDBRouteKey() {
        String key = meta == null ? null : meta.getString("dbRouteKey");
        return key != null ? key : getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    /** The field of the entity's main organisation: the metadata's "mainOrg", else "org". */
    public String getMainOrg() {
        String org = meta == null ? null : meta.getString("mainOrg");
        return org == null ? "org" : org;
    }

    /** The application the entity belongs to: the metadata's "appId", else the prefix of its id. */
    public String getAppId() {
        String app = meta == null ? null : meta.getString("appId");
        return app != null ? app : getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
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

    /** The entity itself and all its entries, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> result = new java.util.LinkedHashMap<>();
        result.put(getName(), this);
        getEntryTypes().forEach(e -> result.put(e.getName(), e));
        return result;
    }

    /** A deep copy, so that a plug-in may add properties to it without touching the cached type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
                MainEntityType copy = (MainEntityType) in.readObject();
                copy.setMeta(meta);
                return copy;
            }
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    /** The fields of the entity and of its entries, by name (entries and the primary keys left out). */
    public java.util.Map<String, IDataEntityProperty> getAllFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        List<kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> types = new ArrayList<>(getEntryTypes());
        types.add(0, this);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type : types) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && p != type.getPrimaryKey() && !"seq".equals(p.getName())) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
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

    /** Rebuilds the property indexes after properties were added; the stand-in finds properties by name. */
    public void createPropIndexsNoCache() {
    }
}
