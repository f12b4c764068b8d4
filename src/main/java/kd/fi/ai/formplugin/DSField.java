/*
 * Plain bean that describes one data-source field of a mapping rule: its key, localised name, data
 * type code and entity id, all null until set.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 映射规则的数据源字段：字段标识、名称、数据类型（0 基础资料，1 辅助资料）及其实体
 */
public class DSField {

    private String fieldKey;

    private LocaleString fieldName;

    /**
     * Kept as the string code the caller gives; setDataType does not check it against any allowed
     * set.
     */
    private String dataType;

    private String entityId;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
