/*
 * Loads the flexible field configurations of a mapping structure's input or output parameters and
 * indexes them by field id. Both methods follow one pattern: an id of zero yields a fresh empty
 * map. Any other id is first looked up in the thread cache under a method-specific key. On a miss,
 * the structure is loaded and the built map is cached for the rest of the thread.
 */
package kd.fi.ai.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

public class FlexMappingCommonUtil{
    /**
     * 根据映射结构id获取输入参数的弹性字段配置，按字段id索引，并在线程内缓存
     * @param strucId 映射结构id
     * @return 字段id到字段配置的映射
     */
    public static Map<Long,FlexFieldCfg> getInputFlexProp(Long strucId){
        Map<Long,FlexFieldCfg> result=new HashMap<>();
        // strucId must not be null, because the comparison unboxes it. The empty map returned for
        // zero is not cached.
        if(strucId==0){
            return result;
        }
        // The key carries the id, e.g. strucId 42 gives FlexMappingCommonUtil_getInputFlexProp42.
        // Every caller on the thread then gets the same cached map instance.
        String key="FlexMappingCommonUtil_getInputFlexProp"+strucId;
        if(ThreadCache.exists(key)){
            return (Map<Long, FlexFieldCfg>) ThreadCache.get(key);
        }
        MappingStructureMeta mappingStructureMeta= (MappingStructureMeta)BaseFlexFieldDao.loadFlexFieldGrpCfgByMappingType(new QFilter("id", "=",strucId));
        FlexFieldGrpCfg grpCfg=mappingStructureMeta.getInputParamMeta();
        Iterator<FlexFieldCfg> iterator = grpCfg.iterator();
        while (iterator.hasNext()) {
            FlexFieldCfg data = iterator.next();
            // When fields share an id, only the last one iterated is kept.
            result.put(data.getId(),data);
        }
        ThreadCache.put(key,result);
        return result;
    }
    /**
     * 根据映射结构id获取输出参数的弹性字段配置，按字段id索引，并在线程内缓存
     * @param strucId 映射结构id
     * @return 字段id到字段配置的映射
     */
    public static Map<Long,FlexFieldCfg> getOutputFlexProp(Long strucId){
        Map<Long,FlexFieldCfg> result=new HashMap<>();
        if(strucId==0){
            return result;
        }

        // A separate key prefix keeps output maps apart from input maps for the same structure.
        String key="FlexMappingCommonUtil_getOutputFlexProp"+strucId;
        if(ThreadCache.exists(key)){
            return (Map<Long, FlexFieldCfg>) ThreadCache.get(key);
        }
        MappingStructureMeta mappingStructureMeta= (MappingStructureMeta)BaseFlexFieldDao.loadFlexFieldGrpCfgByMappingType(new QFilter("id", "=",strucId));
        FlexFieldGrpCfg grpCfg=mappingStructureMeta.getOutputParamMeta();
        Iterator<FlexFieldCfg> iterator = grpCfg.iterator();
        while (iterator.hasNext()) {
            FlexFieldCfg data = iterator.next();
            result.put(data.getId(),data);
        }
        ThreadCache.put(key,result);
        return result;
    }
}
