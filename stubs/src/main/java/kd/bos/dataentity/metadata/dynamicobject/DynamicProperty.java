// Stand-in for the host platform's dynamic property: a named value of a DynamicObject stored in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected DynamicObjectType parent;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Whether the property is stored in its own column of the entity's table. */
    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
