// Stand-in for the host platform's dynamic entity type: a name, a table and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected DynamicObjectType parent;
    protected final DynamicPropertyCollection properties = new DynamicPropertyCollection();
    protected IDataEntityProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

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

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
