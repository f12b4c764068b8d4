// Stand-in for the host platform's DateTimeProp field property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        this.propertyType = java.util.Date.class;
    }

    /** How the value converts between time zones: 0, no conversion, in the stand-in. */
    public int getTimeZoneTransType() {
        return 0;
    }

    public String getClientType() {
        return "date";
    }
}
