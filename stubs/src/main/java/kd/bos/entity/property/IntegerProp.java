// Stand-in for the host platform's IntegerProp field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        this.propertyType = Integer.class;
        this.defaultValue = 0;
    }
}
