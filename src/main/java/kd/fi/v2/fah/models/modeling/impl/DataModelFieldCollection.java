/*
 * A named group of data model fields that is itself the storage for those fields. It inherits the
 * ordered, keyed list of DataModelFieldCfg from BaseMutableArrayMapStorage and adds group
 * metadata. Its own key is the group code, so groups can in turn be kept in a keyed storage.
 * parentId and groupLevel place the group in a tree only by id; no parent object is linked here.
 */
package kd.fi.v2.fah.models.modeling.impl;

import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.storage.IKeyedItem;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 数据字段分组：分组的字段，键为分组长编码（如 entry|lines）
 */
public class DataModelFieldCollection extends BaseMutableArrayMapStorage<String, DataModelFieldCfg> implements IKeyedItem<String> {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private DefaultDataFieldGroupEnum groupType;
    private Long parentId;
    private int groupSeq;
    private int groupLevel;

    public DataModelFieldCollection(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public String storageKey() {
        // The key can change through setNumber. Because getIndex reads storageKey on every lookup,
        // a renamed group inside a storage is found only by its new code.
        return number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public DefaultDataFieldGroupEnum getGroupType() {
        return groupType;
    }

    public void setGroupType(DefaultDataFieldGroupEnum groupType) {
        this.groupType = groupType;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }
}
