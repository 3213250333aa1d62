/*
 * Helpers for BigDecimal addition that tolerates null, and for half-up rounding.
 */
package kd.taxc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /**
     * 相加, 都为空时返回空, 否则空值按零计
     */
    public static BigDecimal addObject(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.add(b);
    }

    /**
     * Rounds half up, so 2.345 at scale 2 gives 2.35; a null value throws NullPointerException.
     */
    public static BigDecimal setScale(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }
}
