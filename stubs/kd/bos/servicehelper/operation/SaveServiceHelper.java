// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.get("id") == null) {
                object.set("id", NEXT_ID.incrementAndGet());
            }
            BusinessDataServiceHelper.STORE.computeIfAbsent(object.getEntityName(), k -> new LinkedHashMap<>())
                    .put(String.valueOf(object.get("id")), object);
        }
    }
}
