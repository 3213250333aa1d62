/*
 * Pins down, with fixed inputs, the helpers that element calculation uses: quarter, half-year and
 * month bounds, month offsets, splitting a range into periods, zero-denominator checks, expression
 * evaluation and finding the top formulas above changed elements.
 */
package kd.taxc.tctb.common.element;

import static kd.taxc.common.util.DateUtils.stringToDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.common.cal.CalculateService;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.common.element.util.EleTreeUtil;
import kd.taxc.tctb.common.util.CalUtils;

import org.junit.Test;

/**
 * The date, split, formula and element-tree rules that ElementSqlService rests on.
 */
public class ElementRulesTest {

    @Test
    public void dateUtilsSeasonAndHalfYearBounds() {
        // May 10 falls in the April–June quarter and August 1 in the July–December half. 2024 is a
        // leap year, so February ends on the 29th.
        assertEquals("2024-04-01", DateUtils.format(DateUtils.getFirstDateOfSeason(stringToDate("2024-05-10"))));
        assertEquals("2024-06-30", DateUtils.format(DateUtils.getLastDateOfSeason(stringToDate("2024-05-10"))));
        assertEquals("2024-07-01", DateUtils.format(DateUtils.getFirstDateOfHalfYear(stringToDate("2024-08-01"))));
        assertEquals("2024-12-31", DateUtils.format(DateUtils.getLastDateOfHalfYear(stringToDate("2024-08-01"))));
        assertEquals("2024-02-29", DateUtils.format(DateUtils.getLastDateOfMonth(stringToDate("2024-02-10"))));
    }

    @Test
    public void deviatedDateByMonthCrossesYears() {
        // Three months back from February 2024 crosses into November 2023 with the day kept, and
        // "+" reverses it.
        assertEquals("2023-11-15", TimeDeviatedEnum.getDeviatedDateByMonth("2024-02-15", 3, "-"));
        assertEquals("2024-02-15", TimeDeviatedEnum.getDeviatedDateByMonth("2023-11-15", 3, "+"));
    }

    @Test
    public void calUtilsSplitsByDeviationType() {
        // The last quarter is clipped to the range end, running April 1 to May 31 rather than to
        // June 30.
        assertEquals(Arrays.asList("2024-01-01 2024-03-31", "2024-04-01 2024-05-31"),
                split("season", "2024-01-01", "2024-05-31"));
        assertEquals(Arrays.asList("2024-01-01 2024-01-31", "2024-02-01 2024-02-29"),
                split("month", "2024-01-01", "2024-02-29"));
        assertEquals(Collections.singletonList("2024-07-01 2024-12-31"), split("halfyear", "2024-07-01", "2024-12-31"));
    }

    private static List<String> split(String type, String start, String end) {
        return CalUtils.getCalDate(type, stringToDate(start), stringToDate(end)).stream()
                .map(m -> DateUtils.format(m.get("startdate")) + " " + DateUtils.format(m.get("enddate")))
                .collect(Collectors.toList());
    }

    @Test
    public void isDenominatorZeroEvaluatesNumbersAndBracketedGroups() {
        // The denominator is evaluated with brackets and abs included, so 5 - abs(-5) = 0 counts
        // as zero, as does 0.0000. A zero numerator does not.
        assertTrue(RiskCalSerivce.isDenominatorZero("( 1 + 2 ) / ( 5 - abs( -5 ) )"));
        assertTrue(RiskCalSerivce.isDenominatorZero("100 / 0.0000"));
        assertFalse(RiskCalSerivce.isDenominatorZero("1 / ( 5 - 4 )"));
        assertFalse(RiskCalSerivce.isDenominatorZero("0 / 2"));
    }

    @Test
    public void calculateServiceComparesAndTakesAbs() {
        // Comparisons give 1 for true and 0 for false. compareTo keeps each check independent of
        // scale, e.g. 0.5 against 0.50.
        assertEquals(0, BigDecimal.ONE.compareTo(CalculateService.calculate("abs( -3 ) >= 3")));
        assertEquals(0, BigDecimal.ZERO.compareTo(CalculateService.calculate("( 1 + 2 ) < 3")));
        assertEquals(0, new BigDecimal("0.5").compareTo(CalculateService.calculate("( 1 + 2 ) / 6")));
    }

    @Test
    public void findNestTopEleCodesClimbsNestedFormulas() {
        Map<String, List<String>> tree = new HashMap<>();
        tree.put("A", Arrays.asList("B", "E1"));
        tree.put("B", Collections.singletonList("C"));
        tree.put("D", Collections.singletonList("C"));
        // C climbs to A through B and to D directly, and E1 climbs to A. X has no parent and is
        // its own top, while B is left out because A contains it. The result is sorted because its
        // order is not asserted.
        assertEquals(Arrays.asList("A", "D", "X"),
                EleTreeUtil.findNestTopEleCodesByBottoms(tree, Arrays.asList("C", "E1", "X")).stream().sorted().collect(Collectors.toList()));
    }
}
