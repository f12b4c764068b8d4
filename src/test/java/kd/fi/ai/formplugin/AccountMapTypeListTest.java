/*
 * Saves an account table, an account and an account map type whose first entry row carries
 * old-style import text, then drives the map type list. The template-connect button is refused
 * while nothing is selected. Exporting the selected row is expected to fill each row's account
 * table, blank the import text and split that text into factor rows. A second click with the row
 * selected opens the template-connect form with the selected id.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccountMapTypeListTest {

    @Test
    void exportTurnsOldImportTextIntoFactorRows() {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        table.set("number", "AMT-T1");
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        account.set("number", "AMT-1001");
        account.set("accounttable", table);
        SaveServiceHelper.save(new DynamicObject[] {table, account});
        DynamicObject mapType = BusinessDataServiceHelper.newDynamicObject("ai_accountmaptype");
        mapType.set("number", "AMT-1");
        DynamicObjectCollection rows = mapType.getDynamicObjectCollection("entryentity");
        DynamicObject first = rows.addNew();
        first.set("accfield", account);
        first.set("bdinfoimport", "bd_customer:C01,bos_org");
        // A second row with empty import text and no account checks that empty text yields no
        // factor row and no account table.
        rows.addNew().set("bdinfoimport", "");
        SaveServiceHelper.save(new DynamicObject[] {mapType});

        ListView list = Host.openList("ai_accountmaptype");
        list.itemClick("toolbarap", "tbltemplateconnect", null);
        assertEquals("请选择要执行的数据。", list.getMessages().get(0));
        list.selectRows(mapType.getPkValue());
        DynamicObject[] exported = list.exportData();

        assertEquals(1, exported.length);
        DynamicObjectCollection entries = exported[0].getDynamicObjectCollection("entryentity");
        assertEquals(table.getPkValue(), entries.get(0).getDynamicObject("accfieldtable").getPkValue());
        assertNull(entries.get(0).get("bdinfoimport"));
        assertNull(entries.get(1).get("accfieldtable"));
        DynamicObjectCollection factors = exported[0].getDynamicObjectCollection("factorimport");
        assertEquals(1, factors.size());
        // The text bd_customer:C01,bos_org splits on commas into factors and on the colon into
        // number and value: bd_customer with C01 as factor 1, and bos_org with no value as factor
        // 2, so factorvalue2 is null.
        assertEquals(List.of("bd_customer", "C01", "bos_org"), List.of(factors.get(0).get("factornumber1"),
                factors.get(0).get("factorvalue1"), factors.get(0).get("factornumber2")));
        assertNull(factors.get(0).get("factorvalue2"));

        list.itemClick("toolbarap", "tbltemplateconnect", null);
        assertEquals("ai_templateconnect", list.getShownForms().get(0).getFormId());
        // The ids parameter holds primary keys as strings, so the expected list converts the key
        // with String.valueOf.
        assertEquals(List.of(String.valueOf(mapType.getPkValue())), list.getShownForms().get(0).getCustomParam("ids"));
    }
}
