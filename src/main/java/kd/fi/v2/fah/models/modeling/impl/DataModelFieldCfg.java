/*
 * Holds one field of a data model as a mutable bean keyed by its code. The constructor fixes id,
 * code and name; afterwards only the id can be changed among those three, while data type,
 * referenced properties, props, visibility, required settings and sequence are filled in through
 * setters. Because storageKey returns the code, a BaseMutableArrayMapStorage or
 * DataModelFieldCollection holding these fields replaces an existing entry whose code equals that
 * of a newly added one.
 */
package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.storage.IKeyedItem;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 数据模型字段：编码、名称、数据类型、引用资料、属性及必录设置，键为字段编码
 */
public class DataModelFieldCfg implements IKeyedItem<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String createType;
    /**
     * Null until setDataType is called; nothing here derives it from props or from the referenced
     * properties.
     */
    private DataValueTypeEnum dataType;
    private String refBaseProp;
    private Long refAssistProp;
    /**
     * Per-field properties keyed by property name. This stays null until setProps is called, so a
     * reader must check for null before iterating or calling get.
     */
    private BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props;
    private boolean visible;
    /**
     * The required flag and requiredCondition are stored independently; nothing here ties one to
     * the other.
     */
    private boolean required;
    private String requiredCondition;
    /**
     * Sort position among sibling fields; defaults to 0 when never set.
     */
    private int seq;

    public DataModelFieldCfg(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public String storageKey() {
        // The code is the key, and it has no setter, so the key of a stored field cannot drift. A
        // null code still matches another null code, because lookups use Objects.equals.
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

    public String getName() {
        return name;
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(String refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    public Long getRefAssistProp() {
        return refAssistProp;
    }

    public void setRefAssistProp(Long refAssistProp) {
        this.refAssistProp = refAssistProp;
    }

    public BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> getProps() {
        return props;
    }

    public void setProps(BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props) {
        this.props = props;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getRequiredCondition() {
        return requiredCondition;
    }

    public void setRequiredCondition(String requiredCondition) {
        this.requiredCondition = requiredCondition;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
