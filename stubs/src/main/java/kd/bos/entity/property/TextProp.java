// Stand-in for the host platform's TextProp field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        this.propertyType = String.class;
    }
}
