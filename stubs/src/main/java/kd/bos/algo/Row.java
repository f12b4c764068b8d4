// Stand-in for the host platform's data set row: values by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    default Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : ((Number) v).longValue();
    }
}
