/*
 * Formats the first day of the previous, current or next month as yyyy-MM-dd, counted from today
 * in the default time zone.
 */
package kd.fi.ai.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 月份边界日期，格式 yyyy-MM-dd
 */
public class TimeUtils {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 上月第一天
     */
    public static String getFirstDayOfLastMonth() {
        return firstDayOfMonth(-1);
    }

    /**
     * 本月第一天
     */
    public static String getFirstDayOfMonth() {
        return firstDayOfMonth(0);
    }

    /**
     * 下月第一天
     */
    public static String getFirstDayOfNextMonth() {
        return firstDayOfMonth(1);
    }

    private static String firstDayOfMonth(int months) {
        // Moving to day 1 before adding months avoids day-of-month clamping. In January, minus one
        // month gives the first of December of the prior year.
        return LocalDate.now().withDayOfMonth(1).plusMonths(months).format(FORMAT);
    }
}
