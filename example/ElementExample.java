/*
 * Runs an end-to-end demonstration of element calculation. It first stores sample bills, monthly
 * ledger balances, two data-source definitions and three element definitions. It then asks
 * ElementSqlService to batch-calculate the elements for organization 100 over the first quarter of
 * 2024 and prints each result row. Last, it queries the value of the formula element for March
 * alone. The sample data is saved before any calculation call, because the element map and the
 * calculations read what was saved.
 */
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.common.element.Element;
import kd.taxc.tctb.common.element.ElementSqlService;

/**
 * 示例: 做宿主的那一部分(保存单据、科目余额、取数表与元素定义), 然后批量计算组织 100 一季度的元素并读回公式元素的结果。
 */
public class ElementExample {

    public static void main(String[] args) {
        saveSampleData();
        // This map is loaded after saveSampleData, so the three elements saved there are present
        // in it.
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        ElementSqlService service = new ElementSqlService();
        // Organization "100" maps to a list of periods, each written as a start date and an end
        // date joined by a comma; the last argument names the elements to calculate.
        List<DynamicObject> results = service.batchCalElements(eleCode2InfoMap,
                Collections.singletonMap("100", Collections.singletonList("2024-01-01,2024-03-31")),
                Arrays.asList("E001", "E002", "F001"));
        for (DynamicObject result : results) {
            System.out.println(result.getString("element") + " " + DateUtils.format(result.getDate("startdata"))
                    + " " + DateUtils.format(result.getDate("enddata")) + " " + result.getString("value"));
        }
        // The March period is passed as a map with startDate and endDate keys in yyyy-MM-dd form.
        Map<String, String> march = new HashMap<>();
        march.put("startDate", "2024-03-01");
        march.put("endDate", "2024-03-31");
        for (Element element : service.queryElementValue("100", "F001", Collections.singletonList(march))) {
            System.out.println("queryElementValue F001 " + element.getName() + " = " + element.getValue());
        }
    }

    /**
     * 单据 sample_bill(org, bizdate, amount), 科目余额 gl_balance(org, year, month, endbalance),
     * 取数表 7 与 8, 元素 E001(单据金额合计)、E002(期末余额)、F001 = ( E001 + 100 ) / E002
     */
    public static void saveSampleData() {
        // All four bills of organization 100 fall inside the quarter; the bill for organization
        // 200 belongs to an organization that is not passed to the calculation.
        save("sample_bill", "org", 100L, "bizdate", DateUtils.stringToDate("2024-01-15"), "amount", new BigDecimal("1000"));
        save("sample_bill", "org", 100L, "bizdate", DateUtils.stringToDate("2024-01-20"), "amount", new BigDecimal("500"));
        save("sample_bill", "org", 100L, "bizdate", DateUtils.stringToDate("2024-02-29"), "amount", new BigDecimal("300"));
        save("sample_bill", "org", 100L, "bizdate", DateUtils.stringToDate("2024-03-01"), "amount", new BigDecimal("700"));
        save("sample_bill", "org", 200L, "bizdate", DateUtils.stringToDate("2024-01-10"), "amount", new BigDecimal("9999"));
        save("gl_balance", "org", 100L, "year", 2024, "month", 1, "endbalance", new BigDecimal("2000"));
        save("gl_balance", "org", 100L, "year", 2024, "month", 2, "endbalance", new BigDecimal("1600"));
        save("gl_balance", "org", 100L, "year", 2024, "month", 3, "endbalance", new BigDecimal("1800"));
        // The varargs fill the amount, org, date, year and month slots in that order. So table 7
        // gets entries 71 amount, 72 org and 73 bizdate, and table 8 gets 81 endbalance, 82 org,
        // 84 year and 85 month; 83 is skipped because its slot is null.
        saveDatasource(7L, "sample_bill", "amount", "org", "bizdate", null, null);
        saveDatasource(8L, "gl_balance", "endbalance", "org", null, "year", "month");
        // The fieldid values point at entries 71 and 81, the amount and endbalance fields; bottom
        // "false" marks F001 as a formula element, and its tokens are separated by spaces.
        saveElement("E001", "true", "{\"tableid\":\"7\",\"fieldid\":\"71\"}", "SUM");
        saveElement("E002", "true", "{\"tableid\":\"8\",\"fieldid\":\"81\"}", "END");
        saveElement("F001", "false", "{\"formula\":\"( E001 + 100 ) / E002\"}", null);
    }

    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments must come as name/value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject saveElement(String number, String bottom, String jsonTag, String datatype) {
        return save("tdm_element_group", "number", number, "name", "元素" + number, "enable", "1", "bottom", bottom,
                "json_tag", jsonTag, "datatype", datatype, "timedeviationtype", "month", "timedeviationcount", "0");
    }

    /** 取数表 id 的分录: id*10+1 取数字段, 其后依次为组织、日期、年、月字段(为空则不设) */
    private static void saveDatasource(long id, String name, String... fieldNames) {
        DynamicObject datasource = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        datasource.set("id", id);
        datasource.set("name", name);
        datasource.set("type", "1");
        datasource.set("ischild", false);
        String[] states = {null, "orgstate", "datastate", "yearstate", "monthstate"};
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] != null) {
                DynamicObject field = datasource.getDynamicObjectCollection("entryentity").addNew();
                field.set("id", id * 10 + i + 1);
                field.set("fieldname", fieldNames[i]);
                if (states[i] != null) {
                    field.set(states[i], "true");
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{datasource});
    }
}
