/*
 * Caches per value-map rule how many serial numbers it has, in this process only, refreshed on
 * demand from the current table.
 */
package kd.fi.v2.fah.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 值集、值映射的辅助：各值映射规则的映射行数缓存（进程内）
 */
public class ValueSetAndMappingutil {

    private static final Map<Long, Integer> MAP_COUNT = new ConcurrentHashMap<>();

    /**
     * 重新统计规则的映射行数（一个流水号的映射源、映射目标算一行）并缓存
     */
    public static void updateMapCountCache(Long typeId) {
        // Counting only input-side records (type '1') counts each serial pair once.
        int count = DB.query(FAHCommonConstant.AI, "SELECT COUNT(*) FROM t_fah_flex_mapval WHERE fmaptypeid = ? AND fmapvaluetype = '1'",
                new Object[]{typeId}, rs -> rs.next() ? rs.getInt(1) : 0);
        MAP_COUNT.put(typeId, count);
    }
}
