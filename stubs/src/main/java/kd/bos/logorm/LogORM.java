// Stand-in for the host platform's log store ORM: log entities live in the same stand-in database.
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        return EntityStore.query(entityName, selectFields, filters, null, top, start);
    }
}
