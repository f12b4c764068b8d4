// Stand-in for the host platform's dynamic property: a named value of a DynamicObject stored in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected DynamicObjectType parent;
    protected kd.bos.dataentity.entity.LocaleString displayName;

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

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Whether the property is stored in its own column of the entity's table. */
    public boolean isDbIgnore() {
        return dbIgnore || alias == null || alias.isEmpty();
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

    /** A copy of the property, to be added to another entity type under another name. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private boolean dbIgnore;
    private boolean primaryKey;

    /** Whether the property has no column even with an alias. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
