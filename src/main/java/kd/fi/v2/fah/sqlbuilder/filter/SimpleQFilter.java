/*
 * Holds the comparison operator strings that SimpleQFilterInfo1 carries as its cp value.
 */
package kd.fi.v2.fah.sqlbuilder.filter;

/**
 * 搜索条件的比较符
 */
public class SimpleQFilter {
    public static final String in = "in";
    public static final String like = "like";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
}
