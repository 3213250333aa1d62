// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.math.NumberUtils;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** the filters added by and/or, applied left to right: {Boolean isAnd, QFilter} */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** whether a row, read through its field paths, passes this filter */
    public boolean test(Function<String, Object> row) {
        boolean result = matches(row.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result & other : result | other;
        }
        return result;
    }

    private boolean matches(Object actual) {
        if (actual == null || value == null) {
            return "=".equals(cp) ? actual == value : "!=".equals(cp) && actual != value;
        }
        int c = compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    /** numbers by value whatever their types, dates by time, the rest as strings; null first */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if ((a instanceof Number || b instanceof Number)
                && NumberUtils.isParsable(a.toString()) && NumberUtils.isParsable(b.toString())) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }
}
