// Stand-in for the host platform's delete service: removes the matching data entities with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
