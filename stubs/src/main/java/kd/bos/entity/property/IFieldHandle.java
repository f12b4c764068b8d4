// Stand-in for the host platform's field property interface: whether a value may be filled into many rows.
package kd.bos.entity.property;

public interface IFieldHandle {
    default boolean isMultiFillable() {
        return true;
    }
}
