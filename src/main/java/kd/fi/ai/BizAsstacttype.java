/*
 * Describes one business-element assistant item of a business voucher through plain getters and
 * setters. It also holds a lookup of the loaded data objects for the values used in the entries.
 * This class does not implement Serializable, unlike most of the beans beside it.
 */
package kd.fi.ai;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务凭证的业务要素辅助项：来自核算维度（ai_asstacttype）的一个弹性域字段
 */
public class BizAsstacttype {

    /**
     * Because this is a primitive long, it reads 0 until it is set.
     */
    private long assistanttype;
    private String datatype;
    private String displayproperty;
    private String flexfiled;
    private String headName;
    private String number;
    private String valuesource;
    /**
     * 分录中出现的该辅助项取值对应的资料，按id
     */
    private Map<Object, DynamicObject> dataSouceMap;

    public long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(long assistanttype) {
        this.assistanttype = assistanttype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getDisplayproperty() {
        return displayproperty;
    }

    public void setDisplayproperty(String displayproperty) {
        this.displayproperty = displayproperty;
    }

    public String getFlexfiled() {
        return flexfiled;
    }

    public void setFlexfiled(String flexfiled) {
        this.flexfiled = flexfiled;
    }

    public String getHeadName() {
        return headName;
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    /**
     * The map has no initializer, so this getter returns null until setDataSouceMap is called. Its
     * keys are typed as Object, so a lookup must use the same key type that was stored: a Long 5
     * key is not found with an Integer 5.
     */
    public Map<Object, DynamicObject> getDataSouceMap() {
        return dataSouceMap;
    }

    public void setDataSouceMap(Map<Object, DynamicObject> dataSouceMap) {
        this.dataSouceMap = dataSouceMap;
    }
}
