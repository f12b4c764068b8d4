/*
 * Describes one field of a mapping structure: its type, the entity or field it references, and the
 * column holding its mapped value. Everything except the parent link is fixed at construction.
 */
package kd.fi.v2.fah.models.flex;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * 弹性字段配置：映射结构的一个属性（t_fah_flex_struc 的一行）
 */
public class FlexFieldCfg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final DataValueTypeEnum dataType;
    private final String refEntity;
    private final String refFieldNum;
    private final String flexFieldNum;

    /**
     * No argument is checked, and the parent stays null until the field is added to a group.
     */
    public FlexFieldCfg(Long id, String name, DataValueTypeEnum dataType, String refEntity, String refFieldNum,
            String flexFieldNum) {
        this.id = id;
        this.name = name;
        this.dataType = dataType;
        this.refEntity = refEntity;
        this.refFieldNum = refFieldNum;
        this.flexFieldNum = flexFieldNum;
    }

    /** 所属的一组配置（映射结构的输入或输出参数） */
    private FlexFieldGrpCfg __parent;

    public FlexFieldGrpCfg get__parent() {
        return __parent;
    }

    /**
     * Set by FlexFieldGrpCfg.add when the field joins a group. A field added to a second group
     * keeps only the later parent.
     */
    public void set__parent(FlexFieldGrpCfg parent) {
        this.__parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    /**
     * 引用的实体，如基础资料的实体编码
     */
    public String getRefEntity() {
        return refEntity;
    }

    /**
     * 引用的字段，如下拉列表的字段
     */
    public String getRefFieldNum() {
        return refFieldNum;
    }

    /**
     * 值在 t_fah_flex_mapval 中的数据位置（列）
     */
    public String getFlexFieldNum() {
        return flexFieldNum;
    }
}
