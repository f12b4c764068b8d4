/*
 * Keeps a concurrent map from string keys to cached values; keys are the fah_mapping_structure
 * prefix joined to an id, and removeFromCache drops one entry by such a key.
 */
package kd.fi.v2.fah.cache.cacheservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 映射结构缓存：按映射结构或值映射的 id 缓存其结构，结构变更后清除
 */
public class MappingStructureCacheService {

    private static final String CACHE_TYPE = "fah_mapping_structure";

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * 缓存键，如 fah_mapping_structure_1001
     */
    public String buildCacheTypeKey(Long id) {
        return CACHE_TYPE + "_" + id;
    }

    public void removeFromCache(String key) {
        cache.remove(key);
    }
}
