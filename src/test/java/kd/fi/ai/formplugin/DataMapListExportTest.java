/*
 * Tests export from the ai_basedatamapping list, where each mapping's entryentity rows are turned
 * into basedataimport rows. The bdinfoimport text is split into comma-separated entity:number
 * pairs that fill numbered source columns. The row's destination record fills the destination
 * columns with the destination entity's number and the record's number.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataMapListExportTest {

    @Test
    void exportTurnsMappingRowsIntoImportRowsWithTheTargetNumber() {
        // The destination entity uses bd_customer as both id and number, and that number becomes
        // destdatanumber0.
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        dest.set("id", "bd_customer");
        dest.set("number", "bd_customer");
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        customer.set("number", "DMX-C1");
        SaveServiceHelper.save(new DynamicObject[] {dest, customer});
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("ai_basedatamapping");
        mapping.set("number", "DMX-1");
        mapping.set("destbasedata", dest);
        DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
        row.set("destdatamapping", customer);
        // The two pairs become source columns 0 and 1, in the order written.
        row.set("bdinfoimport", "bos_org:O1,bd_material:M1");
        // A second mapping whose only row has no destination record.
        DynamicObject noTarget = BusinessDataServiceHelper.newDynamicObject("ai_basedatamapping");
        noTarget.set("number", "DMX-2");
        noTarget.getDynamicObjectCollection("entryentity").addNew().set("bdinfoimport", "bos_org:O2");
        SaveServiceHelper.save(new DynamicObject[] {mapping, noTarget});

        ListView list = Host.openList("ai_basedatamapping");
        list.selectRows(mapping.getPkValue(), noTarget.getPkValue());
        DynamicObject[] exported = list.exportData();

        // Once a row is converted, the exported mapping's entryentity is empty.
        assertTrue(exported[0].getDynamicObjectCollection("entryentity").isEmpty());
        DynamicObjectCollection imports = exported[0].getDynamicObjectCollection("basedataimport");
        assertEquals(1, imports.size());
        DynamicObject imported = imports.get(0);
        assertEquals(List.of("bos_org", "O1", "bd_material", "M1", "bd_customer", "DMX-C1"),
                List.of(imported.get("sourcenumber0"), imported.get("sourcevalue0"), imported.get("sourcenumber1"),
                        imported.get("sourcevalue1"), imported.get("destdatanumber0"), imported.get("destdatavalue0")));
        // Without a destination record the row stays in entryentity, and no import row is made.
        assertEquals(1, exported[1].getDynamicObjectCollection("entryentity").size());
        assertTrue(exported[1].getDynamicObjectCollection("basedataimport").isEmpty());
    }
}
