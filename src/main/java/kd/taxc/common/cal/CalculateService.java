/*
 * Evaluates a formula string with the EvalEx Expression class at MathContext.DECIMAL128 precision,
 * which keeps 34 significant digits.
 */
package kd.taxc.common.cal;

import java.math.BigDecimal;
import java.math.MathContext;

import com.udojava.evalex.Expression;

/**
 * 计算公式: + - * / ( ) abs( 以及比较 < > <= >= (结果 1 或 0)
 */
public class CalculateService {

    public static BigDecimal calculate(String formula) {
        return new Expression(formula, MathContext.DECIMAL128).eval();
    }
}
