/*
 * One named property of a field, holding its value class, its value and a description, keyed by
 * name inside a field's props storage. valueByProp pulls a single key out of a value that holds
 * JSON text. It looks first at the top-level keys and then inside a nested JSON string stored
 * under funcParameter.
 */
package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.v2.fah.storage.IKeyedItem;

/**
 * 字段属性：属性标识、值类型、值和描述（如 maxLength、Integer、"50"、字段长度）
 */
public class DataModelFieldPropCfg implements IKeyedItem<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    /**
     * Declared class of propValue; nothing here checks that propValue actually matches it.
     */
    private Class<?> dataType;
    private Object propValue;
    private String description;

    public DataModelFieldPropCfg() {
    }

    public DataModelFieldPropCfg(String name, Class<?> dataType, Object propValue, String description) {
        this.name = name;
        this.dataType = dataType;
        this.propValue = propValue;
        this.description = description;
    }

    @Override
    public String storageKey() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Object getPropValue() {
        return propValue;
    }

    public void setPropValue(Object propValue) {
        this.propValue = propValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 值为JSON时取其中的一项；默认值设计的值在 funcParameter 中，如 {"funcType":"getBasedata","funcParameter":"{\"name\":...}"}
     */
    public String valueByProp(String prop) {
        // A non-string value, or a string that does not start with '{' after trimming, gives null
        // without any parsing. For example, maxLength with value "50" returns null.
        if (!(propValue instanceof String) || !((String) propValue).trim().startsWith("{")) {
            return null;
        }
        JSONObject json = JSON.parseObject((String) propValue);
        // A top-level key wins. For {"name":"a","funcParameter":"{\"name\":\"b\"}"} and prop
        // "name", the result is "a", not "b".
        if (json.containsKey(prop)) {
            return json.getString(prop);
        }
        // funcParameter is itself JSON text, so it is parsed a second time. When it is absent, the
        // result is null.
        String funcParameter = json.getString("funcParameter");
        return funcParameter == null ? null : JSON.parseObject(funcParameter).getString(prop);
    }
}
