/*
 * Converts base-data numbers to ids in batches. Callers first collect pairs of entity type and
 * number, then call finishCollect, which runs one query per entity type, and only then read ids
 * with getId. Results accumulate across rounds, while the collected numbers are cleared after each
 * round.
 */
package kd.fi.v2.fah.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料编码转id：先收集所有编码，finishCollect 时按资料类型各查一次
 */
public class BaseDataConverterHelper {

    private final Map<String, Set<String>> collected = new HashMap<>(4);

    private final Map<String, Map<String, Long>> converted = new HashMap<>(4);

    public void collect(String entityNumber, String number) {
        // The set drops repeats, so collecting CNY twice and USD once for one type queries two
        // numbers.
        collected.computeIfAbsent(entityNumber, key -> new HashSet<>()).add(number);
    }

    public void finishCollect() {
        for (Map.Entry<String, Set<String>> entry : collected.entrySet()) {
            Map<String, Long> ids = converted.computeIfAbsent(entry.getKey(), key -> new HashMap<>());
            for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), "id,number",
                    new QFilter[]{new QFilter("number", "in", entry.getValue())})) {
                // Numbers with no matching row get no entry, which is why getId returns null for
                // them.
                ids.put(row.getString("number"), row.getLong("id"));
            }
        }
        collected.clear();
    }

    /**
     * 转换后的id，编码不存在时为 null
     */
    public Long getId(String entityNumber, String number) {
        Map<String, Long> ids = converted.get(entityNumber);
        return ids == null ? null : ids.get(number);
    }
}
