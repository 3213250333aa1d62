/*
 * Computes tax element values for an organization and period and stores them as element result
 * records. Base elements, whose bottom flag is "true", are read from a configured source table
 * through a query service chosen by ElementSqlServiceFactory. Formula elements are evaluated by
 * computing each referenced element recursively and substituting its value into the formula text.
 * calElement does that work: autoUpdateEle and batchCalElements feed it codes, orgs and dates, and
 * all calls in one run share a key-to-result cache map, so an element for the same org and period
 * is computed and saved once. Saving goes through createElementResult, which updates the existing
 * record or creates a new one under a distributed mutex.
 */
package kd.taxc.tctb.common.element;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.FunctionMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.cal.CalculateService;
import kd.taxc.common.util.BigDecimalUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.BooleanEnum;
import kd.taxc.tctb.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctb.common.element.util.EleTreeUtil;
import kd.taxc.tctb.common.element.util.ElementUtil;
import kd.taxc.tctb.common.util.CalUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ElementSqlService {

    private static Log logger = LogFactory.getLog(ElementSqlService.class);
    /**
     * Keys of the result map that calElement returns and caches; all values are strings,
     * "true"/"false" for the flags and the literal "null" when there is no value.
     */
    protected static final String VALUE = "value";
    protected static final String FALSE_STRING = "false";
    protected static final String TRUE_STRING = "true";
    protected static final String IS_EMPTY_FIELD = "isEmptyField";
    protected static final String IS_DENOMINATOR_ZERO = "isDenominatorZero";

    /**
     * Delegates with dataType "END", which falls into the default branch, so only the month
     * containing endData is read.
     */
    public static DynamicObjectCollection querySql(String json_tag, String orgid, String deviatedOriginalStartDate, String startData, String endData) {
        return querySqlByRiskSampling(json_tag, orgid, deviatedOriginalStartDate, startData, endData, "END");
    }

    /**
     * 查询所有可用元素的信息
     */
    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        QFilter qFilter = new QFilter("enable", "=", BooleanEnum.YES.getCode());
        DynamicObjectCollection elementColls = QueryServiceHelper.query(
                "tdm_element_group",
                "id,number,name,json_tag,formula,json,bottom,timedeviationcount,timedeviationtype,timedeviationdirection,autorefresh,isvariable,describe,datatype,typevalue,risktimedeviationtype",
                new QFilter[]{qFilter});
        // Keyed by element number; if two enabled rows share a number, the row that comes later in
        // query order replaces the earlier one.
        Map<String, DynamicObject> eleCode2InfoMap = new HashMap<>(elementColls.size());
        for (DynamicObject ele : elementColls) {
            eleCode2InfoMap.put(ele.getString("number"), ele);
        }
        return eleCode2InfoMap;
    }

    public static DynamicObjectCollection querySqlByRiskSampling(String json_tag, String orgid,
                                                                 String deviatedOriginalStartDate,
                                                                 String startDateStr, String endDateStr,
                                                                 String dataType) {
        logger.info("ElementSqlService.querySql()。开始查询取数表配置。");
        // Both ends are widened to whole months first; dataType may then narrow the range.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr));
        // "SUM" keeps the whole range, "START" keeps only the start month, "CUMULATIVE" runs from
        // the month of deviatedOriginalStartDate to endDate, and any other value keeps only the
        // end month; e.g. a three-month range with "START" becomes its first month only.
        if (!"SUM".equals(dataType)) {
            if ("START".equals(dataType)) {
                endDate = DateUtils.getLastDateOfMonth(startDate);
            } else if ("CUMULATIVE".equals(dataType)) {
                startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
            } else {
                startDate = DateUtils.getFirstDateOfMonth(endDate);
            }
        }

        // The rule map must carry "tableid" and a comma-separated "fieldid" list; a rule without a
        // table id yields an empty collection, not an error.
        Map<String, String> ruleMap = ElementUtil.findRule(json_tag, orgid);
        if (null == ruleMap || EmptyCheckUtils.isEmpty(ruleMap.get("tableid"))) {
            logger.error("datasource is null");
            return new DynamicObjectCollection();
        }

        String tableId = ruleMap.get("tableid");
        QFilter tableid = new QFilter("id", "=", Long.parseLong(tableId));
        QFilter[] filters = {tableid};
        // Each returned row pairs the source table header with one entry row, so the loop below
        // sees one row per configured entry.
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "tctb_custom_datasource",
                "name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                filters);
        // 当前取数表指标fieldName,来源数据中获取才是真实的
        List<DynamicObject> fields = new ArrayList<>();
        DynamicObject orgstate = null;
        DynamicObject datastate = null;
        DynamicObject yearstate = null;
        DynamicObject monthstate = null;
        // Rows whose entry id appears in fieldid are collected; for each state flag, the last row
        // flagged "true" wins.
        for (DynamicObject d : collection) {
            String[] fieldIdArr = ruleMap.get("fieldid").split(",");
            for (String field : fieldIdArr) {
                if (d.getString("entryentity.id").equals(field)) {
                    fields.add(d);
                }
            }
            if (TRUE_STRING.equals(d.getString("entryentity.orgstate"))) {
                orgstate = d;
            }
            if (TRUE_STRING.equals(d.getString("entryentity.datastate"))) {
                datastate = d;
            }
            if (TRUE_STRING.equals(d.getString("entryentity.yearstate"))) {
                yearstate = d;
            }
            if (TRUE_STRING.equals(d.getString("entryentity.monthstate"))) {
                monthstate = d;
            }
        }
        // Table name, sub name, type and child flag come from the first matched row; if no
        // configured field matched, an empty collection is returned.
        if (fields.size() > 0) {
            boolean ischild = fields.get(0).getBoolean("ischild");
            String name = fields.get(0).getString("name");
            String subName = fields.get(0).getString("zbsubname");
            String tabletype = fields.get(0).getString("type");
            // The organization column is mandatory; without it a business exception naming the
            // table and sub table is thrown.
            if (EmptyCheckUtils.isEmpty(orgstate)) {
                logger.error("orgid = " + orgid);
                throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。 "
                        + "实体名称为%1$s,字表名称为 %2$s 组织字段为空", "ElementSqlService_1",
                        "taxc-tctb-tctrc-common", new Object[]{}), name, subName));
            }
            // 元素配置-公式数据源
            kd.taxc.tctb.common.element.factory.ElementSqlService factory = ElementSqlServiceFactory.factory(ischild, name);
            List<String> selectFieldList = factory.findSelectFieldList(ischild, fields, name, subName, ruleMap);
            // distinct keeps first-seen order, so a field name configured twice appears once in
            // the select clause.
            selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
            String selectFields = String.join(",", selectFieldList);
            return factory.queryElement(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, subName,
                    selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType);
        }
        return new DynamicObjectCollection();
    }


    /**
     * Returns a map whose "eledatekey" is always set to the applied start and end, and whose
     * "elevalkey" holds one BigDecimal per value read across all rules; rules here use the keys
     * "tableidd" and "fieldidd" and may override the dates per rule.
     */
    public static Map<String, Object> querySql(String json_tag, String orgid, String deviatedOriginalStartDate,
                                               String startDateStr, String endDateStr,
                                               String dataType) {
        List<BigDecimal> vals = new ArrayList<>(256);
        Map<String, Object> resMap = new HashMap<>(16);
        Map<String, Date> eleDateMap = new HashMap<>(16);
        logger.info("ElementSqlService.querySql()。开始查询取数表配置。");
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr));
        // Set to the first day of the single month read in START and default modes; stays null for
        // SUM and CUMULATIVE, and is passed to the rule lookup.
        Date dataSourceDate = null;
        if (!"SUM".equals(dataType)) {
            if ("START".equals(dataType)) {
                endDate = DateUtils.getLastDateOfMonth(startDate);
                dataSourceDate = DateUtils.getFirstDateOfMonth(endDate);
            } else if ("CUMULATIVE".equals(dataType)) {
                startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
            } else {
                startDate = DateUtils.getFirstDateOfMonth(endDate);
                dataSourceDate = DateUtils.getFirstDateOfMonth(endDate);
            }
        }
        List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(json_tag, orgid, startDate, endDate, dataSourceDate);
        //元素查询开始时间结束时间记录
        eleDateMap.put("elestartdate", startDate);
        eleDateMap.put("eleenddate", endDate);
        resMap.put("eledatekey", eleDateMap);
        // With no rules the map has no "elevalkey", which calElement treats as no data found.
        if (EmptyCheckUtils.isEmpty(ruleMapList)) {
            logger.error("ruleMapList is null");
            return resMap;
        }

        for (Map<String, String> ruleMap : ruleMapList) {
            // A rule without a table id is skipped on its own; the other rules still run.
            if (null == ruleMap || EmptyCheckUtils.isEmpty(ruleMap.get("tableidd"))) {
                continue;
            }
            //根据取数表中的配置判断原始凭证实际查询日期是否要改变
            Date queryStartDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(ruleMap.get("querystartdate"))) : startDate;
            Date queryEndDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getLastDateOfMonth(DateUtils.stringToDate(ruleMap.get("queryenddate"))) : endDate;

            String tableId = ruleMap.get("tableidd");
            QFilter tableid = new QFilter("id", "=", Long.parseLong(tableId));
            QFilter[] filters = {tableid};
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "tctb_custom_datasource",
                    "name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                    filters);
            // 当前取数表指标fieldName,来源数据中获取才是真实的
            List<DynamicObject> fields = new ArrayList<>();
            DynamicObject orgstate = null;
            DynamicObject datastate = null;
            DynamicObject yearstate = null;
            DynamicObject monthstate = null;
            // Same field and state-row matching as in querySqlByRiskSampling, applied per rule.
            for (DynamicObject d : collection) {
                String[] fieldIdArr = ruleMap.get("fieldidd").split(",");
                for (String field : fieldIdArr) {
                    if (d.getString("entryentity.id").equals(field)) {
                        fields.add(d);
                    }
                }
                if (TRUE_STRING.equals(d.getString("entryentity.orgstate"))) {
                    orgstate = d;
                }
                if (TRUE_STRING.equals(d.getString("entryentity.datastate"))) {
                    datastate = d;
                }
                if (TRUE_STRING.equals(d.getString("entryentity.yearstate"))) {
                    yearstate = d;
                }
                if (TRUE_STRING.equals(d.getString("entryentity.monthstate"))) {
                    monthstate = d;
                }
            }
            if (fields.size() > 0) {
                boolean ischild = fields.get(0).getBoolean("ischild");
                String name = fields.get(0).getString("name");
                String subName = fields.get(0).getString("zbsubname");
                String tabletype = fields.get(0).getString("type");
                if (EmptyCheckUtils.isEmpty(orgstate)) {
                    logger.error("orgid = " + orgid);
                    throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。 "
                            + "实体名称为%1$s,字表名称为 %2$s 组织字段为空", "ElementSqlService_1",
                            "taxc-tctb-tctrc-common", new Object[]{}), name, subName));
                }
                // 元素配置-公式数据源
                kd.taxc.tctb.common.element.factory.ElementSqlService factory = ElementSqlServiceFactory.factory(ischild, name);
                List<String> selectFieldList = factory.findSelectFieldList(ischild, fields, name, subName, ruleMap);
                selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
                String selectFields = String.join(",", selectFieldList);
                //根据取数表动态取余额计算时点余额类型取数口径
                if ("gl_balance".equals(name)) {
                    BigDecimal bigDecimal = factory.queryElementByBalance(orgid, queryStartDate, queryEndDate, ruleMap,
                            orgstate, datastate, name, subName,
                            selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType);
                    if (null != bigDecimal) {
                        vals.add(bigDecimal);
                    }
                } else {
                    DynamicObjectCollection dynamicObjects = factory.queryElement(orgid, queryStartDate,
                            queryEndDate, ruleMap,
                            orgstate, datastate, name, subName,
                            selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType);
                    // For other tables the first column of every row is taken; a null column is
                    // still added, and calElement skips nulls when summing.
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        vals.add(dynamicObject.getBigDecimal(0));
                    }
                }
            }
        }
        // The list may be empty when no rule produced rows, which calElement treats like no data.
        resMap.put("elevalkey", vals);
        return resMap;
    }

    /**
     * Expects jsonTag to be a JSON object whose "filterJson" entry is itself a JSON string with a
     * "FilterRow" list; each row's non-empty "FieldName" is collected in order with duplicates
     * kept, and a missing list gives an empty result.
     */
    public static List<String> getFilterFieldNameList(String jsonTag) {
        Map<String, String> map = SerializationUtils.fromJsonString(jsonTag, Map.class);
        List<String> filterFieldList = new ArrayList<>();
        String filterJson = map.get("filterJson");
        Map filterJsonMap = SerializationUtils.fromJsonString(filterJson, Map.class);
        List<Map> filterRows = (List) filterJsonMap.get("FilterRow");
        if (filterRows != null) {
            for (Map filterRowMap : filterRows) {
                String fieldName = (String) filterRowMap.get("FieldName");
                if (StringUtils.isNotEmpty(fieldName)) {
                    filterFieldList.add(fieldName);
                }
            }
        }
        return filterFieldList;
    }

    /**
     * 自动刷新元素数据
     */
    public Map<String, Map<String, String>> autoUpdateEle(Map<String, DynamicObject> eleCode2InfoMap,
                                                          Map<String, Map<String, String>> eleKey2EleResultMap,
                                                          List<DynamicObject> elementResultList,
                                                          String orgid,
                                                          List<String> codes,
                                                          String originalStartDate,
                                                          String startDateStr, String endDateStr) {
        // Starting from the changed bottom codes, finds the topmost elements in the nesting tree
        // that depend on them; recalculating those tops recomputes every intermediate formula on
        // the way through calElement's recursion.
        List<String> topCodes = EleTreeUtil.findNestTopEleCodesByBottoms(EleTreeUtil.createEleTree(), codes);
        if (EmptyCheckUtils.isEmpty(topCodes)) {
            // If no element depends on the codes, the cache map comes back unchanged.
            return eleKey2EleResultMap;
        }
        logger.info("topelecodes:" + topCodes.stream().collect(Collectors.joining("-")));
        // All tops share the cache, so an element reached from two tops for the same org and
        // period is computed once.
        for (String code : topCodes) {
            this.calElement(eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, code, originalStartDate, startDateStr, endDateStr, null);
        }
        return eleKey2EleResultMap;
    }

    /**
     * 计算元素 - 递归
     *
     * @param code         元素编码
     * @param startDateStr 起始时间
     * @param endDateStr   结束时间
     */
    public Map<String, String> calElement(Map<String, DynamicObject> eleCode2InfoMap,
                                          Map<String, Map<String, String>> eleKey2EleResultMap,
                                          List<DynamicObject> elementResultList,
                                          String orgid,
                                          String code, String originalStartDate,
                                          String startDateStr,
                                          String endDateStr, String topdatatype) {
        // The key uses the caller's dates, not the deviated ones, so requests for the same element
        // and range from different parents hit the cache.
        String key = getKey(orgid, code, startDateStr, endDateStr);


        logger.info("开始重新计算元素 key = " + key);

        if (null != eleKey2EleResultMap && null != eleKey2EleResultMap.get(key)) {
            logger.info("query for local cache : key = " + key);
            return eleKey2EleResultMap.get(key);
        }

        //1.根据code获取元素
        DynamicObject element = eleCode2InfoMap.get(code);
        Map<String, String> elementResultMap = new HashMap<>();
        if (element != null) {
            //按时间偏离类型调整起止时间
            String deviationType = element.getString("timedeviationtype");
            // A blank count means no shift; text that is not a number raises
            // NumberFormatException.
            int timeDeviationCount = EmptyCheckUtils.isEmpty(element.getString(
                    "timedeviationcount")) ? 0 : Integer.parseInt(
                    element.getString("timedeviationcount").trim());

            String startDateStr2 = startDateStr;
            String endDateStr2 = endDateStr;
            // Season, half-year and year types widen the range to the whole enclosing period
            // before shifting, e.g. a range inside one month of a quarter becomes that whole
            // quarter; other types keep the range.
            if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
                Date date = DateUtils.stringToDate(startDateStr2);
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfSeason(date));
                date = DateUtils.stringToDate(endDateStr2);
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfSeason(date));
            } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
                Date date = DateUtils.stringToDate(startDateStr2);
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfHalfYear(date));
                date = DateUtils.stringToDate(endDateStr2);
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfHalfYear(date));
            } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
                Date date = DateUtils.stringToDate(startDateStr2);
                startDateStr2 = DateUtils.format(DateUtils.getFirstDateOfYear(date));
                date = DateUtils.stringToDate(endDateStr2);
                endDateStr2 = DateUtils.format(DateUtils.getLastDateOfYear(date));
            }

            // Both ends are shifted by the count in months through TimeDeviatedEnum with the "-"
            // argument, then snapped to the first day and last day of their months.
            String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(startDateStr2,
                    timeDeviationCount, "-");
            deviatedStartDate = DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedStartDate)));

            String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(endDateStr2,
                    timeDeviationCount, "-");
            deviatedEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate)));

            // First day of the year that contains the deviated end; CUMULATIVE reads count from
            // here.
            String deviatedOriginalStartDate = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(
                    deviatedEndDate)));

            //判断是否是基础元素
            String bottom = element.getString("bottom");
            String elementName = element.getString("name");
            Long eleId = element.getLong("id");
            Date runtime = new Date();
            String jsonTag = element.getString("json_tag");
            //基础元素需要去取数表取值
            if (TRUE_STRING.equals(bottom)) {

                //取数表 取得元素的值
                String dataType = element.getString("datatype");
                boolean isEmptyField = true;
                // Deviated dates drive the query, but the result is saved and cached under the
                // caller's undeviated dates.
                Map<String, Object> resMap = querySql(jsonTag, orgid, deviatedOriginalStartDate, deviatedStartDate, deviatedEndDate, dataType);
                BigDecimal elementResultValue = null;
                //返回结果中没有元素查询时间时使用空的时间记录
                Map<String, Date> eleDateMap;
                // The applied query range is saved on the result record; an empty map leaves those
                // two dates unset.
                if (EmptyCheckUtils.isNotEmpty(resMap.get("eledatekey"))) {
                    eleDateMap = (Map<String, Date>) resMap.get("eledatekey");
                } else {
                    eleDateMap = new HashMap<>();
                }
                if (EmptyCheckUtils.isEmpty(resMap) || EmptyCheckUtils.isEmpty(resMap.get("elevalkey"))) {
                    logger.info("=========== 未查询到数据======");
                } else {
                    List<BigDecimal> vals = (List<BigDecimal>) resMap.get("elevalkey");
                    // Sums with addObject starting from null; isEmptyField turns false only when a
                    // value is non-null, e.g. [null, 2.5, 1] gives 3.5, stored as "3.5000".
                    for (BigDecimal bigDecimal : vals) {
                        elementResultValue = BigDecimalUtil.addObject(elementResultValue, bigDecimal);
                        if (null != bigDecimal) {
                            isEmptyField = false;
                        }
                    }
                }
                // No value gives the literal "null"; otherwise the sum is rounded to four decimal
                // places in plain notation.
                String value = EmptyCheckUtils.isEmpty(elementResultValue) ? "null" :
                        BigDecimalUtil.setScale(elementResultValue, 4).toPlainString();
                elementResultMap.put(VALUE, value);
                elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
                // Saving must come before caching: addNoRepeatElementResultList skips keys already
                // cached, so the reverse order would never persist the result.
                addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName,
                        eleId, runtime, value, isEmptyField, false, eleKey2EleResultMap, eleDateMap);
                // 取数计算结果也进行缓存，减少二次计算
                if (null != key && key.trim().length() > 0) {
                    eleKey2EleResultMap.put(key, elementResultMap);
                }
                return elementResultMap;
            } else {
                //元素最大时间跨度，公式元素取数过滤
                Map<String, Date> eleDateMap = new HashMap<>(8);
                eleDateMap.put("elestartdate", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr2)));
                eleDateMap.put("eleenddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr2)));
                //公式类型
                Map<String, String> tagMap = SerializationUtils.fromJsonString(jsonTag, Map.class);
                // The formula is split on single spaces, and the substitution below relies on
                // spaces bounding each token.
                String json = tagMap.get("formula");
                String temp = json;
                String[] formula = json.split(" ");
                boolean isEmptyField = true;
                for (String content : formula) {
                    //跳过空内容和运算符
                    if (StringUtils.isEmpty(content) || "+-*/()<><=>=abs(".contains(content)) {
                        continue;
                    }
                    //判断是否为常量:根据code 和取数表判断
                    if (ElementUtil.isConstantNumber(content, eleCode2InfoMap)) {
                        isEmptyField = false;
                        continue;
                    } else {
                        // Sub-elements get the caller's original dates; each one applies its own
                        // time deviation.
                        Map<String, String> map = calElement(eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, content,
                                originalStartDate, startDateStr, endDateStr,
                                topdatatype);
                        String value = map.get(VALUE);
                        // A single sub-element that is not empty makes the whole formula not
                        // empty.
                        if (!TRUE_STRING.equals(map.get(IS_EMPTY_FIELD))) {
                            isEmptyField = false;
                        }
                        if (value == null) {
                            continue;
                        } else {
                            // A "null" sub-value is substituted as 0, e.g. "A + B" with A = 3 and
                            // B = "null" becomes "3 + 0".
                            value = "null".equalsIgnoreCase(value) ? "0" : value;
                            // The lookarounds need a space or a string edge on both sides, so
                            // replacing "A1" leaves "A10" alone; quote and quoteReplacement keep
                            // regex characters in codes and values literal.
                            temp = temp.replaceAll("(?<![^ ])" + Pattern.quote(content) + "(?![^ ])",
                                    Matcher.quoteReplacement(value));
                        }
                    }
                }
                // When all referenced data is empty or a zero denominator is detected, the value
                // is "null" and CalculateService is not called; otherwise the result is rounded to
                // four places.
                boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(temp);
                String value = (isEmptyField || isDenominatorZero) ? "null" :
                        BigDecimalUtil.setScale(CalculateService.calculate(temp), 4).toPlainString();
                elementResultMap.put(VALUE, value);
                elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
                elementResultMap.put(IS_DENOMINATOR_ZERO, String.valueOf(isDenominatorZero));
                //保存结果
                addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName,
                        eleId, runtime, value, isEmptyField, isDenominatorZero, eleKey2EleResultMap, eleDateMap);
                // Cached after saving, for the same ordering reason as in the base branch.
                eleKey2EleResultMap.put(key, elementResultMap);
            }
        }
        return elementResultMap;
    }

    /**
     * Used in the cache key, in queryElementValue's usetype filter and as the saved usetype, so a
     * subclass that overrides it changes all three together.
     */
    protected String getUserType() {
        return "1";
    }

    /**
     * 构造key
     *
     * @param orgid        组织id
     * @param code         元素code
     * @param startDateStr 开始时间
     * @param endDateStr   结束时间
     */
    public String getKey(String orgid, String code, String startDateStr, String endDateStr) {
        // Joins org, code, start, end and user type with underscores, e.g. org "7" and code "C"
        // give "7_C_<start>_<end>_1".
        return orgid + '_' + code + '_' + startDateStr + '_' + endDateStr
                + '_' + getUserType();
    }

    /**
     * 不重复写入元素计算结果数据
     */
    public void addNoRepeatElementResultList(List<DynamicObject> elementResultList, String orgid, String code,
                                             String startDateStr, String endDateStr, String elementName, Long eleId,
                                             Date runtime, String value, boolean isEmptyField,
                                             boolean isDenominatorZero,
                                             Map<String, Map<String, String>> eleKey2EleResultMap, Map<String, Date> eleDateMap) {
        // A cached key means this org, element and period was already saved in this run.
        if (EmptyCheckUtils.isNotEmpty(eleKey2EleResultMap.get(getKey(orgid, code, startDateStr, endDateStr)))) {
            logger.info("find in cache by key =" + getKey(orgid, code, startDateStr, endDateStr));
            return;
        }

        DynamicObject elementResult = createElementResult(orgid, code, elementName, startDateStr, endDateStr, value,
                runtime, eleId, isEmptyField, isDenominatorZero, eleDateMap);
        elementResultList.add(elementResult);
    }

    /**
     * 对elementResultList 进行去重计算并返回
     */
    public List<DynamicObject> getNoRepeatElementList(List<DynamicObject> elementResultList) {
        if (CollectionUtils.isEmpty(elementResultList)) {
            return Collections.emptyList();
        }
        final List<DynamicObject> noRepeatList = new ArrayList();
        // Seeding with the first entry is safe: on the first pass it matches itself and is not
        // added twice.
        noRepeatList.add(elementResultList.get(0));
        for (DynamicObject dyn : elementResultList) {
            boolean isRepeatElementResult = false;
            for (DynamicObject dynamicObject : noRepeatList) {
                // A null entry skips every comparison, stays unmatched and is appended.
                if (dynamicObject == null || dyn == null) {
                    continue;
                }
                // Two results are equal when org, element code, start date and end date match;
                // value and runtime are ignored, so the earliest entry in the list is kept.
                isRepeatElementResult =
                        dyn.getString("org")
                                .equals(dynamicObject.getString("org"))
                                &&
                                dyn.getString("element")
                                        .equals(dynamicObject.getString("element"))
                                &&
                                dyn.getDate("startdata")
                                        .compareTo(dynamicObject.getDate("startdata"))
                                        == 0
                                &&
                                dyn.getDate("enddata")
                                        .compareTo(dynamicObject.getDate("enddata"))
                                        == 0;
                if (isRepeatElementResult) {
                    break;
                }
            }
            if (!isRepeatElementResult) {
                noRepeatList.add(dyn);
            }
        }
        return noRepeatList;
    }

    public List<DynamicObject> batchCalElements(Map<String, DynamicObject> eleCode2InfoMap,
                                                Map<String, List<String>> orgsAndPeriods, List<String> codes) {
        // One cache serves the whole batch across codes, orgs and periods.
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        List<DynamicObject> eleResults = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(codes)) {
            logger.info("开始自动计算元素codes=" + codes.stream().collect(Collectors.joining(",")));
        }
        for (String code : codes) {
            for (Map.Entry<String, List<String>> entry : orgsAndPeriods.entrySet()) {
                String org = entry.getKey();
                List<String> periods = entry.getValue();
                //1、根据元素编码获取元素
                DynamicObject element = eleCode2InfoMap.get(code);
                // Each period string is "start,end"; the cumulative base for all of this org's
                // periods is the first period's start.
                String originalStartDate = EmptyCheckUtils.isEmpty(periods) ? null : periods.get(0).split(",")[0];
                String deviationType = element.getString("timedeviationtype");
                //2、期间起止时间，段落最小时间跨度
                for (String period : periods) {
                    String start = period.split(",")[0];
                    String end = period.split(",")[1];
                    //拆分时间，取值处理
                    List<Map<String, Date>> calDateList = CalUtils.getCalDate(deviationType,
                            DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(start)),
                            DateUtils.getLastDateOfMonth(DateUtils.stringToDate(end)));
                    //3、计算
                    for (Map<String, Date> dateMap : calDateList) {
                        // A fresh list per sub-range collects the records saved by this call and
                        // its recursive calls, then goes into the overall result.
                        List<DynamicObject> dynamicObjects = new ArrayList<>();
                        logger.info("开始自动计算元素 code = " + code + " org = " + org + " startdate=" + start
                                + " end = " + end);
                        this.calElement(eleCode2InfoMap, eleKey2EleResultMap, dynamicObjects, org, code,
                                originalStartDate, DateUtils.format(dateMap.get("startdate")),
                                DateUtils.format(dateMap.get("enddate")),
                                null);
                        eleResults.addAll(dynamicObjects);
                    }
                }
            }
        }
        return eleResults;
    }

    private DynamicObject createElementResult(String orgid, String elementCode, String elementName, String startData,
                                              String endData,
                                              String value, Date runtime, Long eleId, boolean isEmptyField,
                                              boolean isDenominatorZero, Map<String, Date> eleDateMap) {
        logger.info("ElementSqlService.createElementResult()。创建元素计算结果。");
        logger.info("elementCode:" + elementCode + ",elementName:" + elementName + ",startData:" + startData
                + ",endData:" + endData + ",runtime:" + runtime + ",orgid:" + orgid);
        logger.info(" 元素结果值为：" + value);
        //检查数据
        Map<String, String> periodMap = new HashMap<>();
        periodMap.put("startDate", startData);
        periodMap.put("endDate", endData);
        // Looks for an existing record with the same org, code, usetype and exact period.
        List<Element> list = queryElementValue(orgid, elementCode, Collections.singletonList(periodMap));
        if (list != null) {
            logger.debug("size:" + list.size());
        }
        Boolean isExist = Boolean.TRUE;
        DynamicObject dynamicObject;
        if (null != list && list.size() > 0) {
            // The first match, oldest by runtime, is loaded in full so it is updated in place.
            dynamicObject = BusinessDataServiceHelper.loadSingle(list.get(0).getId(),
                    "tdm_element_result");
        } else {
            isExist = Boolean.FALSE;
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                    "tdm_element_result");
        }
        dynamicObject.set("org", orgid);
        dynamicObject.set("element", elementCode);
        dynamicObject.set("name", elementName);
        dynamicObject.set("startdata", DateUtils.stringToDate(startData));
        dynamicObject.set("enddata", DateUtils.stringToDate(endData));
        dynamicObject.set("value", value);
        dynamicObject.set("runtime", runtime);
        dynamicObject.set("elestartdate", eleDateMap.get("elestartdate"));
        dynamicObject.set("eleenddate", eleDateMap.get("eleenddate"));
        dynamicObject.set("elementDef", eleId);
        dynamicObject.set("usetype", getUserType());
        dynamicObject.set("isdenominatorzero", isDenominatorZero);
        dynamicObject.set("isemptyfield", isEmptyField);
        // 保存元素结果数据
        if (isExist) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            // try-with-resources releases the mutex when the block ends.
            try (FunctionMutex funMutex = FunctionMutex.create()) {
                // 考虑到组织会并发运行，此处需限制创建一条数据
                // 放到不同机器上，同时判断，可能同时通过if判断，所以还需要再加上一道互斥锁
                boolean success = funMutex.require(Long.parseLong(orgid),
                        "createElementResult" + elementCode + startData + endData);
                // When the lock is not obtained, or the second query finds a record, nothing is
                // saved here and the returned object stays unsaved.
                if (success) {
                    // 再次校验是否存在
                    List<Element> doAgainQueryResList = queryElementValue(orgid, elementCode,
                            Collections.singletonList(periodMap));
                    // 确认未保存则继续保存
                    if (EmptyCheckUtils.isEmpty(doAgainQueryResList)) {
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
            } catch (Exception e) {
                logger.error("互斥锁失败：" + e.getMessage());
            }
        }
        return dynamicObject;
    }


    /**
     * 获取某个元素一段日期内的值
     *
     * @param orgid       组织id
     * @param elementCode 元素编码
     * @param periodList  期间列表
     */
    public List<Element> queryElementValue(String orgid, String elementCode, List<Map<String, String>> periodList) {
        logger.info("开始查询元素结果值。queryElementValue。");
        List<Element> list = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter elementFilter = new QFilter("element", "=", elementCode);
        QFilter useTypeFilter = new QFilter("usetype", "=", getUserType());
        // An empty period list returns null, not an empty list; createElementResult checks for
        // null.
        if (periodList.isEmpty()) {
            return null;
        }
        //构造日期过滤条件
        QFilter qPeriods = null;
        for (int i = 0; i < periodList.size(); i++) {
            String endDateStr = periodList.get(i).get("endDate");
            Date endDate = DateUtils.stringToDate(endDateStr);
            // 考虑到存在期末时点数据的计算，此时元素的结束结果会存在比较巧合的存留起始、结束时间一样的数据
            // 所以这里进行枚举匹配，一方面可以利用数据库上索引，一方面可以处理存留开始时间、结束时间相同的情况，
            QFilter endFilter = new QFilter("enddata", "=", endDate).or(
                    "enddata",
                    "=",
                    DateUtils.stringToDate(endDateStr.substring(0, 10) + " 23:59:59",
                            "yyyy-MM-dd HH:mm:ss"));
            QFilter qFilter = new QFilter("startdata", "=",
                    DateUtils.stringToDate(periodList.get(i).get("startDate"))).and(endFilter);
            // Each period adds a start-and-end clause, ORed onto the first one.
            if (0 == i || qPeriods == null) {
                qPeriods = qFilter;
            } else {
                qPeriods.or(qFilter);
            }
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_result",
                "id,name,startdata,enddata,value,isemptyfield",
                new QFilter[]{orgFilter, elementFilter, useTypeFilter, qPeriods},
                "runtime asc");
        // Fills each Element by reflection: for every declared field, a setter named "set" plus
        // the capitalized field name is invoked with the same-named column as a string; fields
        // with no such setter are skipped.
        Field[] fields = Element.class.getDeclaredFields();
        Method[] method = Element.class.getDeclaredMethods();
        try {
            Map<String, Method> methods = new HashMap<>(method.length);

            for (Method e : method) {
                methods.put(e.getName(), e);
            }
            for (DynamicObject d : doc) {
                Element element = new Element();
                for (Field field : fields) {
                    String name = field.getName();
                    Method m = methods.get(
                            "set" + name.substring(0, 1).toUpperCase() + name.substring(1));
                    if (null != m) {
                        //给field赋值
                        m.invoke(element, d.getString(name));
                    }
                }
                list.add(element);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        logger.info("结束查询元素结果值。queryElementValue。");
        return list;
    }


    /**
     * 获取某组元素一段日期内的值
     *
     * @param orgid    组织id
     * @param elements 元素列表
     */
    public static List<Formula> queryElementValues(String orgid, List<Formula> elements, Date startData, Date endData) {
        // Empty input returns null; input with no type "1" entries returns an empty list.
        if (elements.isEmpty()) {
            return null;
        }
        logger.info("开始查询元素结果值。queryElementValues。");
        QFilter qelements = null;
        for (Formula formula : elements) {
            // Only type "1" entries take part in the query; other types are ignored.
            if ("1".equals(formula.getType())) {
                String elementCodes = formula.getCode();
                Date start = formula.getStartDate();
                Date end = formula.getEndDate();
                logger.info("queryElementValues()。elementCodes:" + elementCodes + ",start:" + start + ",end:" + end
                        + ",orgid:" + orgid);
                QFilter elementcode = new QFilter("element", "=", elementCodes);
                // The start is normalized by a format-and-parse round trip; the end is moved to
                // the last day of its month.
                QFilter startdata = new QFilter("startdata", "=",
                        DateUtils.stringToDate(DateUtils.format(start)));
                QFilter enddata = new QFilter("enddata", "=",
                        DateUtils.stringToDate(DateUtils.format(DateUtils.getLastDateOfMonth(end))));
                // 考虑存留数据里头开始、结束时间相同的数据，所以需要此处的校验
                enddata.or(new QFilter("enddata", "=", DateUtils.getLastDateOfMonth(end)));
                QFilter qelement = new QFilter("org", "=", Long.parseLong(orgid));
                // usetype is fixed to "0" here rather than taken from getUserType.
                QFilter usetype = new QFilter("usetype", "=", "0");
                qelement.and(elementcode);
                qelement.and(startdata);
                qelement.and(usetype);
                qelement.and(enddata);
                // Each element's clauses are ANDed, then ORed with the other elements into one
                // query.
                if (null == qelements) {
                    qelements = qelement;
                } else {
                    qelements.or(qelement);
                }
            }
        }

        if (EmptyCheckUtils.isEmpty(qelements)) {
            return Collections.EMPTY_LIST;
        }
        List<Formula> list = new ArrayList<>();
        DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_result",
                "id,element,name,startdata,enddata,value,isemptyfield,isdenominatorzero",
                new QFilter[]{qelements},
                "runtime asc");
        // Each row becomes a type "1" Formula with string value and flags; rows come in runtime
        // order, so repeated periods appear oldest first.
        for (DynamicObject dynamicObject : doc) {
            Formula formula = new Formula(
                    "1");
            formula.setStartDate(dynamicObject.getDate("startdata"));
            formula.setEndDate(dynamicObject.getDate("enddata"));
            formula.setValue(dynamicObject.getString("value"));
            formula.setCode(dynamicObject.getString("element"));
            formula.setName(dynamicObject.getString("name"));
            formula.setIsEmptyField(dynamicObject.getString("isemptyfield"));
            formula.setIsDenominatorZero(dynamicObject.getString("isdenominatorzero"));
            list.add(formula);
        }
        logger.info("结束查询元素结果值。queryElementValues。");
        return list;
    }

}
