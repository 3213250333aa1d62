/*
 * Detects a zero divisor in a space-separated formula before it is evaluated, looking at the token
 * after each "/" and, when that token opens a group, at the whole group.
 */
package kd.taxc.tctb.common.element;

import java.math.BigDecimal;
import java.util.Collections;

import kd.taxc.common.cal.CalculateService;
import kd.taxc.tctb.common.element.util.ElementUtil;

import org.apache.commons.lang3.StringUtils;

public class RiskCalSerivce {

    /**
     * 公式(以空格分隔)中 "/" 后的除数是否为零: 数字, 或计算结果为零的括号
     */
    public static boolean isDenominatorZero(String formula) {
        String[] tokens = StringUtils.split(formula, ' ');
        for (int i = 0; i + 1 < tokens.length; i++) {
            if (!"/".equals(tokens[i])) {
                continue;
            }
            String denominator = tokens[i + 1];
            // A token ending in "(" also covers function calls such as "abs(", whose group is
            // collected up to the matching ")" and then evaluated.
            if (denominator.endsWith("(")) {
                StringBuilder group = new StringBuilder();
                int depth = 0;
                int j = i + 1;
                do {
                    String token = tokens[j++];
                    depth += token.endsWith("(") ? 1 : ")".equals(token) ? -1 : 0;
                    group.append(token).append(' ');
                } while (depth > 0 && j < tokens.length);
                // For "( E001 + 100 ) / ( 5 - 5 )", the group "( 5 - 5 ) " evaluates to 0, so the
                // method returns true; a divisor such as E002 is not a number and is skipped.
                denominator = CalculateService.calculate(group.toString()).toPlainString();
            }
            if (ElementUtil.isConstantNumber(denominator, Collections.emptyMap())
                    && BigDecimal.ZERO.compareTo(new BigDecimal(denominator)) == 0) {
                return true;
            }
        }
        return false;
    }
}
