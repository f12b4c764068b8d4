// Stand-in for the host platform's provider of a list's rows: queries the listed entity with the list's
// fields, filters and order; a plug-in may subclass it to add to the rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private String selectFields;
    private QFilter[] filters;
    private String orderBy;

    /** The list hands the provider its query before it asks for rows. */
    public void setQuery(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Rows from start; limit below 1 means all. */
    public DynamicObjectCollection getData(int start, int limit) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, limit, start);
    }
}
