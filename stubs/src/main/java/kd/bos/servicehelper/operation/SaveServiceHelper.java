// Stand-in for the host platform's save service: stores data entities with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }
}
