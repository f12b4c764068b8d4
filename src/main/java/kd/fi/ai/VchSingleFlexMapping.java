/*
 * Holds one flex-mapping row as a plain serializable bean: a source field key, a mapping name with
 * a numeric type, an expression kept in two string forms, a must-input flag and a parent id, each
 * with its own getter and setter. No method checks or derives a value.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One row of a flex mapping: the source field, the mapping and its expression.
 */
public class VchSingleFlexMapping implements Serializable {
    /**
     * Explicit serialization id; changing it makes instances serialized under the old value fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String sourceField;
    private String mappingName;
    private long mappingType;
    private String mappingexp;
    private String mappingexpstr;
    /**
     * Primitive, so a row that never had it set reads as false.
     */
    private boolean ismustInput;
    /**
     * A single long despite the plural name; it reads as 0 when never set.
     */
    private long parentIds;

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public long getMappingType() {
        return mappingType;
    }

    public void setMappingType(long mappingType) {
        this.mappingType = mappingType;
    }

    public String getMappingexp() {
        return mappingexp;
    }

    public void setMappingexp(String mappingexp) {
        this.mappingexp = mappingexp;
    }

    public String getMappingexpstr() {
        return mappingexpstr;
    }

    public void setMappingexpstr(String mappingexpstr) {
        this.mappingexpstr = mappingexpstr;
    }

    public boolean isIsmustInput() {
        return ismustInput;
    }

    public void setIsmustInput(boolean ismustInput) {
        this.ismustInput = ismustInput;
    }

    public long getParentIds() {
        return parentIds;
    }

    public void setParentIds(long parentIds) {
        this.parentIds = parentIds;
    }
}
