/*
 * Describes one factor of an account map as plain properties: the factor key, a source field key
 * or an entity expression in two string forms, a mapping id and a flag. VchTplAccts holds a list
 * of these in its factorMaps.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One factor of an account map: where it takes its value (a source field or an entity expression)
 * and the field mapping it goes through.
 */
public class VchTplAcctFactorMap implements Serializable {
    private static final long serialVersionUID = 1L;
    private String factor;
    /**
     * Starts as an empty string, as expdescentity does, so string methods can be called on a fresh
     * instance; expvalentity, by contrast, starts null.
     */
    private String sourceFieldKey = "";
    private String expdescentity = "";
    private String expvalentity;
    /**
     * Primitive long, 0 when no mapping was set.
     */
    private long mapping;
    /**
     * Primitive flag, false by default; no code here ties it to which of the source key or the
     * expression is filled in.
     */
    private boolean field;

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getExpdescentity() {
        return expdescentity;
    }

    public void setExpdescentity(String expdescentity) {
        this.expdescentity = expdescentity;
    }

    public String getExpvalentity() {
        return expvalentity;
    }

    public void setExpvalentity(String expvalentity) {
        this.expvalentity = expvalentity;
    }

    public long getMapping() {
        return mapping;
    }

    public void setMapping(long mapping) {
        this.mapping = mapping;
    }

    public boolean isField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }
}
