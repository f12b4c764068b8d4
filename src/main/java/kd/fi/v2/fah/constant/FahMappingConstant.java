package kd.fi.v2.fah.constant;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 值集、值映射常量
 */
public class FahMappingConstant {

    /**
     * 未填写开始日期时保存的默认开始日期
     */
    public static final Date effectDate = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();

    /**
     * 未填写结束日期时保存的默认结束日期
     */
    public static final Date expireDate = new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
}
