/*
 * Turns element field settings into select lists and query filters over a source entity, with each
 * setting naming its field under "entryentity.fieldname". queryElement matches the org field and
 * then needs one more match: a date field inside the range or, when there is no date field, one of
 * the year/month pairs of every month touched. queryElementByBalance runs queryElement over just
 * the end date's month and sums the first selected column.
 */
package kd.taxc.tctb.common.element.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.BigDecimalUtil;
import kd.taxc.common.util.DateUtils;

/**
 * 元素配置-公式数据源: 按取数表配置查询来源实体
 */
public class ElementSqlService {

    private static final String FIELD_NAME = "entryentity.fieldname";

    /**
     * When ischild is set, each name gets subName and a dot in front, e.g. subName "entry" and
     * field "amount" give "entry.amount". The result keeps the order of fields.
     */
    public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subName,
                                            Map<String, String> ruleMap) {
        List<String> selectFieldList = new ArrayList<>(fields.size());
        for (DynamicObject field : fields) {
            selectFieldList.add(ischild ? subName + "." + field.getString(FIELD_NAME) : field.getString(FIELD_NAME));
        }
        return selectFieldList;
    }

    /**
     * 组织字段等于 orgid, 日期字段在起止时间内; 没有日期字段时按年、月字段取起止时间内的各月
     */
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                                DynamicObject orgstate, DynamicObject datastate, String name,
                                                String subName, String selectFields, String tabletype,
                                                DynamicObject yearstate, DynamicObject monthstate,
                                                String startDateStr, String endDateStr, String dataType) {
        // orgstate must be non-null, and so must yearstate and monthstate whenever datastate is
        // null.
        QFilter filter = new QFilter(orgstate.getString(FIELD_NAME), "=", orgid);
        if (datastate != null) {
            String dateField = datastate.getString(FIELD_NAME);
            filter.and(new QFilter(dateField, ">=", startDate)).and(new QFilter(dateField, "<=", endDate));
        } else {
            QFilter months = null;
            Calendar cal = Calendar.getInstance();
            // Starting at the first of startDate's month keeps that month even for a mid-month
            // start. For 2024-01-15 to 2024-03-10 the loop visits Jan 1, Feb 1 and Mar 1, stops at
            // Apr 1 and ORs three year/month pairs.
            cal.setTime(DateUtils.getFirstDateOfMonth(startDate));
            while (!cal.getTime().after(endDate)) {
                // Calendar.MONTH counts from 0, so 1 is added to match a 1-12 month field.
                QFilter month = new QFilter(yearstate.getString(FIELD_NAME), "=", cal.get(Calendar.YEAR))
                        .and(new QFilter(monthstate.getString(FIELD_NAME), "=", cal.get(Calendar.MONTH) + 1));
                months = months == null ? month : months.or(month);
                cal.add(Calendar.MONTH, 1);
            }
            // If endDate lies before the first of startDate's month, the loop never runs and
            // months is still null here.
            filter.and(months);
        }
        return QueryServiceHelper.query(name, selectFields, new QFilter[]{filter});
    }

    /**
     * 时点余额: 结束日期所在月各行第一个取数字段之和, 没有数据时为空
     */
    public BigDecimal queryElementByBalance(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                            DynamicObject orgstate, DynamicObject datastate, String name,
                                            String subName, String selectFields, String tabletype,
                                            DynamicObject yearstate, DynamicObject monthstate,
                                            String startDateStr, String endDateStr, String dataType) {
        BigDecimal balance = null;
        // Only the month holding endDate is read, from its first day to endDate, so startDate has
        // no effect on the balance.
        for (DynamicObject row : queryElement(orgid, DateUtils.getFirstDateOfMonth(endDate), endDate, ruleMap,
                orgstate, datastate, name, subName, selectFields, tabletype, yearstate, monthstate,
                startDateStr, endDateStr, dataType)) {
            // getBigDecimal(0) takes the first column of selectFields. With no rows the loop is
            // skipped and the result is null, not zero.
            balance = BigDecimalUtil.addObject(balance, row.getBigDecimal(0));
        }
        return balance;
    }
}
