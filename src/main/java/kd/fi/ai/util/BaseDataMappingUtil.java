/*
 * Builds the two query filters used when listing base data for automatic mapping: one on the
 * primary key field type and one that drops entities lacking a form design record. The id set for
 * the second filter is read from the meta database once and then served from the local cache under
 * a fixed key, so later calls skip the query.
 */
package kd.fi.ai.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;

/**
 * 基础资料自动映射场景的过滤条件帮助类
 */
public class BaseDataMappingUtil {

    /**
     * 缓存没有表单设计元数据的实体id集合所用的缓存key
     */
    private final static String KEY_META_DATA_NOT_EXISTS = "fi-ai-formplugin-metadatanotexistsids";

    /**
     * 按主键类型过滤基础资料
     */
    private static QFilter pkNotLongFilter() {
        // 排除主键非Long类型
        QFilter pkTypeFilter = new QFilter("pkfieldtype", "=", 1);
        return pkTypeFilter;
    }

    /**
     * Reads the cached set first. On a miss it queries every main entity id that is absent from
     * the number column of the form design table, caches that set, and filters on id not in it.
     */
    private static QFilter metaDataNotExistsFilter() {
        CacheKey cacheKey = CacheKey.getCacheKey(CacheModule.SYS_PARAM,
                new Object[] { KEY_META_DATA_NOT_EXISTS });
        Set<String> entityObjNotExistsIds = LocalCacheHelper.get(cacheKey, Set.class);
        if (entityObjNotExistsIds == null) {
            //查询没有表单设计元数据的实体id集合
            entityObjNotExistsIds = (Set) DB.query(DBRoute.meta, "select fid from t_meta_mainentityinfo where fid not in(select fnumber from t_meta_formdesign )", e -> {
                Set<String> notExistsIds = new HashSet<>(16);
                while (e.next()) {
                    notExistsIds.add(e.getString("fid"));
                }
                return notExistsIds;
            });
            LocalCacheHelper.put(cacheKey, entityObjNotExistsIds);
        }
        QFilter idFilter = new QFilter("id", "not in", entityObjNotExistsIds);
        return idFilter;
    }

    public static QFilter[] getFilters() {
        // Callers get the key type filter first and the metadata filter second. The second may hit
        // the database on a cache miss.
        return new QFilter[]{pkNotLongFilter(), metaDataNotExistsFilter()};
    }

}
