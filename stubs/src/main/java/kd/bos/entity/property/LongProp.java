// Stand-in for the host platform's LongProp field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        this.propertyType = Long.class;
        this.defaultValue = 0L;
    }

    /** A long property that holds the id of a reference (refId). */
    public LongProp(boolean refId) {
        this();
    }
}
