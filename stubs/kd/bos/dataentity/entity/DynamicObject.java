// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    public Long getLong(String name) {
        return values.get(name) == null ? null : getBigDecimal(name).longValue();
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(new ArrayList<>(values.keySet()).get(index));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }
}
