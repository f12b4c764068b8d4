/*
 * Bean for one accounting factor, filled from JSON by fastjson through its setters and read back
 * through its getters. fromJsonStringList is the entry point: it turns a JSON array string into a
 * mutable list of factors.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * One accounting factor of a factor picker: the source entity and property it comes from, its
 * name, class, subsystem and base data type.
 */
public class FactorInfo {
    /**
     * Every field is a string that stays null until set, and no field is checked for presence or
     * format.
     */
    private String srcEntityNumber;
    private String srcEntityName;
    private String srcPropKey;
    private String srcPropName;
    private String factorName;
    private String topClass;
    private String subSystem;
    private String bdType;

    /** The factors of a JSON array; an empty list for a blank string. */
    public static List<FactorInfo> fromJsonStringList(String json) {
        // Null, empty and whitespace-only input all give a new empty list, so a blank string never
        // yields null.
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<FactorInfo>();
        }
        // The parsed list is copied into a new ArrayList so the caller can add or remove items
        // freely. If the JSON is malformed, fastjson's parse exception propagates to the caller.
        return new ArrayList<FactorInfo>(JSON.parseArray(json, FactorInfo.class));
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }

    public String getSrcPropKey() {
        return srcPropKey;
    }

    public void setSrcPropKey(String srcPropKey) {
        this.srcPropKey = srcPropKey;
    }

    public String getSrcPropName() {
        return srcPropName;
    }

    public void setSrcPropName(String srcPropName) {
        this.srcPropName = srcPropName;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getTopClass() {
        return topClass;
    }

    public void setTopClass(String topClass) {
        this.topClass = topClass;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public String getBDType() {
        return bdType;
    }

    public void setBDType(String bdType) {
        this.bdType = bdType;
    }
}
