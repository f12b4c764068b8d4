/*
 * Ties a structure id to two field groups that are created empty with the object and never
 * replaced; callers fill them by calling add on the returned groups.
 */
package kd.fi.v2.fah.models.mapping.impl;

import java.io.Serializable;

import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;

/**
 * 映射结构：输入参数（映射源）和输出参数（映射目标）的弹性字段
 */
public class MappingStructureMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long strucId;
    private final FlexFieldGrpCfg inputParamMeta = new FlexFieldGrpCfg();
    private final FlexFieldGrpCfg outputParamMeta = new FlexFieldGrpCfg();

    public MappingStructureMeta(Long strucId) {
        this.strucId = strucId;
    }

    /**
     * 映射结构（fah_valmap_struc）的 id
     */
    public Long getStrucId() {
        return strucId;
    }

    public FlexFieldGrpCfg getInputParamMeta() {
        return inputParamMeta;
    }

    public FlexFieldGrpCfg getOutputParamMeta() {
        return outputParamMeta;
    }
}
