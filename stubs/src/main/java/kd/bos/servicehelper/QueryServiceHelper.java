// Stand-in for the host platform's query service: plain rows of an entity's fields, on the stand-in's tables.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top, 0);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The pks of the matching objects, at most top of them (top <= 0: all). */
    public static java.util.List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        java.util.List<Object> pks = new java.util.ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters, null, 1).isEmpty();
    }
}
