/*
 * Integration tests for the service that disables events, given an event class number and a list
 * of event numbers. They save event classes, events and linked records, then call doCustomService.
 * They check the event status ("1" before, "2" after) and the removal of entry and block records.
 * They also check refusals for an event with a voucher or a held lock, and the status of new-model
 * data rows.
 */
package kd.fi.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.dap.MutexRequireUtil;

class DisableAiEventApiSericeTest {
    /**
     * Per-instance suffix that keeps event numbers unique and lets the cleanup find this run's
     * event classes.
     */
    private final String key = String.valueOf(System.nanoTime());

    /** Old-version models left behind would tell other code that this client still has old models. */
    @AfterEach
    void dropModels() {
        DeleteServiceHelper.delete("ai_eventclass", new QFilter("number", "like", "%-" + key).toArray());
    }

    /**
     * Saves a record from alternating name/value pairs; an odd count fails on the last name.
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
     * The eventids key carries event numbers, not ids.
     */
    private static ApiResult disable(String model, List<String> numbers) {
        Map<String, Object> params = new HashMap<>();
        params.put("eventclass", model);
        params.put("eventids", numbers);
        return new DisableAiEventApiSerice().doCustomService(params);
    }

    private static String status(DynamicObject event) {
        return QueryServiceHelper.queryOne("ai_event", "status", new QFilter("id", "=", event.getPkValue()).toArray()).getString("status");
    }

    @Test
    void disablesAnEventWithoutVoucherAndRefusesOneWithVoucher() {
        String model = "DM-" + key;
        // masterid is set explicitly because the lock test shows it is part of the lock key.
        DynamicObject eventClass = save("ai_eventclass", "number", model, "appversion", "0", "masterid", 42L);
        DynamicObject free = save("ai_event", "number", "FREE-" + key, "status", "1", "eventclass", eventClass.getPkValue());
        DynamicObject booked = save("ai_event", "number", "BOOKED-" + key, "status", "1", "eventclass", eventClass.getPkValue());
        // A tracker row linking the booked event to voucher 7 is what makes the service refuse it.
        save("ai_daptracker", "billtype", "ai_event", "sourcebillid", booked.getPkValue(), "voucherid", 7L);
        // The free event gets an entry record and a block record so the test can check that
        // disabling deletes both.
        save("ai_event_en", "eventid", free.getPkValue(), "entryname", "lines");
        save("fah_eventblock", "eventid", free.getPkValue());

        ApiResult refused = disable(model, List.of("BOOKED-" + key));
        assertFalse(refused.getSuccess());
        assertTrue(refused.getMessage().contains("BOOKED-" + key));
        // A refusal leaves the status at "1".
        assertEquals("1", status(booked));

        ApiResult done = disable(model, List.of("FREE-" + key));
        assertTrue(done.getSuccess());
        assertEquals("2", status(free));
        assertFalse(QueryServiceHelper.exists("ai_event_en", new QFilter("eventid", "=", free.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("fah_eventblock", new QFilter("eventid", "=", free.getPkValue()).toArray()));

        // already disabled: nothing left to disable
        assertFalse(disable(model, List.of("FREE-" + key)).getSuccess());
        // An empty model number and an empty list of numbers are refused as well.
        assertFalse(disable("", List.of("FREE-" + key)).getSuccess());
        assertFalse(disable(model, Collections.emptyList()).getSuccess());
    }

    @Test
    void refusesAnEventLockedByAnotherOperation() {
        String model = "LK-" + key;
        DynamicObject eventClass = save("ai_eventclass", "number", model, "appversion", "0", "masterid", 43L);
        DynamicObject event = save("ai_event", "number", "LOCKED-" + key, "status", "1", "eventclass", eventClass.getPkValue());
        // The lock key is the class masterid followed by the event number, 43 then LOCKED-key,
        // under the ai_event scheme, so this holds the same lock the service needs.
        Set<Object> held = MutexRequireUtil.eventRequireMutex("ai_event", Set.of("43LOCKED-" + key));
        try {
            ApiResult refused = disable(model, List.of("LOCKED-" + key));
            assertFalse(refused.getSuccess());
            assertTrue(refused.getMessage().contains("LOCKED-" + key));
            assertEquals("1", status(event));
        } finally {
            // Releasing in finally frees the lock even when an assertion fails, and the last call
            // then shows the same event can be disabled.
            MutexRequireUtil.batchReleaseForScheme(held, "ai_event");
        }
        assertTrue(disable(model, List.of("LOCKED-" + key)).getSuccess());
    }

    @Test
    void disablingNewModelDataExpiresItInTheModelTableToo() {
        // A new-version model (appversion "1") numbered apptest, whose data sits in fah_e_apptest
        // under the event's id.
        DynamicObject model = save("fah_ext_datamodel", "number", "apptest", "appversion", "1", "latestversion", "1", "masterid", 44L);
        try {
            DynamicObject event = save("ai_event", "number", "NEWD-" + key, "status", "1", "eventclass", model.getPkValue());
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fah_e_apptest");
            data.set("id", event.getPkValue());
            data.set("number", "NEWD-" + key);
            data.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[] {data});

            assertTrue(disable("apptest", List.of("NEWD-" + key)).getSuccess());
            assertEquals("2", status(event));
            // Disabling also sets the model data row's status to "2".
            assertEquals("2", QueryServiceHelper.queryOne("fah_e_apptest", "status", new QFilter("id", "=", event.getPkValue()).toArray()).getString("status"));
        } finally {
            // apptest does not end in -key, so this model is deleted by id here.
            DeleteServiceHelper.delete("ai_eventclass", new QFilter("id", "=", model.getPkValue()).toArray());
        }
    }
}
