/*
 * Turns search-grid conditions into a parameterized SQL condition over the mapval result columns.
 * toSqlBuilder3 wraps each group in parentheses and joins the groups with OR. appendCondition adds
 * one predicate per condition, joined with AND, and uses column to pick the column. split turns a
 * comma-separated value string into trimmed, non-blank items, which are bound as parameters.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilter;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1;

/**
 * 搜索条件转 SQL
 */
public class FilterUtils {

    /**
     * 各组条件之间为“或”，组内条件之间为“且”；空组不限。条件作用于 FahMappingUtils.queryMapVal 结果（别名 mapval）的列。
     * 没有任何条件时返回空的 SqlBuilder。
     */
    public static SqlBuilder toSqlBuilder3(List<List<SimpleQFilterInfo1>> filterGroups) {
        SqlBuilder sql = new SqlBuilder();
        boolean firstGroup = true;
        // With an empty list of groups the loop never runs, so the empty builder comes back and no
        // condition applies.
        for (List<SimpleQFilterInfo1> group : filterGroups) {
            if (group.isEmpty()) {
                // an empty row of the search grid matches every row
                return new SqlBuilder();
            }
            // Groups [[A,B],[C]] give (A AND B) OR (C); firstGroup keeps the OR off the first
            // group.
            sql.append(firstGroup ? "(" : "OR (", new Object[0]);
            boolean first = true;
            for (SimpleQFilterInfo1 filter : group) {
                if (!first) {
                    sql.append("AND", new Object[0]);
                }
                appendCondition(sql, filter);
                first = false;
            }
            sql.append(")", new Object[0]);
            firstGroup = false;
        }
        return sql;
    }

    private static void appendCondition(SqlBuilder sql, SimpleQFilterInfo1 filter) {
        String column = column(filter);
        String type = filter.getMapColumnType();
        // Branch order matters: a date column always compares with the condition's own operator
        // against its date, even when that operator is like, so only non-date columns reach the
        // LIKE branch, which binds the raw value without any splitting.
        if (SimpleQFilterInfo1.mapColumnType_Date.equals(type)) {
            sql.append(column + " " + filter.getCp() + " ?", new Object[]{filter.getDate()});
        } else if (SimpleQFilter.like.equals(filter.getCp())) {
            sql.append(column + " LIKE ?", new Object[]{filter.getValue()});
        } else if (SimpleQFilterInfo1.mapColumnType_Id.equals(type)) {
            List<Object> ids = new ArrayList<>();
            // Ids are bound as Long; a non-numeric item throws NumberFormatException, which
            // propagates out of toSqlBuilder3.
            for (String id : split(filter.getIds())) {
                ids.add(Long.valueOf(id));
            }
            sql.appendIn(column, ids.toArray());
        } else if (SimpleQFilterInfo1.mapColumnType_Number.equals(type)) {
            sql.appendIn(column, split(filter.getNumbers()).toArray());
        } else if ("serialnumber".equals(filter.getControlNumber())) {
            // The serial-number control binds its items as Integer, so "3, 7" binds 3 and 7.
            List<Object> serialNumbers = new ArrayList<>();
            for (String serialNumber : split(filter.getValue())) {
                serialNumbers.add(Integer.valueOf(serialNumber));
            }
            sql.appendIn(column, serialNumbers.toArray());
        } else {
            sql.appendIn(column, split(filter.getValue()).toArray());
        }
    }

    /**
     * 搜索条件对应的列：流水号、组织、生效日期、失效日期，或映射源、映射目标的数据位置
     */
    private static String column(SimpleQFilterInfo1 filter) {
        switch (filter.getFlexFieldNum()) {
            case "fserialnumber":
                return "mapval.serialnumber";
            case "fownorgid":
                return "mapval.fownorgid";
            case "feffectdate":
                return "mapval.effectdate";
            case "fexpiredate":
                return "mapval.expiredate";
            default:
                // Other field numbers name a quoted column inside mapval: field f1 with map value
                // type 1 gives mapval."mapvalin.f1", and any other type gives
                // mapval."mapvalout.f1".
                return "mapval.\"" + (filter.getMapValueType() == 1 ? "mapvalin." : "mapvalout.") + filter.getFlexFieldNum() + "\"";
        }
    }

    private static List<String> split(String values) {
        List<String> result = new ArrayList<>();
        // A null string gives an empty list, and " a, ,b " gives [a, b].
        for (String value : values == null ? new String[0] : values.split(",")) {
            if (!value.trim().isEmpty()) {
                result.add(value.trim());
            }
        }
        return result;
    }
}
