// Stand-in for the host platform's DecimalProp field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        this.propertyType = java.math.BigDecimal.class;
        this.defaultValue = java.math.BigDecimal.ZERO;
    }
}
