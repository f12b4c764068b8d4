// Stand-in for the host platform's business data service: whole data entities, entries and references included.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadById(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    /**
     * This stub ignores selectProperties and loads the whole object, unlike the platform, which
     * loads only the listed properties. The same holds for every overload below that takes them.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entityName, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(entityName, filters, orderBy);
    }

    /** The stand-in keeps no cache: the object is read from the tables. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The matching objects by pk, in the order read. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.load(entityName, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** The objects the filters select (all when null), by pk. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters == null ? new QFilter[0] : filters);
    }

    /** The stored objects with the given pks, by pk; pks not stored are left out. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, null, new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** Loads the referenced objects of the data entities and of their entry rows, which may carry their id only. */
    public static void loadRefence(DynamicObject[] dataEntities, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (DynamicObject obj : dataEntities) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                Object v = obj.get(p.getName());
                if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                    loadRefence(((java.util.List<DynamicObject>) v).toArray(new DynamicObject[0]), null);
                } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty && v instanceof DynamicObject) {
                    obj.set(p.getName(), ((DynamicObject) v).getPkValue());
                }
            }
        }
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
