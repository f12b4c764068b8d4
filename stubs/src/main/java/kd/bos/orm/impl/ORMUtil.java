// Stand-in for the host platform's ORM helpers: rows of a data set as plain data entities.
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ORMUtil {
    /** One object a row, one property a field of the row meta, in a type of the given name. */
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta, String typeName) {
        DynamicObjectType type = new DynamicObjectType(typeName);
        for (String field : rowMeta.getFieldNames()) {
            type.addProperty(new DynamicSimpleProperty(field, Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                obj.set(rowMeta.getFieldNames()[i], row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
