/*
 * The model header fields sit beside field groups held in the inherited storage and iterated as
 * values. The group hierarchy is not stored; it is derived from the '|' separators in long
 * numbers.
 */
package kd.fi.v2.fah.models.modeling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 数据模型：表头信息和按分组长编码存放的字段分组
 */
public class DataModelCfg extends BaseMutableArrayMapStorage<String, DataModelFieldCollection> {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long masterId;
    private String number;
    private String name;
    private Integer version;
    private Long group;
    private String templateno;
    private String description;
    private Long creatorId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public String getTemplateno() {
        return templateno;
    }

    public void setTemplateno(String templateno) {
        this.templateno = templateno;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * 分组的直接下级分组的长编码
     */
    public Collection<String> getEntryHierarchyIndexList(String longNumber) {
        // A group is a direct child when its number starts with longNumber plus '|' and has no
        // further '|' after that prefix. With groups A, A|B, A|B|C, A|D and AB|X, the children of
        // A are A|B and A|D: A|B|C has a second separator and AB|X lacks the prefix. Order follows
        // group iteration, and an unknown or leaf number gives an empty list.
        List<String> children = new ArrayList<>();
        String prefix = longNumber + '|';
        for (DataModelFieldCollection group : this) {
            String number = group.getNumber();
            if (number.startsWith(prefix) && number.indexOf('|', prefix.length()) < 0) {
                children.add(number);
            }
        }
        return children;
    }

    /**
     * 分组是否有下级分组
     */
    public boolean isEntryGroupEntry(String longNumber) {
        // Builds the whole child list only to test whether it is empty.
        return !getEntryHierarchyIndexList(longNumber).isEmpty();
    }

    /**
     * 所有字段分组
     */
    public List<DataModelFieldCollection> getCollections() {
        // A new list filled by iteration, so adding or removing items in it leaves the model
        // unchanged.
        List<DataModelFieldCollection> collections = new ArrayList<>();
        for (DataModelFieldCollection group : this) {
            collections.add(group);
        }
        return collections;
    }
}
