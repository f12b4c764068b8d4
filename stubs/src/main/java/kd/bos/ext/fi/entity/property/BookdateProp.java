// Stand-in for the finance extension's book date property (the date field a bill is booked on).
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.DateTimeProp;

public class BookdateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;
}
