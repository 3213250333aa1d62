/*
 * Exercises ElementSqlService on one in-memory store that saveData fills once for all tests, so
 * results saved by one test stay visible to the others. eleMap re-reads the enabled elements on
 * each call, tag takes an element's json_tag from that map, and cal runs calElement with an empty
 * cache. The expected numbers trace back to the data. In January E001 = 1000 + 500 = 1500 and E002
 * = 2000 (G001 = 1500 + 2000 = 3500), so F001 = (1500 + 100) / 2000 = 0.8000. In February F001 =
 * (300 + 100) / 1600 = 0.2500.
 */
import static kd.taxc.common.util.DateUtils.stringToDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.common.element.Element;
import kd.taxc.tctb.common.element.ElementSqlService;
import kd.taxc.tctb.common.element.Formula;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What ElementSqlService does on the example's data: bills and gl_balance of org 100 for Jan to Mar 2024,
 * E001 = bill amount (SUM), E002 = balance (END), F001 = ( E001 + 100 ) / E002.
 */
public class ElementSqlServiceTest {

    private final ElementSqlService service = new ElementSqlService();

    @BeforeClass
    public static void saveData() {
        // The store is static and shared with every other test in the JVM, so it is emptied before
        // the sample data goes in.
        BusinessDataServiceHelper.STORE.clear();
        ElementExample.saveSampleData();
        // D001 is disabled after saving, which is why queryAllEnableEleInfoMapSkipsDisabled
        // expects it to be missing from eleMap.
        ElementExample.saveElement("D001", "false", "{\"formula\":\"E001 * 2\"}", null).set("enable", "0");
        // Org 300 gets a zero January balance and no bills, which gives F001 its zero denominator
        // in zeroDenominatorOrNoDataGivesNull.
        ElementExample.save("gl_balance", "org", 300L, "year", 2024, "month", 1, "endbalance", BigDecimal.ZERO);
        // tag reads E002 through eleMap, so this line has to run after saveSampleData has stored
        // E002.
        ElementExample.saveElement("E0010", "true", tag("E002"), "END");
        ElementExample.saveElement("G001", "false", "{\"formula\":\"E001 + E0010\"}", null);
    }

    private static Map<String, DynamicObject> eleMap() {
        return ElementSqlService.queryAllEnableEleInfoMap();
    }

    private static String tag(String code) {
        return eleMap().get(code).getString("json_tag");
    }

    private Map<String, String> cal(String org, String code, String start, String end, List<DynamicObject> rows) {
        return service.calElement(eleMap(), new HashMap<>(), rows, org, code, "2024-01-01", start, end, null);
    }

    /**
     * Reads saved values straight from tdm_element_result by org, element code and start date, so
     * a test can count how many rows a window holds.
     */
    private static List<String> storedValues(String org, String code, String start) {
        return QueryServiceHelper.query("tdm_element_result", "value", new QFilter[]{new QFilter("org", "=", org),
                new QFilter("element", "=", code), new QFilter("startdata", "=", stringToDate(start))})
                .stream().map(row -> row.getString("value")).collect(Collectors.toList());
    }

    @Test
    public void queryAllEnableEleInfoMapSkipsDisabled() {
        assertEquals(new HashSet<>(Arrays.asList("E001", "E002", "E0010", "F001", "G001")), eleMap().keySet());
    }

    @Test
    public void querySqlReadsTheRowsOfTheWindowByDataType() {
        DynamicObjectCollection end = ElementSqlService.querySql(tag("E001"), "100", "2024-01-01", "2024-01-01", "2024-03-31");
        assertEquals(1, end.size());
        assertEquals(new BigDecimal("700"), end.get(0).getBigDecimal("amount"));
        assertEquals(2, ElementSqlService.querySqlByRiskSampling(tag("E001"), "100", null, "2024-01-01", "2024-03-31", "START").size());
        assertEquals(4, ElementSqlService.querySqlByRiskSampling(tag("E001"), "100", null, "2024-01-01", "2024-03-31", "SUM").size());
        assertEquals(3, ElementSqlService.querySqlByRiskSampling(tag("E001"), "100", "2024-01-01", "2024-02-01", "2024-02-29", "CUMULATIVE").size());
    }

    @Test
    public void querySqlMapGivesWindowAndValues() {
        // END over January and February narrows to the last month. The window comes back as
        // February 1 to 29 and the value as February's balance of 1600.
        Map<String, Object> balance = ElementSqlService.querySql(tag("E002"), "100", "2024-01-01", "2024-01-01", "2024-02-29", "END");
        assertEquals(Collections.singletonList(new BigDecimal("1600")), balance.get("elevalkey"));
        Map<String, Date> window = (Map<String, Date>) balance.get("eledatekey");
        assertEquals(stringToDate("2024-02-01"), window.get("elestartdate"));
        assertEquals(stringToDate("2024-02-29"), window.get("eleenddate"));
        // SUM keeps every bill amount as its own value instead of a total: January's 1000 and 500,
        // then February's 300.
        Map<String, Object> bills = ElementSqlService.querySql(tag("E001"), "100", "2024-01-01", "2024-01-01", "2024-02-29", "SUM");
        assertEquals(Arrays.asList(new BigDecimal("1000"), new BigDecimal("500"), new BigDecimal("300")), bills.get("elevalkey"));
    }

    @Test
    public void getFilterFieldNameListSkipsEmptyNames() {
        // filterJson holds a JSON string of its own, so the FilterRow list is escaped twice. The
        // row with an empty FieldName is expected to be dropped.
        assertEquals(Arrays.asList("org", "bizdate"), ElementSqlService.getFilterFieldNameList("{\"filterJson\":"
                + "\"{\\\"FilterRow\\\":[{\\\"FieldName\\\":\\\"org\\\"},{\\\"FieldName\\\":\\\"\\\"},{\\\"FieldName\\\":\\\"bizdate\\\"}]}\"}"));
    }

    @Test
    public void calElementComputesTheFormulaSavesAndCaches() {
        Map<String, Map<String, String>> cache = new HashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        Map<String, String> result = service.calElement(eleMap(), cache, rows, "100", "F001", "2024-01-01", "2024-01-01", "2024-01-31", null);
        assertEquals("0.8000", result.get("value"));
        // The rows list gets one row per element computed, with the two inputs ahead of the
        // formula that uses them.
        assertEquals(Arrays.asList("E001", "E002", "F001"), rows.stream().map(row -> row.getString("element")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("0.8000"), storedValues("100", "F001", "2024-01-01"));
        // With the same cache, a second call returns the very same map object even with the sixth
        // argument null and a fresh rows list, so the cached result is expected instead of a
        // recomputation.
        assertSame(result, service.calElement(eleMap(), cache, new ArrayList<>(), "100", "F001", null, "2024-01-01", "2024-01-31", null));
        assertEquals("3500.0000", cal("100", "G001", "2024-01-01", "2024-01-31", new ArrayList<>()).get("value"));
    }

    @Test
    public void zeroDenominatorOrNoDataGivesNull() {
        // Org 300 has a balance row whose value is zero. The result is therefore the string "null"
        // with isDenominatorZero "true", while its missing bills still leave isEmptyField "false".
        Map<String, String> zero = cal("300", "F001", "2024-01-01", "2024-01-31", new ArrayList<>());
        assertEquals(Arrays.asList("null", "true", "false"), Arrays.asList(zero.get("value"), zero.get("isDenominatorZero"), zero.get("isEmptyField")));
        // Org 999 has no data at all, so E002 itself gives "null" with isEmptyField "true".
        Map<String, String> empty = cal("999", "E002", "2024-01-01", "2024-01-31", new ArrayList<>());
        assertEquals(Arrays.asList("null", "true"), Arrays.asList(empty.get("value"), empty.get("isEmptyField")));
    }

    @Test
    public void batchCalElementsSplitsTheQuarterByMonth() {
        // The map goes from org to "start,end" period strings. One quarter should come back as
        // three monthly F001 rows, each ending on the month's last day.
        List<DynamicObject> rows = service.batchCalElements(eleMap(),
                Collections.singletonMap("100", Collections.singletonList("2024-01-01,2024-03-31")), Collections.singletonList("F001"));
        assertEquals(Arrays.asList("2024-01-31 0.8000", "2024-02-29 0.2500", "2024-03-31 0.4444"), rows.stream()
                .filter(row -> "F001".equals(row.getString("element")))
                .map(row -> DateUtils.format(row.getDate("enddata")) + " " + row.getString("value")).collect(Collectors.toList()));
    }

    @Test
    public void autoUpdateEleRecomputesTheTopElementsAndUpdatesTheirRows() {
        // Org 400 has a January balance of 50 and no bills, so F001 = (0 + 100) / 50 = 2.0000: a
        // missing bill sum counts as zero inside the formula.
        ElementExample.save("gl_balance", "org", 400L, "year", 2024, "month", 1, "endbalance", new BigDecimal("50"));
        Map<String, Map<String, String>> results = service.autoUpdateEle(eleMap(), new HashMap<>(), new ArrayList<>(), "400",
                Collections.singletonList("E001"), "2024-01-01", "2024-01-01", "2024-01-31");
        // Results are keyed by getKey of org, top element code and window. F001 is reached from
        // the changed bottom element E001.
        assertEquals("2.0000", results.get(service.getKey("400", "F001", "2024-01-01", "2024-01-31")).get("value"));
        // After a bill of 50, F001 = (50 + 100) / 50 = 3.0000. Finding a single stored value shows
        // that the second run replaced the existing row rather than adding one.
        ElementExample.save("sample_bill", "org", 400L, "bizdate", stringToDate("2024-01-05"), "amount", new BigDecimal("50"));
        service.autoUpdateEle(eleMap(), new HashMap<>(), new ArrayList<>(), "400",
                Collections.singletonList("E001"), "2024-01-01", "2024-01-01", "2024-01-31");
        assertEquals(Collections.singletonList("3.0000"), storedValues("400", "F001", "2024-01-01"));
    }

    @Test
    public void getNoRepeatElementListDropsRepeats() {
        List<DynamicObject> rows = new ArrayList<>();
        cal("100", "F001", "2024-02-01", "2024-02-29", rows);
        // Every row appears twice in order, and dropping the repeats should give back the original
        // list in first-seen order.
        List<DynamicObject> twice = new ArrayList<>(rows);
        twice.addAll(rows);
        assertEquals(rows, service.getNoRepeatElementList(twice));
    }

    @Test
    public void queryElementValueReadsStoredResultsOfThePeriods() {
        cal("100", "F001", "2024-01-01", "2024-01-31", new ArrayList<>());
        cal("100", "F001", "2024-03-01", "2024-03-31", new ArrayList<>());
        List<Element> elements = service.queryElementValue("100", "F001", Arrays.asList(period("2024-01-01", "2024-01-31"),
                period("2024-03-01", "2024-03-31")));
        assertEquals(new HashSet<>(Arrays.asList("0.8000", "0.4444")), elements.stream().map(Element::getValue).collect(Collectors.toSet()));
    }

    private static Map<String, String> period(String start, String end) {
        Map<String, String> period = new HashMap<>();
        period.put("startDate", start);
        period.put("endDate", end);
        return period;
    }

    @Test
    public void queryElementValuesReadsUsetypeZeroRowsOfElementFormulas() {
        cal("100", "F001", "2024-02-01", "2024-02-29", new ArrayList<>());
        // A hand-made usetype "0" row with value 9.9 sits beside the row that calElement saved for
        // February.
        ElementExample.save("tdm_element_result", "org", "100", "element", "F001", "startdata", stringToDate("2024-02-01"),
                "enddata", stringToDate("2024-02-29"), "value", "9.9", "usetype", "0", "runtime", new Date());
        Formula f001 = new Formula("1");
        f001.setCode("F001");
        f001.setStartDate(stringToDate("2024-02-01"));
        f001.setEndDate(stringToDate("2024-02-10"));
        // Only f001 yields a value, and it is 9.9, even though its end date of February 10 differs
        // from the stored February 29. The Formula built with "0" adds nothing.
        List<Formula> formulas = ElementSqlService.queryElementValues("100", Arrays.asList(f001, new Formula("0")), null, null);
        assertEquals(Collections.singletonList("9.9"), formulas.stream().map(Formula::getValue).collect(Collectors.toList()));
    }
}
