/*
 * Reads an element's data-source rule from its json_tag text, and tells constant numbers apart
 * from element codes among formula tokens.
 */
package kd.taxc.tctb.common.element.util;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class ElementUtil {

    /**
     * 基础元素的取数规则: json_tag 中的 tableid(取数表) 与 fieldid(取数表分录, 逗号分隔)
     */
    public static Map<String, String> findRule(String jsonTag, String orgid) {
        // For E001 in the example, the map holds tableid "7" and fieldid "71".
        return SerializationUtils.fromJsonString(jsonTag, Map.class);
    }

    /**
     * 取数规则列表, tableidd 与 fieldidd 同 tableid 与 fieldid
     */
    public static List<Map<String, String>> findNewRule(String jsonTag, String orgid, Date startDate, Date endDate,
                                                        Date dataSourceDate) {
        Map<String, String> ruleMap = findRule(jsonTag, orgid);
        // The extra keys go into the same parsed map, which is returned wrapped in a list of one
        // that cannot be resized.
        ruleMap.put("tableidd", ruleMap.get("tableid"));
        ruleMap.put("fieldidd", ruleMap.get("fieldid"));
        return Collections.singletonList(ruleMap);
    }

    /**
     * 是否为常量: 是数字且不是元素编码
     */
    public static boolean isConstantNumber(String content, Map<String, DynamicObject> eleCode2InfoMap) {
        // A token such as "100" is a constant and "E001" is not; a numeric token that is also an
        // element code counts as an element.
        return NumberUtils.isParsable(content) && !eleCode2InfoMap.containsKey(content);
    }
}
