/*
 * Keeps each mapping structure's meta by structure id for the life of the process in a thread-safe
 * map, loading through BaseFlexFieldDao on a miss. Entries are never removed; reload only replaces
 * them.
 */
package kd.fi.v2.fah.models.mapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 映射结构的字段配置缓存（进程内），按映射结构 id
 */
public class MappingMetaCache {

    private static final Map<Long, MappingStructureMeta> CACHE = new ConcurrentHashMap<>();

    /**
     * 映射结构的字段配置；reload 为 true 时重新读取。找不到映射结构返回 null。
     */
    public static MappingStructureMeta getMappingMetaCached(Long strucId, Boolean reload) {
        if (strucId == null) {
            return null;
        }
        // A null reload counts as false. A null load is not cached, so an unknown id queries the
        // database on every call. Concurrent misses may each load, and the later put is kept.
        MappingStructureMeta meta = Boolean.TRUE.equals(reload) ? null : CACHE.get(strucId);
        if (meta == null) {
            meta = BaseFlexFieldDao.loadFlexFieldGrpCfgByMappingType(new QFilter("id", "=", strucId));
            if (meta != null) {
                CACHE.put(strucId, meta);
            }
        }
        return meta;
    }
}
