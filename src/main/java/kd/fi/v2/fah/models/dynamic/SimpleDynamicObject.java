/*
 * Keeps field values and child entry rows in insertion-ordered maps, so iteration follows the
 * order in which values and entries were first added. Each entry row is itself a
 * SimpleDynamicObject.
 */
package kd.fi.v2.fah.models.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 外部数据的轻量数据包：按字段编码存值，分录按分录标识存放其行
 */
public class SimpleDynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<SimpleDynamicObject>> entries = new LinkedHashMap<>();

    public SimpleDynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 数据包所属的模型编码（分录行为分录标识）
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        // A Boolean is returned as is. Any other value is parsed from its text: "TRUE" gives true,
        // "1" or "yes" gives false, and null or an absent field gives false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Returns the live map, not a copy, so changes through it change this object.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * 分录的行，没有时新建
     */
    public List<SimpleDynamicObject> getEntryRows(String entryName) {
        // Even a read stores an empty list under the name, so the entry then appears in
        // getEntries.
        return entries.computeIfAbsent(entryName, key -> new ArrayList<>());
    }

    public Map<String, List<SimpleDynamicObject>> getEntries() {
        return entries;
    }
}
