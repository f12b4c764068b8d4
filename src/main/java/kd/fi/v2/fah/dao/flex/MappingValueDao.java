package kd.fi.v2.fah.dao.flex;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bd.model.common.PairTuple;

import kd.fi.v2.fah.models.MappingValueTypeOrg;

/**
 * 值映射数据的存取
 */
public interface MappingValueDao {

    /**
     * 规则的适用组织，按保存顺序
     */
    List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId);

    /**
     * 替换规则的适用组织
     */
    void saveValMapOrg(List<MappingValueTypeOrg> orgList, Long typeId);

    /**
     * 同一分组下其他规则已适用这些组织的记录（maptype、ownorg.number）
     */
    DynamicObjectCollection queryDuplicateRecord(List<MappingValueTypeOrg> orgList, Long groupId, Long typeId);

    /**
     * 组织在规则下是否有映射数据
     */
    boolean isExistDataByOrgId(Long typeId, Long orgId);

    /**
     * 组织 id -> (编码, 名称)
     */
    Map<Long, PairTuple<String, String>> queryOrgNameNumberMap(Set<Long> orgIds);

    /**
     * 规则的校验状态（checkstatus）：0 无重复，1 有重复
     */
    void updateValMapTypeStatus(Long typeId, String status);

    /**
     * 规则的映射数据都标为校验通过（C）；ids 不为空时只标这些数据
     */
    void updateValMapValueStatusByTypeId(Long typeId, List<Long> ids);

    /**
     * 这些组织分组的映射数据标为校验通过（C）
     */
    void updateValMapValueStatusByOrgId(Long typeId, Set<Long> orgIds);

    /**
     * 组织分组里这些流水号的映射数据标为重复（A），其余标为校验通过（C）；ids 不为空时只标这些数据
     */
    void updateValMapValueStatus(Long typeId, Long orgId, Set<Integer> serialNumbers, List<Long> ids);

    /**
     * 页面暂存里失效日期早于生效日期的数据：组织分组 -> 流水号
     */
    Map<Long, Set<Integer>> queryTimeIllegalTempData(Long typeId, String pageId);

    /**
     * 页面暂存里映射目标都为空的数据：组织分组 -> 流水号
     */
    Map<Long, Set<Integer>> queryNullIllegalTempData(Long typeId, List<String> outputDBFields, String pageId);
}
