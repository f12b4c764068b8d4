/*
 * Process-wide concurrent map from CacheKey to value; nothing here removes entries.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地（进程内）缓存
 */
public class LocalCacheHelper {

    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    /**
     * 缓存的值，未缓存时为 null
     */
    public static <T> T get(CacheKey key, Class<T> type) {
        // Throws ClassCastException when the stored value is not of the requested type.
        return type.cast(CACHE.get(key));
    }

    public static void put(CacheKey key, Object value) {
        CACHE.put(key, value);
    }
}
