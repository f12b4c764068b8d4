/*
 * Holds one process-wide instance, created eagerly behind a private constructor. That instance
 * owns a single mapping-structure cache service and a single data-model configuration cache
 * service, so every caller reaching them through instance shares the same caches.
 */
package kd.fi.v2.fah.cache.cacheservice;

/**
 * 财务中台数据缓存管理：各类缓存服务的入口
 */
public class FAHDataCacheMgr {

    public static final FAHDataCacheMgr instance = new FAHDataCacheMgr();

    private final MappingStructureCacheService mappingStructureCacheService = new MappingStructureCacheService();

    private final DataModelCfgCacheService dataModelCfgCacheService = new DataModelCfgCacheService();

    private FAHDataCacheMgr() {
    }

    /**
     * 映射结构、值映射的缓存
     */
    public MappingStructureCacheService getMappingStructureCacheService() {
        return mappingStructureCacheService;
    }

    /**
     * 数据模型配置的缓存
     */
    public DataModelCfgCacheService getDataModelCfgCacheService() {
        return dataModelCfgCacheService;
    }
}
