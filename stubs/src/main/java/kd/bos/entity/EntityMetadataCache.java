// Stand-in for the host platform's entity metadata cache: builds entity types from metadata/<id>.json.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.MetadataFiles;

/**
 * Builds entity types from the JSON that MetadataFiles.get returns for an entity name, and keeps
 * each one in a concurrent map until removeDataEntityType drops it, after which the next request
 * builds it again. A "basedata" entity becomes a BasedataEntityType; the key column defaults to
 * fid, the table to "t_" plus the id, and each field's column to "f" plus its name. Fields map
 * type strings to property classes, and an unknown type throws. Entries recurse into their own
 * fields, and a multi-select basedata field becomes an unsequenced row type holding pkid and
 * fbasedataid. Operation lookups read the "operations" object of the cached metadata.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static EntityMetadataProvider getProvider() {
        return new EntityMetadataProvider();
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            JSONObject meta = MetadataFiles.get(entityName);
            if (meta == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            type = build(meta);
            TYPES.put(entityName, type);
        }
        return type;
    }

    private static MainEntityType build(JSONObject meta) {
        String id = meta.getString("id");
        MainEntityType type = "basedata".equals(meta.getString("type")) ? new BasedataEntityType(id) : new MainEntityType(id);
        type.setMeta(meta);
        type.setAlias(meta.getString("table") == null ? "t_" + id : meta.getString("table"));
        if (meta.getString("name") != null) {
            type.setDisplayName(new LocaleString(meta.getString("name")));
        }
        // "pkType": "text" keys an entity by text (e.g. bos_entityobject, keyed by the entity number)
        type.setPrimaryKey(addProp(type, "id", "text".equals(meta.getString("pkType")) ? new TextProp() : new LongProp(),
                meta.getString("pkColumn") == null ? "fid" : meta.getString("pkColumn")));
        addFields(type, meta);
        return type;
    }

    private static void addFields(EntityType type, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object def = fields.get(name);
                JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                String kind = def instanceof JSONObject ? f.getString("type") : (String) def;
                String column = f.getString("column") == null ? "f" + name : f.getString("column");
                if ("mulbasedata".equals(kind)) {
                    MulBasedataProp prop = new MulBasedataProp();
                    prop.setBaseEntityId(f.getString("ref"));
                    EntryType item = new EntryType(name);
                    item.setSequenced(false);
                    item.setAlias(f.getString("table") == null ? type.getAlias() + "_" + name : f.getString("table"));
                    item.setPrimaryKey(addProp(item, "pkid", new LongProp(), "fpkid"));
                    BasedataProp ref = new BasedataProp();
                    ref.setBaseEntityId(f.getString("ref"));
                    addProp(item, "fbasedataid", ref, "fbasedataid");
                    item.setParent(type);
                    prop.setItemType(item);
                    addProp(type, name, prop, null);
                } else {
                    DynamicProperty prop = addProp(type, name, fieldProp(kind, f), column);
                    if (f.getString("name") != null) {
                        prop.setDisplayName(new LocaleString(f.getString("name")));
                    }
                    if (f.get("default") != null && !"currentorg".equals(f.get("default"))) {
                        prop.setDefaultValue(f.get("default")); // "currentorg": the model sets the current org
                    }
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                EntryType item = new EntryType(name);
                item.setAlias(e.getString("table") == null ? type.getAlias() + "_" + name : e.getString("table"));
                // a sub-entry (an entry of an entry row) keys its rows by fdetailid, under its parent's fentryid
                item.setPrimaryKey(addProp(item, "id", new LongProp(), type instanceof EntryType ? "fdetailid" : "fentryid"));
                addProp(item, "seq", new IntegerProp(), "fseq");
                addFields(item, e);
                item.setParent(type);
                if (e.getString("name") != null) {
                    item.setDisplayName(new LocaleString(e.getString("name")));
                }
                EntryProp prop = type instanceof EntryType ? new kd.bos.entity.property.SubEntryProp() : new EntryProp();
                prop.setItemType(item);
                addProp(type, name, prop, null);
            }
        }
    }

    private static DynamicProperty fieldProp(String kind, JSONObject f) {
        switch (kind == null ? "text" : kind) {
            case "localetext":
                return new MuliLangTextProp();
            case "largetext":
                return new LargeTextProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "mulcombo":
                return new MulComboProp();
            case "combo":
                ComboProp combo = new ComboProp();
                JSONArray items = f.getJSONArray("items");
                if (items != null) {
                    items.forEach(i -> combo.getItems().add(String.valueOf(i)));
                }
                return combo;
            case "basedata":
            case "assistant":
                BasedataProp ref = "assistant".equals(kind) ? new AssistantProp() : new BasedataProp();
                ref.setBaseEntityId(f.getString("ref") == null ? "bos_assistantdata_detail" : f.getString("ref"));
                if (ref instanceof AssistantProp) {
                    ((AssistantProp) ref).setAsstTypeId(f.getString("asstTypeId")); // the assistant data group it takes values from
                }
                return ref;
            case "account":
                BasedataProp account = new kd.bos.ext.fi.entity.property.AccountProp();
                account.setBaseEntityId(f.getString("ref") == null ? "bd_accountview" : f.getString("ref"));
                return account;
            case "itemclasstype":
                return new kd.bos.entity.property.ItemClassTypeProp();
            case "text":
                return new TextProp();
            case "entityobject":
                return new kd.bos.entity.property.EntityObjectRefProp();
            default:
                throw new IllegalArgumentException("unknown field type " + kind);
        }
    }

    private static DynamicProperty addProp(EntityType type, String name, DynamicProperty prop, String column) {
        prop.setName(name);
        prop.setAlias(column);
        type.addProperty(prop);
        return prop;
    }

    /** An operation of an entity: its key and type. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        return getProvider().getDataEntityOperate(entityNumber, operationKey);
    }

    /** The operations of an entity, each with its key and type. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityNumber) {
        java.util.List<java.util.Map<String, Object>> ops = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject declared = getDataEntityType(entityNumber).getMeta().getJSONObject("operations");
        if (declared != null) {
            for (String key : declared.keySet()) {
                ops.add(getDataEntityOperate(entityNumber, key));
            }
        }
        return ops;
    }

    /** Forgets the type, so that it is built again from its metadata. */
    public static void removeDataEntityType(String entityName) {
        TYPES.remove(entityName);
    }

    /** The operations of an entity: its audit operation is the one of type "audit". */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entityNumber) {
        kd.bos.entity.operate.Operations ops = new kd.bos.entity.operate.Operations();
        for (java.util.Map<String, Object> op : getDataEntityOperate(entityNumber)) {
            if ("audit".equals(op.get("type"))) {
                ops.setAudit((String) op.get("key"));
            }
        }
        return ops;
    }
}
