/*
 * Tests the batchadddata toolbar item of the ai_dapunittest list, which generates bills for the
 * org chosen in the list filter. Enabled records of several base-data types are seeded first.
 * Header and entry rows are then counted straight from the tables by org and deleted.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DapUnitTestPluginTest {

    /**
     * Saves a record with enable set to 1 and returns only its primary key.
     */
    private static Object enabled(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getPkValue();
    }

    private static long count(String sql, Object... params) {
        // Runs a query on the fi route and reads the first column of the first row as a long.
        return DB.query(DBRoute.of("fi"), sql, params, rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    @Test
    void batchAddsTestBillsForTheSearchedOrg() {
        for (int i = 0; i < 3; i++) {
            enabled("bos_org", "DUT-ORG-" + i);
        }
        enabled("bd_customer", "DUT-C");
        enabled("bd_supplier", "DUT-S");
        enabled("bd_currency", "DUT-CNY");
        enabled("er_expenseitemedit", "DUT-E");
        enabled("bos_user", "DUT-U");
        Object org = enabled("bos_org", "DUT-ORG-X");

        ListView list = Host.openList("ai_dapunittest");
        list.filterSearch(Map.of("org.id", org));
        list.itemClick("toolbarap", "batchadddata", null);

        // 10,001 headers are expected for the org, and the next checks single out the one whose
        // number ends in _bigentries.
        assertEquals(10001, count("select count(*) from t_ai_dapunittest where forgid = ?", org));
        // 99,999 rows of the big bill and 20 rows of each of the 10,000 others
        assertEquals(299999, count("select count(*) from t_ai_dapunittestentry e join t_ai_dapunittest h on h.fid = e.fid where h.forgid = ?", org));
        assertEquals(1, count("select count(*) from t_ai_dapunittest where forgid = ? and fbillno like '%_bigentries'", org));
        // Entries are deleted before their headers because the subquery finds them through the
        // org's header rows.
        DB.execute(DBRoute.of("fi"), "delete from t_ai_dapunittestentry where fid in (select fid from t_ai_dapunittest where forgid = ?)", new Object[] {org});
        DB.execute(DBRoute.of("fi"), "delete from t_ai_dapunittest where forgid = ?", new Object[] {org});
    }
}
