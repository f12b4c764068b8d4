// Stand-in for the host platform's BooleanProp field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        this.propertyType = Boolean.class;
        this.defaultValue = false;
    }
}
