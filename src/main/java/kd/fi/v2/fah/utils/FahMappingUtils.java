/*
 * Helpers for value sets and value maps: a check that a number is unique, a pattern check, a date
 * display helper, and the query behind the value-map grid. queryMapVal self-joins the current
 * table and the page's temporary table so that each serial number appears as one row pairing its
 * input and output sides. Rows staged on a page replace the stored rows of the same serial and
 * group before filters and ordering apply.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FahMappingConstant;

/**
 * 值集、值映射工具
 */
public class FahMappingUtils {

    /**
     * 编码是否已被该实体的其他数据使用（id 为当前数据，新数据传 null 或 0）
     */
    public static boolean isNumberRepeat(String entityName, String number, Object id) {
        QFilter filter = new QFilter("number", "=", number);
        // An id of null or "0" marks a new record, so every record with this number counts;
        // otherwise the record itself is excluded.
        if (id != null && !"0".equals(id.toString())) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
    }

    /**
     * 值映射的数据：同一流水号、同一分组的映射源和映射目标两行为一行，当前表中的数据和本页面暂存（t_fah_flex_mapval_tmp）
     * 的修改合在一起：暂存过的流水号以暂存为准，暂存为删除的不再出现。结果的列：inputentryid、outputentryid、groupid、
     * serialnumber、fownorgid、enable_en、effectdate、expiredate、status、entrycreateuser、entrycreatetime，及
     * "mapvalin.列"、"mapvalout.列"（flexFieldNum[1] 为映射源、[0] 为映射目标的 字段标识-数据位置）；按分组、流水号排序。
     *
     * @param groupIds              组织分组
     * @param filterSerialNums      只要这些流水号，null 为不限
     * @param needExcludeSerialNums 不要这些流水号，null 为不限
     * @param filterSql             搜索条件（FilterUtils 生成），为空不限
     */
    public static DataSet queryMapVal(long id, Collection<Long> groupIds, Set<Integer> filterSerialNums,
            Set<Integer> needExcludeSerialNums, HashMap<String, String>[] flexFieldNum, String pageId, SqlBuilder filterSql) {
        // The map values are physical column names; LinkedHashSet drops duplicates in first-seen
        // order, so a column listed twice is selected once per side.
        List<String> inputColumns = new ArrayList<>(new LinkedHashSet<>(flexFieldNum[1].values()));
        List<String> outputColumns = new ArrayList<>(new LinkedHashSet<>(flexFieldNum[0].values()));
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT * FROM (", new Object[0]);
        sql.append(selectPair("mi", "mo", "mi.fid", "mo.fid", inputColumns, outputColumns), new Object[0]);
        // Pairs input-type '1' and output-type '0' records of the same serial and group in the
        // current table.
        sql.append("FROM t_fah_flex_mapval mi, t_fah_flex_mapval mo WHERE mi.fmaptypeid = ? AND mo.fmaptypeid = ?", new Object[]{id, id});
        sql.append("AND mi.fserialnumber = mo.fserialnumber AND mi.fgroupid = mo.fgroupid AND mi.fmapvaluetype = '1' AND mo.fmapvaluetype = '0'", new Object[0]);
        // Serials staged on this page for the same group are dropped from this branch and come
        // from the temporary table below instead.
        sql.append("AND NOT EXISTS (SELECT 1 FROM t_fah_flex_mapval_tmp t WHERE t.fpageid = ? AND t.fmaptypeid = ?"
                + " AND t.fgroupid = mi.fgroupid AND t.fserialnumber = mi.fserialnumber)", new Object[]{pageId, id});
        sql.append("UNION ALL", new Object[0]);
        // The temporary branch reports each side's fsrcid as its entry id, where the current-table
        // branch reports fid.
        sql.append(selectPair("ti", "tu", "ti.fsrcid", "tu.fsrcid", inputColumns, outputColumns), new Object[0]);
        sql.append("FROM t_fah_flex_mapval_tmp ti, t_fah_flex_mapval_tmp tu WHERE ti.fpageid = ? AND tu.fpageid = ? AND ti.fmaptypeid = ? AND tu.fmaptypeid = ?",
                new Object[]{pageId, pageId, id, id});
        sql.append("AND ti.fserialnumber = tu.fserialnumber AND ti.fgroupid = tu.fgroupid AND ti.fmapvaluetype = '1' AND tu.fmapvaluetype = '0'", new Object[0]);
        sql.append(") mapval WHERE", new Object[0]);
        // A null or empty group list yields 1 = 0, so no rows come back instead of rows from every
        // group.
        if (groupIds == null || groupIds.isEmpty()) {
            sql.append("1 = 0", new Object[0]);
        } else {
            sql.appendIn("mapval.groupid", groupIds.toArray());
        }
        if (filterSerialNums != null && !filterSerialNums.isEmpty()) {
            // These filters use the outer aliases, so they apply to both branches of the union.
            sql.append("AND", new Object[0]).appendIn("mapval.serialnumber", filterSerialNums.toArray());
        }
        if (needExcludeSerialNums != null && !needExcludeSerialNums.isEmpty()) {
            sql.append("AND NOT", new Object[0]).appendIn("mapval.serialnumber", needExcludeSerialNums.toArray());
        }
        if (filterSql != null && !filterSql.isEmpty()) {
            // filterSql is wrapped in parentheses so an OR inside it stays within the AND chain;
            // its parameters follow in order.
            sql.append("AND (", new Object[0]).append(filterSql.getSQL(), filterSql.getParams()).append(")", new Object[0]);
        }
        sql.append("ORDER BY mapval.groupid, mapval.serialnumber", new Object[0]);
        return DB.queryDataSet("FahMappingUtils", FAHCommonConstant.AI, sql);
    }

    private static String selectPair(String in, String out, String inId, String outId, List<String> inputColumns,
            List<String> outputColumns) {
        // Both branches use the same fixed aliases and the same column lists, so the UNION ALL
        // columns line up; shared attributes such as enable and the dates are taken from the input
        // side only.
        StringBuilder select = new StringBuilder("SELECT ").append(inId).append(" inputentryid, ").append(outId)
                .append(" outputentryid, ").append(in).append(".fgroupid groupid, ").append(in).append(".fserialnumber serialnumber, ")
                .append(in).append(".fownorgid fownorgid, ").append(in).append(".fenable enable_en, ")
                .append(in).append(".feffectdate effectdate, ").append(in).append(".fexpiredate expiredate, ")
                .append(in).append(".fstatus status, ").append(in).append(".fcreatorid entrycreateuser, ")
                .append(in).append(".fcreatetime entrycreatetime");
        for (String column : inputColumns) {
            // Each flex column is aliased with its side prefix in quotes, e.g. column c on the
            // input side becomes "mapvalin.c".
            select.append(", ").append(in).append('.').append(column).append(" \"mapvalin.").append(column).append('"');
        }
        for (String column : outputColumns) {
            select.append(", ").append(out).append('.').append(column).append(" \"mapvalout.").append(column).append('"');
        }
        return select.toString();
    }

    /**
     * 编码只能由字母、数字及下划线组成
     */
    public static boolean isNumberMatch(String number) {
        // Unlike DataModelUtils.isNumberMatch, this allows a leading digit or uppercase letter; an
        // empty string fails because of the +.
        return number != null && number.matches("[A-Za-z0-9_]+");
    }

    /**
     * 界面显示的日期：保存时补的默认开始日期（isEffect 为 true）或默认结束日期显示为空
     */
    public static Date dateIsEquals(Date date, boolean isEffect) {
        if (date == null) {
            return null;
        }
        Date defaultDate = isEffect ? FahMappingConstant.effectDate : FahMappingConstant.expireDate;
        // Only the calendar day is compared, so a stored default date with any time of day still
        // shows as blank.
        return sameDay(date, defaultDate) ? null : date;
    }

    private static boolean sameDay(Date a, Date b) {
        // Calendar.getInstance uses the default time zone, so the day comparison follows the
        // server's zone.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
