/*
 * Exposes one process-wide LocalMemoryCache instance, created once at class load and shared by
 * every caller.
 */
package kd.fi.ai.cache;

import kd.bos.cache.LocalMemoryCache;

/**
 * 会计事件等实体元数据的本地缓存
 */
public class AiEntityMetadataLocalCache {

    private static final LocalMemoryCache LOCAL_CACHE = new LocalMemoryCache();

    public static LocalMemoryCache getLocalCache() {
        return LOCAL_CACHE;
    }
}
