/*
 * Maps each formula element to the element codes its formula uses, and walks that map upward from
 * given codes to the elements that no formula uses. Base elements, marked bottom "true", are left
 * out as keys but still appear as children. The upward walk recurses through parents, so formulas
 * must not reference each other in a cycle.
 */
package kd.taxc.tctb.common.element.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tctb.common.element.ElementSqlService;

public class EleTreeUtil {

    /**
     * 元素树: 公式元素编码 -> 其公式中用到的元素编码
     */
    public static Map<String, List<String>> createEleTree() {
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, List<String>> tree = new HashMap<>(eleCode2InfoMap.size());
        for (DynamicObject ele : eleCode2InfoMap.values()) {
            if ("true".equals(ele.getString("bottom"))) {
                continue;
            }
            Map<String, String> tagMap = SerializationUtils.fromJsonString(ele.getString("json_tag"), Map.class);
            List<String> children = new ArrayList<>();
            // Formula tokens are split on single spaces and kept only when they are element codes,
            // so operators and constants such as 100 drop out; for F001 the children are E001 and
            // E002.
            for (String content : tagMap.get("formula").split(" ")) {
                if (eleCode2InfoMap.containsKey(content)) {
                    children.add(content);
                }
            }
            tree.put(ele.getString("number"), children);
        }
        return tree;
    }

    /**
     * 从底层元素向上找到没有被其他元素使用的顶层元素编码
     */
    public static List<String> findNestTopEleCodesByBottoms(Map<String, List<String>> tree, List<String> codes) {
        // A LinkedHashSet drops duplicates and keeps first-found order; for codes [E001], the
        // parent F001 has no parent of its own and becomes the only top code.
        Set<String> topCodes = new LinkedHashSet<>();
        for (String code : codes) {
            List<String> parents = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : tree.entrySet()) {
                if (entry.getValue().contains(code)) {
                    parents.add(entry.getKey());
                }
            }
            if (parents.isEmpty()) {
                topCodes.add(code);
            } else {
                topCodes.addAll(findNestTopEleCodesByBottoms(tree, parents));
            }
        }
        return new ArrayList<>(topCodes);
    }
}
