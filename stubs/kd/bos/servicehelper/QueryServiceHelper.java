// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * The stored objects of entity that pass every filter, as rows of the select fields ("x as y" renames).
     * "entry.field" reads the object's entry rows: one result row per entry row, header values repeated.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+as\\s+");
            fields.add(new String[]{pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
            if (pathAndAlias[0].contains(".")) {
                entry = pathAndAlias[0].substring(0, pathAndAlias[0].indexOf('.'));
            }
        }
        List<Function<String, Object>> views = new ArrayList<>();
        // Only objects put into the in-memory STORE, through SaveServiceHelper.save or directly,
        // are searched here, whereas the platform's QueryServiceHelper reads saved data from its
        // database.
        for (DynamicObject header : BusinessDataServiceHelper.STORE.getOrDefault(entity, Collections.emptyMap()).values()) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : header.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Function<String, Object> view = path -> path.contains(".")
                        ? entryRow.get(path.substring(path.indexOf('.') + 1)) : header.get(path);
                if (Arrays.stream(filters).allMatch(filter -> filter.test(view))) {
                    views.add(view);
                }
            }
        }
        if (orderBy != null) {
            String[] fieldAndOrder = orderBy.trim().split("\\s+");
            Comparator<Function<String, Object>> order = (a, b) -> QFilter.compare(a.apply(fieldAndOrder[0]), b.apply(fieldAndOrder[0]));
            views.sort(fieldAndOrder.length > 1 && "desc".equalsIgnoreCase(fieldAndOrder[1]) ? order.reversed() : order);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Function<String, Object> view : views) {
            DynamicObject row = rows.addNew();
            for (String[] field : fields) {
                row.set(field[1], view.apply(field[0]));
            }
        }
        return rows;
    }
}
