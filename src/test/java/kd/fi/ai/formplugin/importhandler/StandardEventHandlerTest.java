/*
 * Tests the import checks of StandardEventHandler.beforeImporChecktData. Each case builds a
 * BeforeImportDataEventArgs from a header reference and entry rows, then reads either the cancel
 * message or the values the handler writes back. save stores bill entities or event classes, and
 * linked stores a standard event that already refers to one, which triggers the
 * duplicate-reference checks. One test covers bill headers under billtype and the other covers
 * event headers under eventtype, each in new and update imports.
 */
package kd.fi.ai.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StandardEventHandlerTest {

    /**
     * A null id leaves the id to be assigned on save, as event classes need; bill entities pass
     * their number as the id.
     */
    private static DynamicObject save(String entity, Object id, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            obj.set("id", id);
        }
        obj.set("number", number);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A standard event already linked to the data. */
    private static void linked(String field, DynamicObject data) {
        DynamicObject standard = BusinessDataServiceHelper.newDynamicObject("ai_standardevent");
        // field names the standard event's multi-select collection, billtype or eventtype, and the
        // new row's fbasedataid points at the data.
        standard.getDynamicObjectCollection(field).addNew().set("fbasedataid", data);
        SaveServiceHelper.save(new DynamicObject[] {standard});
    }

    /**
     * number holds a comma-separated list of codes; when the import passes, name is copied to the
     * bill field.
     */
    private static JSONObject ref(String number, String name) {
        JSONObject ref = new JSONObject();
        ref.put("number", number);
        ref.put("name", name);
        return ref;
    }

    private static JSONObject entry(String billno, String dimension, String field, String fullfield) {
        JSONObject entry = new JSONObject();
        entry.put("billno", billno);
        // The dimension is set as a reference carrying only a number.
        entry.put("asstacttypeid", ref(dimension, null));
        entry.put("field", field);
        entry.put("fullfield", fullfield);
        return entry;
    }

    /**
     * header is the source key that holds the reference, and importType is new or update. The
     * handler edits the entry JSONObjects in place, so callers read filled values from the rows
     * they passed in.
     */
    private static BeforeImportDataEventArgs check(String importType, String header, JSONObject type, JSONObject... entries) {
        Map<String, Object> source = new HashMap<>();
        source.put(header, type);
        source.put("entryentity", new JSONArray(java.util.Arrays.asList((Object[]) entries)));
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(new Object(), source, option);
        new StandardEventHandler().beforeImporChecktData(e);
        return e;
    }

    @Test
    void billRowsAreCheckedAndFilledFromTheBills() {
        save("bos_entityobject", "se_bill_a", "se_bill_a", "Bill A");
        save("bos_entityobject", "se_bill_b", "se_bill_b", "Bill B");
        linked("billtype", save("bos_entityobject", "se_bill_x", "se_bill_x", "Bill X"));

        // A null header reference is refused before any other check.
        assertEquals("星瀚单据和会计事件不能同时为空。", check("new", "billtype", null).getCancelMessage());
        // In a new import se_bill_x is already linked, so the pair is refused even without entry
        // rows.
        JSONObject usedBills = ref("se_bill_x,se_bill_a", "Bills");
        assertEquals("新增数据时，引入的单据已经有对应的标准事件，不能重复引用。", check("new", "billtype", usedBills).getCancelMessage());

        JSONObject bills = ref("se_bill_a,se_bill_b", "Bills");
        // se_bill_c is not among the header's codes, so the entry is refused.
        assertEquals("分录单据编码字段列取值应来源于单据头的单据.编码。",
                check("new", "billtype", bills, entry("se_bill_c", "D1", null, null)).getCancelMessage());
        // Bill A has rows for D1 and D2, but bill B only has D1, so the dimensions are incomplete.
        assertEquals("存在业务维度不全的单据类型/事件类型，无需取值的业务维度请保留行并将取值字段置空。",
                check("new", "billtype", bills, entry("se_bill_a", "D1", null, null), entry("se_bill_a", "D2", null, null),
                        entry("se_bill_b", "D1", null, null)).getCancelMessage());
        // The repeated se_bill_a, D1 pair is reported as a duplicate.
        assertEquals("同一个维度下不能有重复的单据配置，请检查分录的数据。",
                check("new", "billtype", bills, entry("se_bill_a", "D1", null, null), entry("se_bill_a", "D1", null, null),
                        entry("se_bill_b", "D1", null, null), entry("se_bill_b", "D2", null, null)).getCancelMessage());
        // field is set while fullfield is missing.
        assertEquals("单据字段和取单据字段值字段必须同时存在或者同时为空。",
                check("new", "billtype", bills, entry("se_bill_a", "D1", "amount", null)).getCancelMessage());
        // se_bill_q appears in both the header and the row, but no bill entity with that code was
        // saved.
        assertEquals("分录中的单据编码不存在。", check("update", "billtype", ref("se_bill_a,se_bill_q", "Bills"),
                entry("se_bill_q", "D1", null, null)).getCancelMessage());

        JSONObject first = entry("se_bill_a", "D1", "amount", "amount,Amount");
        BeforeImportDataEventArgs ok = check("new", "billtype", bills, first, entry("se_bill_a", "D2", null, null),
                entry("se_bill_b", "D1", null, null), entry("se_bill_b", "D2", null, null));
        // Each bill has exactly one row for D1 and one for D2, so the import passes.
        assertFalse(ok.isCancel());
        assertEquals("Bills", ok.getSourceData().get("bill"));
        // Each row's dimension is collected in row order, repeats included, into the number of
        // asstacttype.
        assertEquals("D1,D2,D1,D2", ((JSONObject) ok.getSourceData().get("asstacttype")).getString("number"));
        // Rows are filled in place with the bill name, the bill id (here equal to its number) and
        // billorevent 1 for a bill row.
        assertEquals("Bill A", first.get("billtypename"));
        assertEquals("se_bill_a", first.get("billid"));
        assertEquals("1", first.get("billorevent"));
    }

    @Test
    void eventRowsAreCheckedAndTakeTheEventIds() {
        DynamicObject one = save("ai_eventclass", null, "SE-EV-1", "Event one");
        linked("eventtype", save("ai_eventclass", null, "SE-EV-2", "Event two"));
        JSONObject events = ref("SE-EV-1,SE-EV-2", "Events");

        // SE-EV-2 is already linked to a standard event, so a new import naming it is refused.
        assertEquals("新增数据时，引入的事件已经有对应的标准事件，不能重复引用。", check("new", "eventtype", events).getCancelMessage());
        JSONObject row = entry("SE-EV-1", "D1", null, null);
        row.put("exp", "a+b");
        // In an update import, exp without expdesc is refused.
        BeforeImportDataEventArgs e = check("update", "eventtype", events, row);
        assertEquals("取字段表达式字段和取字段表达式计算公式字段必须同时存在或者同时为空。", e.getCancelMessage());
        row.put("expdesc", "a plus b");
        // With expdesc added and a row for each event, the update passes even though SE-EV-2 is
        // linked.
        e = check("update", "eventtype", events, row, entry("SE-EV-2", "D1", null, null));
        assertTrue(!e.isCancel());
        assertEquals("Events", e.getSourceData().get("bill"));
        // Event rows get the event class's primary key as billid, not its number, along with
        // billorevent 2.
        assertEquals(one.getPkValue(), row.get("billid"));
        assertEquals("Event one", row.get("billtypename"));
        assertEquals("2", row.get("billorevent"));
    }
}
