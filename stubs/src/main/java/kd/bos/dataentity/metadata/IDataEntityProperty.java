// Stand-in for the host platform's entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column that stores the property. */
    String getAlias();

    Class<?> getPropertyType();
}
