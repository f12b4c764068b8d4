/*
 * Holds one factor of an assistant dimension map: its key, name and data type, plus where its
 * value comes from, as either a source field key or an entity expression with a description. No
 * code here makes sure that only one of the two sources is filled in.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * Where one factor of an assistant dimension map takes its value: a source field or an entity
 * expression (exactly one of them).
 */
public class VchTplAsstDimFactorSource implements Serializable {
    private static final long serialVersionUID = 1L;
    private String factorKey;
    private String factorName;
    /**
     * Data type kept as a plain string; nothing here checks it.
     */
    private String dataType;
    /**
     * Starts empty rather than null, as entityExp does, so an unused source reads as "".
     */
    private String sourceFieldKey = "";
    private String entityExp = "";
    /**
     * Unlike the two source strings, the description starts null.
     */
    private String entityExpDesc;

    public String getFactorKey() {
        return factorKey;
    }

    public void setFactorKey(String factorKey) {
        this.factorKey = factorKey;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getEntityExp() {
        return entityExp;
    }

    public void setEntityExp(String entityExp) {
        this.entityExp = entityExp;
    }

    public String getEntityExpDesc() {
        return entityExpDesc;
    }

    public void setEntityExpDesc(String entityExpDesc) {
        this.entityExpDesc = entityExpDesc;
    }
}
