// Stand-in for the host platform's MulComboProp field property.
package kd.bos.entity.property;

public class MulComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public MulComboProp() {
        this.propertyType = String.class;
    }
}
