/*
 * Value object whose fields are fixed at construction, except the custom flag; no argument is
 * checked.
 */
package kd.fi.v2.fah.models;

import java.io.Serializable;

/**
 * 值映射规则的一个适用组织（fah_valmap_type_org 的一行）
 */
public class MappingValueTypeOrg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final String description;
    private final String orgType;
    /**
     * The only mutable field. Being a Boolean, it can be null as well as true or false.
     */
    private Boolean custom;

    /**
     * @param id          组织id
     * @param number      组织编码
     * @param name        组织名称
     * @param description 说明
     * @param orgType     组织职能类型，如 10 核算组织
     * @param custom      是否已有个性化设置
     */
    public MappingValueTypeOrg(Long id, String number, String name, String description, String orgType, Boolean custom) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.orgType = orgType;
        this.custom = custom;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOrgType() {
        return orgType;
    }

    /**
     * Returns the Boolean object, so unboxing a null value into boolean throws
     * NullPointerException.
     */
    public Boolean isCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }
}
