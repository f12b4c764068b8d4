// Stand-in for the host platform's ORM: queries and new objects on the stand-in's tables.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new data entity of the entity, not stored yet. */
    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return new kd.bos.dataentity.entity.DynamicObject(type);
    }

    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entityName) {
        return new kd.bos.dataentity.entity.DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Plain rows of the selected fields, in the order given, at most top rows (top below 1: all). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top, 0);
    }
}
