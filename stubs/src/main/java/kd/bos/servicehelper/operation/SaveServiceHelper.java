// Stand-in for the host platform's save service: stores data entities with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    /** Saves data entities of the given type. */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return save(objs);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    /** Stores the changed values of a data entity that is already stored. */
    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[] {dataEntity});
    }
}
