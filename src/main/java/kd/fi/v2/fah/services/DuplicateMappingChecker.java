/*
 * Finds duplicate mappings for one rule by reading source-side values of enabled mapping rows
 * straight from the table. It groups the serial numbers whose values are identical within each org
 * group. The rule's structure id leads to cached mapping meta, and the meta's input fields name
 * the columns being compared.
 */
package kd.fi.v2.fah.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.mapping.MappingMetaCache;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 值映射的重复校验：同一组织分组里，启用的映射中映射源取值完全相同的为一组重复
 */
public class DuplicateMappingChecker {

    /**
     * 规则的重复项：组织分组 -> 各组重复的流水号。第二项为只处理了部分数据时处理过的数据 id，全部处理时为 null。
     */
    public PairTuple<Map<Long, List<Set<Integer>>>, List<Long>> checkSingleValueDuplicate(Long typeId) {
        Map<Long, List<Set<Integer>>> result = new HashMap<>();
        DynamicObject rule = QueryServiceHelper.queryOne("fah_valmap_typenew", "struc", new QFilter[]{new QFilter("id", "=", typeId)});
        MappingStructureMeta meta = rule == null ? null : MappingMetaCache.getMappingMetaCached(rule.getLong("struc"), Boolean.FALSE);
        // An unknown rule or structure yields an empty map rather than an error.
        if (meta == null) {
            return new PairTuple<>(result, null);
        }
        List<String> columns = new ArrayList<>();
        Iterator<FlexFieldCfg> iterator = meta.getInputParamMeta().iterator();
        while (iterator.hasNext()) {
            columns.add(iterator.next().getFlexFieldNum());
        }
        SqlBuilder sql = new SqlBuilder();
        // With no input fields, only group and serial number are selected. Every row in a group
        // then shares the same empty key, so a group with two or more rows forms one duplicate
        // set.
        sql.append("SELECT fgroupid, fserialnumber" + (columns.isEmpty() ? "" : ", " + String.join(", ", columns)), new Object[0]);
        // Only source rows ('1') of enabled mappings take part; target rows and disabled mappings
        // are excluded.
        sql.append("FROM t_fah_flex_mapval WHERE fmaptypeid = ? AND fmapvaluetype = '1' AND fenable = '1'", new Object[]{typeId});
        sql.append("ORDER BY fgroupid, fserialnumber", new Object[0]);
        Map<Long, Map<List<Object>, Set<Integer>>> groups = new LinkedHashMap<>();
        try (DataSet rows = DB.queryDataSet("DuplicateMappingChecker", FAHCommonConstant.AI, sql)) {
            for (Row row : rows) {
                // Values are compared as text, with null turned into "", so null matches an empty
                // string, and 1 matches "1".
                List<Object> key = new ArrayList<>(columns.size());
                for (String column : columns) {
                    Object value = row.get(column);
                    key.add(value == null ? "" : value.toString());
                }
                // Keys are bucketed per group first, so rows of different groups never match. The
                // linked maps keep the query order.
                groups.computeIfAbsent(row.getLong("fgroupid"), g -> new LinkedHashMap<>())
                        .computeIfAbsent(key, k -> new LinkedHashSet<>()).add(row.getInteger("fserialnumber"));
            }
        }
        for (Map.Entry<Long, Map<List<Object>, Set<Integer>>> group : groups.entrySet()) {
            for (Set<Integer> serialNumbers : group.getValue().values()) {
                // A set holding a single serial number is unique. For example, serials 3 and 7
                // with equal source values in group 10 give {10: [[3, 7]]}.
                if (serialNumbers.size() > 1) {
                    result.computeIfAbsent(group.getKey(), g -> new ArrayList<>()).add(serialNumbers);
                }
            }
        }
        // The second item is null on every path here.
        return new PairTuple<>(result, null);
    }
}
