/*
 * Exercises the event import path end to end. Each test saves organisations and event models,
 * builds import rows as maps and passes them to Host.importData for "ai_event". The result list is
 * positional, with one entry per input row: either the primary key of the stored event or the
 * message string for a refused row. Every model number ends with "-" plus a per-instance
 * nanosecond key, so the cleanup after each test matches only the models that test created.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AiEventEditTest {
    /**
     * Suffix shared by every model number this instance creates; the "like" pattern in the cleanup
     * relies on it to stay within this test's rows.
     */
    private final String key = String.valueOf(System.nanoTime());

    /** Old-version models left behind would tell other code that this client still has old models. */
    @AfterEach
    void dropModels() {
        // Only models are removed here; the organisations and events the tests save are left in
        // place.
        DeleteServiceHelper.delete("ai_eventclass", new QFilter("number", "like", "%-" + key).toArray());
    }

    /**
     * Saves an enabled or disabled model with exactly one field entry, named "lines", whose type
     * the caller chooses. latestversion is fixed at "1" and versionnum at 3, which is why an
     * imported event's versionnum is expected to be 3.
     */
    private DynamicObject model(String number, String appversion, String enable, String firstFieldType) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
        m.set("number", number);
        m.set("appversion", appversion);
        m.set("enable", enable);
        m.set("latestversion", "1");
        m.set("versionnum", 3);
        DynamicObject field = m.getDynamicObjectCollection("fieldentryentity").addNew();
        field.set("fieldname", "lines");
        field.set("fieldtype", firstFieldType);
        SaveServiceHelper.save(new DynamicObject[] {m});
        return m;
    }

    /**
     * One import row, which names the model and the org by number rather than by primary key; data
     * becomes the event's payload.
     */
    private Map<String, Object> row(String model, String org, String number, Object data) {
        Map<String, Object> row = new HashMap<>();
        row.put("eventclass", model);
        row.put("org", org);
        row.put("number", number);
        row.put("data", data);
        return row;
    }

    @Test
    void importConvertsAGoodRowAndStoresTheEvent() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-" + key);
        SaveServiceHelper.save(new DynamicObject[] {org});
        // The "lines" field is typed "entry", so the list under "lines" in the data is counted as
        // entry rows.
        DynamicObject model = model("M-" + key, "0", "1", "entry");

        Map<String, Object> data = new HashMap<>();
        data.put("amount", 5);
        data.put("lines", Arrays.asList(Map.of("a", 1), Map.of("a", 2), Map.of("a", 3)));
        Map<String, Object> row = row("M-" + key, "ORG-" + key, "E-" + key, data);
        // "uncommit" paging is expected to be stored as "1", and the string "true" for savedefault
        // is expected to come back as a boolean inside the stored data tag.
        row.put("paging", "uncommit");
        row.put("savedefault", "true");

        // A single good row yields a one-element result holding the new event's primary key, which
        // is then loaded back.
        List<Object> result = Host.importData("ai_event", List.of(row));
        DynamicObject event = BusinessDataServiceHelper.loadSingle(result.get(0), "ai_event");
        // The model and org numbers from the row are resolved to the saved objects' primary keys.
        assertEquals(model.getPkValue(), event.getDynamicObject("eventclass").getPkValue());
        assertEquals(org.getPkValue(), event.getDynamicObject("org").getPkValue());
        // Three maps under "lines" give entrycount 3.
        assertEquals(3, event.getInt("entrycount"));
        assertEquals(3, event.getInt("versionnum"));
        assertEquals("1", event.getString("paging"));
        JSONObject tag = JSON.parseObject(event.getString("data_tag"));
        assertEquals(5, tag.getIntValue("amount"));
        assertEquals(true, tag.getBoolean("savedefault"));
        assertEquals(3, tag.getJSONArray("lines").size());
    }

    @Test
    void importRefusesBadRowsWithTheirMessages() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG2-" + key);
        SaveServiceHelper.save(new DynamicObject[] {org});
        model("OK-" + key, "0", "1", "txt");
        model("OFF-" + key, "0", "0", "txt");
        model("NEW-" + key, "1", "1", "txt");
        Map<String, Object> data = Map.of("amount", 1);
        // 81 characters, one over the 80-character limit that the expected message names.
        char[] tooLong = new char[81];
        Arrays.fill(tooLong, 'x');

        // Rows 0 to 8 each break one rule: blank model, null org, blank number, empty data,
        // overlong number, unknown model, disabled model, model with appversion "1", and unknown
        // org. Row 9 is valid and must be stored.
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("", "ORG2-" + key, "N1", data));
        rows.add(row("OK-" + key, null, "N2", data));
        rows.add(row("OK-" + key, "ORG2-" + key, "", data));
        rows.add(row("OK-" + key, "ORG2-" + key, "N4", new HashMap<>()));
        rows.add(row("OK-" + key, "ORG2-" + key, new String(tooLong), data));
        rows.add(row("NONE-" + key, "ORG2-" + key, "N6", data));
        rows.add(row("OFF-" + key, "ORG2-" + key, "N7", data));
        rows.add(row("NEW-" + key, "ORG2-" + key, "N8", data));
        rows.add(row("OK-" + key, "NOORG-" + key, "N9", data));
        // Same payload as the shared map but in a mutable copy; it has no "lines", so no entry
        // rows are expected.
        rows.add(row("OK-" + key, "ORG2-" + key, "N10", new HashMap<>(data)));
        List<Object> result = Host.importData("ai_event", rows);

        assertEquals("外部数据模型不能为空", result.get(0));
        assertEquals("业务单元不能为空", result.get(1));
        assertEquals("外部数据编码不能为空", result.get(2));
        assertEquals("没有录入数据", result.get(3));
        assertEquals("外部数据编码长度超过80", result.get(4));
        assertEquals("不存在编码为[NONE-" + key + "]的外部数据模型", result.get(5));
        // Only the disabled model's number is checked in this message, not the whole text.
        assertTrue(((String) result.get(6)).contains("OFF-" + key));
        // The model with appversion "1" is refused for lack of a licence, not for being unknown or
        // disabled.
        assertEquals("没有会计事件库模块许可，请先购买许可", result.get(7));
        assertEquals("不存在编码为[NOORG-" + key + "]的业务单元", result.get(8));
        DynamicObject event = BusinessDataServiceHelper.loadSingle(result.get(9), "ai_event");
        assertEquals(0, event.getInt("entrycount"));
        // With no paging in the row, the stored paging is "0".
        assertEquals("0", event.getString("paging"));
    }
}
