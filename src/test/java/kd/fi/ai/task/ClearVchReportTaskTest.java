/*
 * Checks the report clearing task in two modes. With DaysAgo alone it should delete build reports
 * older than that many days together with their entry rows. With TRUNCATE also set it should empty
 * both tables. Both tables are first cleared by raw SQL, so the counts see only the rows this test
 * saves.
 */
package kd.fi.ai.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DateUtil;

class ClearVchReportTaskTest {

    /**
     * Saves a report created the given number of days before now, with one entry row so that entry
     * cleanup can be counted.
     */
    private static void report(String no, int daysAgo) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
        r.set("billno", no);
        r.set("createtime", DateUtil.addDay(new Date(), -daysAgo));
        r.getDynamicObjectCollection("entryentity").addNew().set("message", "row of " + no);
        SaveServiceHelper.save(new DynamicObject[] {r});
    }

    private static int entryRows() {
        // Counts entry rows straight from the table and yields 0 if the query returns no row.
        return DB.query(DBRoute.of("fi"), "select count(*) from t_ai_buildreportentry", null, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void removesOldReportsThenTruncates() {
        DB.execute(DBRoute.of("fi"), "delete from t_ai_buildreport; delete from t_ai_buildreportentry");
        report("R100", 100);
        report("R60", 60);
        report("R10", 10);
        report("R0", 0);
        Map<String, Object> params = new HashMap<>();
        // With DaysAgo "30", R100 and R60 are older and must go, while R10 and R0 stay, leaving
        // two entry rows.
        params.put("DaysAgo", "30");
        new ClearVchReportTask().execute(RequestContext.get(), params);
        // Results are sorted by billno, and string order puts R0 before R10.
        assertEquals("R0,R10", String.join(",", QueryServiceHelper.query("ai_buildreport", "billno", null, "billno")
                .stream().map(o -> o.getString("billno")).toArray(String[]::new)));
        assertEquals(2, entryRows());

        // The map still holds DaysAgo 30, yet no rows may remain afterwards, so the truncate mode
        // removes recent reports as well.
        params.put("TRUNCATE", "TRUE");
        new ClearVchReportTask().execute(RequestContext.get(), params);
        assertEquals(0, QueryServiceHelper.query("ai_buildreport", "id", null).size());
        assertEquals(0, entryRows());
    }
}
