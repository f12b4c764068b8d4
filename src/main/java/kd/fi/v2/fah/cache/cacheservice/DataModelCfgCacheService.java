/*
 * Looks up a data model by number on every call, then returns the configuration cached under that
 * record's id. It loads the configuration from the database only when that id is not yet in the
 * concurrent map.
 */
package kd.fi.v2.fah.cache.cacheservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/**
 * 数据模型配置缓存：按模型编码取当前版本（旧版模型或新版最新版本）的配置，按版本id缓存
 */
public class DataModelCfgCacheService {

    private final Map<Long, DataModelCfg> cache = new ConcurrentHashMap<>();

    /**
     * 模型编码对应的配置；模型不存在时为 null
     */
    public DataModelCfg loadFromCache(String modelNumber, Object... args) {
        DynamicObject model = DataModelDaoImpl.queryDataModelByNumberCommon(modelNumber);
        if (model == null) {
            return null;
        }
        // Only the key of the pair returned by loadFromDBById is kept as the cached value.
        return cache.computeIfAbsent(model.getLong("id"), id -> DataModelDaoImpl.loadFromDBById(id).getKey());
    }
}
