/*
 * Names the season, half-year and year deviation types and shifts a yyyy-MM-dd date by whole
 * months.
 */
package kd.taxc.tctb.common.element;

import java.util.Calendar;

import kd.taxc.common.util.DateUtils;

/**
 * 时间偏离类型, 其余类型(如 month)按月
 */
public enum TimeDeviatedEnum {

    TIME_DEVIATION_SEASON("season"),
    TIME_DEVIATION_HALF_YEAR("halfyear"),
    TIME_DEVIATION_YEAR("year");

    private final String deviatedType;

    TimeDeviatedEnum(String deviatedType) {
        this.deviatedType = deviatedType;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    /**
     * 日期按月偏离: direction 为 "-" 时向前, 否则向后
     */
    public static String getDeviatedDateByMonth(String date, int months, String direction) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.stringToDate(date));
        // Calendar clamps the day to the target month, so "2024-03-31" moved one month back with
        // "-" gives "2024-02-29".
        cal.add(Calendar.MONTH, "-".equals(direction) ? -months : months);
        return DateUtils.format(cal.getTime());
    }
}
