// Stand-in for the host platform's DateProp field property.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        this.propertyType = java.util.Date.class;
    }
}
