/*
 * Reads every value stored under one key through the "ai" database route. Rows with a null value
 * are skipped, and no match gives an empty list.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 系统参数配置：按参数键保存的配置值（表 t_ai_sysparamconfig）
 */
public class SysParamConfig {

    /**
     * 某个参数键下保存的全部配置值
     */
    public static List<String> getListFromDB(String key) {
        // Without ORDER BY, the list keeps whatever row order the database returns.
        return DB.query(DBRoute.of("ai"), "SELECT fvalue FROM t_ai_sysparamconfig WHERE fkey = ?", new Object[]{key}, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                if (rs.getString(1) != null) {
                    values.add(rs.getString(1));
                }
            }
            return values;
        });
    }
}
