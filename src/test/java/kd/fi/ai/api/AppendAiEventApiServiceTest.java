/*
 * Integration tests for the service that appends entry rows to an existing event, run against
 * saved records. Each test builds an event class or external data model plus an open event, then
 * calls doCustomService through append. It then checks the stored entry rows, the event's paging
 * and status fields, the voucher queue and any saved errors. Records carry a per-instance key so
 * the cleanup can find them.
 */
package kd.fi.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.event.BuildVoucherMqUtil;
import kd.fi.v2.fah.constant.enums.StatusEnum;

class AppendAiEventApiServiceTest {
    /**
     * System.nanoTime makes the suffix differ between test instances, so numbers like AM-key do
     * not collide with records from other runs.
     */
    private final String key = String.valueOf(System.nanoTime());

    /** Old-version models left behind would tell other code that this client still has old models. */
    @AfterEach
    void dropModels() {
        // Matches every number ending in -key, such as AM-key; the model numbered apptest does not
        // match and is deleted by its own test.
        DeleteServiceHelper.delete("ai_eventclass", new QFilter("number", "like", "%-" + key).toArray());
    }

    /**
     * Sets alternating name/value pairs on a new record and saves it; names must be strings, and
     * an odd count fails with ArrayIndexOutOfBoundsException on the last name.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Passes commit through as given, so null and true exercise the default and the committing
     * paths.
     */
    private static ApiResult append(String model, String number, String entry, List<Map<String, Object>> rows, Object commit) {
        Map<String, Object> params = new HashMap<>();
        params.put("eventclass", model);
        params.put("eventnumber", number);
        params.put("entryname", entry);
        params.put("entrydata", rows);
        params.put("commit", commit);
        return new AppendAiEventApiService().doCustomService(params);
    }

    private static Map<String, Object> row(Object amount, Object bizdate) {
        Map<String, Object> row = new HashMap<>();
        row.put("amount", amount);
        row.put("bizdate", bizdate);
        return row;
    }

    /**
     * Saves an old-version (appversion "0") event class numbered AM-key with a required entry
     * field lines, whose sub-fields are a required number amount and an optional date bizdate.
     */
    private DynamicObject oldModel() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
        model.set("number", "AM-" + key);
        model.set("appversion", "0");
        DynamicObject lines = model.getDynamicObjectCollection("fieldentryentity").addNew();
        lines.set("fieldname", "lines");
        lines.set("fieldtype", "entry");
        lines.set("ismustinput", true);
        DynamicObject amount = lines.getDynamicObjectCollection("entryentity").addNew();
        amount.set("entryfieldname", "amount");
        amount.set("entryfieldtype", "number");
        amount.set("entryismustinput", true);
        DynamicObject bizdate = lines.getDynamicObjectCollection("entryentity").addNew();
        bizdate.set("entryfieldname", "bizdate");
        bizdate.set("entryfieldtype", "date");
        SaveServiceHelper.save(new DynamicObject[] {model});
        return model;
    }

    @Test
    void appendsCheckedEntryRowsToAnUncommittedEventAndCommitsIt() {
        DynamicObject model = oldModel();
        // The event starts with status "1" and paging "1", which the test treats as open to
        // appends.
        DynamicObject event = save("ai_event", "number", "EV-" + key, "eventclass", model.getPkValue(), "status", "1", "paging", "1");
        String m = "AM-" + key;
        String n = "EV-" + key;

        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row(12.5, "2026-01-02"));
        // The second row carries an empty amount to check how blank numbers are stored.
        rows.add(row("", "2026-01-03"));
        ApiResult first = append(m, n, "lines", rows, null);
        assertTrue(first.getSuccess());
        DynamicObjectCollection stored = QueryServiceHelper.query("ai_event_en", "entryname,entrydata_tag",
                new QFilter("eventid", "=", event.getPkValue()).toArray());
        // One append call becomes one ai_event_en record holding all its rows as JSON in
        // entrydata_tag, so two rows still give size 1.
        assertEquals(1, stored.size());
        assertEquals("lines", stored.get(0).getString("entryname"));
        // an empty number is stored as null, not ""
        assertEquals(null, JSON.parseArray(stored.get(0).getString("entrydata_tag")).getJSONObject(1).get("amount"));
        // Without commit the paging flag stays "1".
        assertEquals("1", QueryServiceHelper.queryOne("ai_event", "paging", new QFilter("id", "=", event.getPkValue()).toArray()).getString("paging"));

        assertTrue(append(m, n, "lines", List.of(row(1, "2026-02-01")), true).getSuccess());
        // Committing sets paging to "0", and the newest message on the voucher queue is a list
        // holding just this event's id; the count of 2 shows the committing call's rows were still
        // stored.
        assertEquals("0", QueryServiceHelper.queryOne("ai_event", "paging", new QFilter("id", "=", event.getPkValue()).toArray()).getString("paging"));
        List<Object> queued = MQFactory.getMessages(BuildVoucherMqUtil.QUEUE);
        assertEquals(List.of(event.getPkValue()), queued.get(queued.size() - 1));
        assertEquals(2, QueryServiceHelper.query("ai_event_en", "id", new QFilter("eventid", "=", event.getPkValue()).toArray()).size());

        // committed now: closed to appends
        ApiResult closed = append(m, n, "lines", List.of(row(1, "2026-02-01")), null);
        // Paging "0" now refuses appends, and the message names the event number.
        assertFalse(closed.getSuccess());
        assertTrue(closed.getMessage().contains(n));
    }

    @Test
    void refusesBadRequestsWithTheirMessages() {
        // The event's class is looked up by number here rather than taken from the return value of
        // oldModel.
        oldModel();
        String m = "AM-" + key;
        save("ai_event", "number", "OPEN-" + key, "eventclass", QueryServiceHelper.queryOne("ai_eventclass", "id",
                new QFilter("number", "=", m).toArray()).getLong("id"), "status", "1", "paging", "1");
        String n = "OPEN-" + key;
        List<Map<String, Object>> good = List.of(row(1, "2026-02-01"));

        // Each call breaks one rule and checks the exact message: empty model, empty rows, unknown
        // model, unknown event, unknown entry, a missing required value, then bad number and date
        // formats reported with the 1-based row index.
        assertEquals("外部数据模型不能为空", append("", n, "lines", good, null).getMessage());
        assertEquals("分录数据不能为空", append(m, n, "lines", new ArrayList<>(), null).getMessage());
        assertEquals("不存在编码为[NO-" + key + "]的外部数据模型", append("NO-" + key, n, "lines", good, null).getMessage());
        assertTrue(append(m, "NONE-" + key, "lines", good, null).getMessage().contains("NONE-" + key));
        assertEquals("不存在编码为[heads]的分录标识", append(m, n, "heads", good, null).getMessage());
        assertEquals("必录字段[amount]没录入值", append(m, n, "lines", List.of(row(null, "2026-02-01")), null).getMessage());
        assertEquals("第[1]条数据的[amount]字段数据格式不正确。", append(m, n, "lines", List.of(row("12x", "2026-02-01")), null).getMessage());
        assertEquals("第[1]条数据的[bizdate]字段数据格式不正确。", append(m, n, "lines", List.of(row(3, "tomorrow")), null).getMessage());
        // None of the refused calls may have stored an entry record for the open event.
        assertFalse(QueryServiceHelper.exists("ai_event_en", new QFilter("eventid", "=", QueryServiceHelper.queryOne("ai_event", "id",
                new QFilter("number", "=", n).toArray()).getLong("id")).toArray()));
    }

    @Test
    void newModelRowsAreCheckedFieldByFieldAndAppendedOrTheirErrorsSaved() {
        // the published model "apptest" whose data entity fah_e_apptest has the entry "lines"
        DynamicObject model = save("fah_ext_datamodel", "number", "apptest", "appversion", "1", "latestversion", "1",
                "enable", "1", "status", StatusEnum.PUBLISHED.getCode());
        save("fah_ext_model_fldgrp", "model", model, "longnumber", "entry", "groupnumber", "entry", "grouplevel", 0);
        DynamicObject group = save("fah_ext_model_fldgrp", "model", model, "longnumber", "entry|lines", "groupnumber", "lines", "grouplevel", 1);
        DynamicObject amount = save("fah_ext_dataentry", "model", model, "group", group, "number", "amount", "datatype", "2", "required", true, "dseq", 1);
        save("fah_ext_dataentry", "model", model, "group", group, "number", "customer", "datatype", "5", "refbaseprop", "bd_customer", "dseq", 2);
        DynamicObject customer = save("bd_customer", "number", "C-" + key);

        // The model's data lives in fah_e_apptest under the event's own id, here with one existing
        // line of amount 5.
        DynamicObject event = save("ai_event", "number", "NE-" + key, "eventclass", model, "status", "1", "paging", "1");
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fah_e_apptest");
        data.set("id", event.getPkValue());
        data.set("number", "NE-" + key);
        data.getDynamicObjectCollection("lines").addNew().set("amount", 5);
        SaveServiceHelper.save(new DynamicObject[] {data});

        Map<String, Object> good = new HashMap<>();
        good.put("amount", "7.5");
        good.put("customer", "C-" + key);
        ApiResult appended = append("apptest", "NE-" + key, "lines", List.of(good), null);
        assertTrue(appended.getSuccess(), appended.getMessage());
        DynamicObjectCollection lines = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "fah_e_apptest").getDynamicObjectCollection("lines");
        assertEquals(2, lines.size());
        // compareTo ignores scale, so 7.5 matches however many decimals are stored; the customer
        // number must resolve to the customer's id.
        assertEquals(0, new java.math.BigDecimal("7.5").compareTo(lines.get(1).getBigDecimal("amount")));
        assertEquals(customer.getPkValue(), lines.get(1).getDynamicObject("customer").getPkValue());

        Map<String, Object> bad = new HashMap<>();
        bad.put("amount", "7,5");
        bad.put("customer", "NOBODY-" + key);
        // "7,5" and an unknown customer number fail the checks; the error code is the entry name
        // and no line is added.
        ApiResult refused = append("apptest", "NE-" + key, "lines", List.of(bad), null);
        assertFalse(refused.getSuccess());
        assertEquals("lines", refused.getErrorCode());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(event.getPkValue(), "fah_e_apptest").getDynamicObjectCollection("lines").size());

        // saving with defaults: the row goes in without its bad values, the event is marked and the errors kept
        DynamicObject saveDefault = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "fah_e_apptest");
        // The flag is saved on the data record before the next append so the service sees it. The
        // assertions then pin the marks: billstatus "F", event status "3", and two error records,
        // one per bad field, the amount one with status "0".
        saveDefault.set("savedefault", true);
        SaveServiceHelper.save(new DynamicObject[] {saveDefault});
        assertFalse(append("apptest", "NE-" + key, "lines", List.of(bad), null).getSuccess());
        DynamicObject after = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "fah_e_apptest");
        assertEquals(3, after.getDynamicObjectCollection("lines").size());
        assertEquals("F", after.getString("billstatus"));
        assertEquals("3", QueryServiceHelper.queryOne("ai_event", "status", new QFilter("id", "=", event.getPkValue()).toArray()).getString("status"));
        DynamicObjectCollection errors = QueryServiceHelper.query("fah_ext_data_err", "fieldid,msg,status",
                new QFilter("dataid", "=", event.getPkValue()).toArray());
        assertEquals(2, errors.size());
        assertTrue(errors.stream().anyMatch(e -> e.getLong("fieldid") == (Long) amount.getPkValue() && "0".equals(e.getString("status"))));
        // The number apptest does not end in -key, so the AfterEach cleanup would miss this model.
        DeleteServiceHelper.delete("ai_eventclass", new QFilter("id", "=", model.getPkValue()).toArray());
    }
}
