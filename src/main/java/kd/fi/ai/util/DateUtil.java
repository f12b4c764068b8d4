/*
 * Adds days or months to a date through a Calendar in the default time zone and returns a new
 * Date. Negative amounts subtract. When a month is added to a day past the target month's end, the
 * result is that month's last day.
 */
package kd.fi.ai.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期计算工具
 */
public class DateUtil {

    /**
     * 日期加减天数
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 日期加减月数
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
