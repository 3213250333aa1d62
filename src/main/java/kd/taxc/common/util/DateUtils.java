/*
 * Parses and formats yyyy-MM-dd dates and finds the first and last day of the month, quarter, half
 * year or year that contains a date. One private pair of methods derives every period boundary,
 * which falls at midnight in the default time zone.
 */
package kd.taxc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String format(Date date) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    public static Date stringToDate(String date) {
        return stringToDate(date, DATE_PATTERN);
    }

    public static Date stringToDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date getFirstDateOfMonth(Date date) {
        return getFirstDateOfMonths(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return getLastDateOfMonths(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return getFirstDateOfMonths(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return getLastDateOfMonths(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return getFirstDateOfMonths(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return getLastDateOfMonths(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return getFirstDateOfMonths(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return getLastDateOfMonths(date, 12);
    }

    /**
     * 日期所在的 months 个月一段(月、季、半年、年)的第一天
     */
    private static Date getFirstDateOfMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // With months 3 and a date in May, the zero-based month 4 becomes 4 / 3 * 3 = 3, which
        // gives April 1 at 00:00:00.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) / months * months, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static Date getLastDateOfMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstDateOfMonths(date, months));
        // From April 1 with months 3, adding gives July 1, and stepping back one day gives June
        // 30.
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }
}
