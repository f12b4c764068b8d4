// Stand-in for the host platform's distributed cache without session: an in-process map (timeouts are not kept).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    DistributeSessionlessCache(String region) {
        values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
