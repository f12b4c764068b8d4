// Stand-in for the host platform's filter builder: turns filter rows into a script and a readable description
// that names each field by its caption in the entity type.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** [0] the filter script, [1] its description. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (script.length() > 0) {
                boolean or = "or".equalsIgnoreCase(row.getLogic());
                script.append(or ? " or " : " and ");
                desc.append(or ? " or " : " and ");
            }
            String values = String.join(",", row.getValue());
            String quoted = row.getValue().size() == 1 ? "'" + values + "'" : "(" + values + ")";
            script.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ').append(quoted);
            desc.append(caption(row.getFieldName())).append(' ').append(row.getCompareType()).append(' ').append(values);
        }
        return new String[] {script.toString(), desc.toString()};
    }

    /** The captions along a field path ("entryentity.qty" gives "Detail.Qty"); an unknown part stays as it is. */
    private String caption(String fieldName) {
        List<String> parts = new ArrayList<>();
        DynamicObjectType current = type;
        for (String part : fieldName.split("\\.")) {
            IDataEntityProperty p = current == null ? null : current.getProperty(part);
            if (p == null && current == type && type != null) {
                for (EntryType e : type.getEntryTypes()) {
                    p = p == null ? e.getProperty(part) : p;
                }
            }
            if (p instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                parts.add(current.getDisplayName().toString());
            } else {
                parts.add(p == null || p.getDisplayName() == null ? part : p.getDisplayName().toString());
                current = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
            }
        }
        return String.join(".", parts);
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** Builds the filter of the rows: each row's field, compare type and value(s), joined by its and/or. */
    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
            kd.bos.orm.query.QFilter f = new kd.bos.orm.query.QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? f : "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(f) : qFilter.and(f);
        }
    }

    /** The filter buildFilter made; null when there are no rows. */
    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }
}
