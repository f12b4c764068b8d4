// Stand-in for the accounting-integration extension's cache helper: one in-process map per cache module.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<CacheModule, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        Map<String, String> values = CACHES.computeIfAbsent(module, m -> new ConcurrentHashMap<>());
        return new DistributeCache() {
            @Override
            public String get(String key) {
                return values.get(key);
            }

            @Override
            public void put(String key, String value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
