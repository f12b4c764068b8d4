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

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
