// Stand-in for the host platform's LargeTextProp field property.
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LargeTextProp() {
        this.propertyType = String.class;
    }
}
