// Stand-in for the host platform's entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column that stores the property. */
    String getAlias();

    Class<?> getPropertyType();

    /** The caption of the field, or null. */
    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The entity or entry that holds the property. */
    kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent();

    default void setValue(kd.bos.dataentity.entity.DynamicObject obj, Object value) {
        obj.set(getName(), value);
    }

    /** The property's position among its entity's properties. */
    default int getOrdinal() {
        return getParent() == null ? -1 : getParent().getProperties().indexOf(this);
    }
}
