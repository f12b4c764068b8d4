// Stand-in for the host platform's business data reader: whole data entities read from the stand-in's tables.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    /** The matching objects by pk; the stand-in keeps no cache and reads the tables. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.load(entityName, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.loadById(EntityMetadataCache.getDataEntityType(type.getName()), pk);
    }
}
