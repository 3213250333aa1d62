/*
 * Splits a date range into consecutive periods whose length follows the deviation type, clipping
 * the last period at the range end.
 */
package kd.taxc.tctb.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.common.element.TimeDeviatedEnum;

public class CalUtils {

    /**
     * 按时间偏离类型把 start 至 end 拆分为连续的月、季、半年或年
     */
    public static List<Map<String, Date>> getCalDate(String deviationType, Date start, Date end) {
        List<Map<String, Date>> calDateList = new ArrayList<>();
        Date startDate = start;
        // The list is empty when start is after end; any type other than season, halfyear or year,
        // null included, splits by month.
        while (!startDate.after(end)) {
            Date endDate;
            if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(deviationType)) {
                endDate = DateUtils.getLastDateOfSeason(startDate);
            } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(deviationType)) {
                endDate = DateUtils.getLastDateOfHalfYear(startDate);
            } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(deviationType)) {
                endDate = DateUtils.getLastDateOfYear(startDate);
            } else {
                endDate = DateUtils.getLastDateOfMonth(startDate);
            }
            // For season from 2024-02-15 to 2024-08-10, the periods are Feb 15 to Mar 31, Apr 1 to
            // Jun 30, and Jul 1 to Aug 10, the last one clipped here.
            if (endDate.after(end)) {
                endDate = end;
            }
            Map<String, Date> dateMap = new HashMap<>(4);
            dateMap.put("startdate", startDate);
            dateMap.put("enddate", endDate);
            calDateList.add(dateMap);
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            // The next period starts the day after this one ends, and the loop stops once that day
            // passes end.
            cal.add(Calendar.DATE, 1);
            startDate = cal.getTime();
        }
        return calDateList;
    }
}
