// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    /** the stand-in's one store: entity name, then String.valueOf(id), to the saved object */
    public static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return STORE.getOrDefault(entity, Collections.emptyMap()).get(String.valueOf(pk));
    }
}
