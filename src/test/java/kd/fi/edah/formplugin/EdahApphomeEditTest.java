/*
 * Seeds events and business vouchers for a new org in this month and last, puts the org in the
 * cache and opens the home page. It checks two histograms whose first series holds last month's
 * counts and whose second holds this month's, one slot per category. Each series has five slots,
 * and slots without a category are null.
 */
package kd.fi.edah.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.HistogramChart;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.mservice.builder.helper.CacheHelper;

class EdahApphomeEditTest {

    /**
     * Sets fields from name and value pairs, saves the object and returns it; the arguments must
     * come in pairs.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void homeChartsCountEventsAndBusinessVouchersOfLastAndThisMonth() {
        // The nanoTime suffix keeps numbers and names distinct between runs.
        String key = String.valueOf(System.nanoTime());
        DynamicObject org = save("bos_org", "number", "HOME-" + key);
        Date now = new Date();
        // This is the second day of last month at midnight: in March, for example, it gives 2
        // February.
        Date lastMonth = Date.from(LocalDate.now().withDayOfMonth(1).minusMonths(1).plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant());
        // a is a data model and b an event class, both used as eventclass. The chart labels a by
        // its name and b, which has no name, by its number.
        DynamicObject a = save("fah_ext_datamodel", "number", "HA-" + key, "name", "Sales " + key);
        DynamicObject b = save("ai_eventclass", "number", "HB-" + key);
        for (int i = 0; i < 3; i++) {
            save("ai_event", "eventclass", a, "org", org, "status", "1", "createtime", now);
        }
        save("ai_event", "eventclass", b, "org", org, "status", "1", "createtime", now);
        // This event has status "2" and is not counted, so b shows 1 for this month although two
        // were saved.
        save("ai_event", "eventclass", b, "org", org, "status", "2", "createtime", now);
        save("ai_event", "eventclass", a, "org", org, "status", "1", "createtime", lastMonth);
        save("ai_event", "eventclass", a, "org", org, "status", "1", "createtime", lastMonth);
        save("ai_bizvoucher", "org", org, "fsourcebill", "ar_finarbill", "createtime", now);
        save("ai_bizvoucher", "org", org, "fsourcebill", "ar_finarbill", "createtime", now);
        save("ai_bizvoucher", "org", org, "fsourcebill", "ar_finarbill", "createtime", lastMonth);
        // The org is put in the cache under "org" before the page opens.
        CacheHelper.putOrg("org", String.valueOf(org.getPkValue()));

        FormView home = Host.open("edah_apphome");
        HistogramChart events = home.getControl("eventnum");
        assertTrue(events.isBound());
        assertEquals(List.of("Sales " + key, "HB-" + key), events.getXAxes().get(0).getCategorys());
        // Last month a has 2 and b has none; an empty category is null, not 0.
        assertArrayEquals(new Integer[] {2, null, null, null, null}, events.getSeries().get(0).getData());
        // This month a has 3 and b has 1.
        assertArrayEquals(new Integer[] {3, 1, null, null, null}, events.getSeries().get(1).getData());

        HistogramChart vouchers = home.getControl("eventhousenum");
        assertTrue(vouchers.isBound());
        // Vouchers are grouped by source bill, with one last month and two this month.
        assertEquals(List.of("ar_finarbill"), vouchers.getXAxes().get(0).getCategorys());
        assertArrayEquals(new Integer[] {1, null, null, null, null}, vouchers.getSeries().get(0).getData());
        assertArrayEquals(new Integer[] {2, null, null, null, null}, vouchers.getSeries().get(1).getData());
    }
}
