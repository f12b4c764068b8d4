/*
 * Tests export of an assistant-dimension map type. The map type names a dimension whose values are
 * customers, declares its factor columns in "fieldmapentry" and stores mapping rows in
 * "entryentity". On export the declaration entry comes back empty, and each mapping row is written
 * to "factorimport": the value's number and name, then, for each factor index, a source code, a
 * value number and a value name.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AsstDimMapTypeListTest {

    /**
     * Saves a new object from alternating field-name and value arguments.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A dimension type whose values are customers. */
    static DynamicObject customerDimension() {
        // The entity object for customers serves as the dimension's value source.
        DynamicObject source = save("bos_entityobject", "id", "bd_customer", "number", "bd_customer");
        return save("bd_asstacttype", "number", "ADM-DIM", "valuetype", "1", "valuesource", source);
    }

    @Test
    void exportFlattensTheMappingRowsIntoFactorColumns() {
        DynamicObject dimension = customerDimension();
        DynamicObject group = save("bos_assistantdatagroup", "number", "ADM-GRP-E", "name", new LocaleString("Region"));
        DynamicObject detail = save("bos_assistantdata_detail", "number", "ADM-NORTH", "name", new LocaleString("North"), "group", group);
        DynamicObject org = save("bos_org", "number", "ADM-ORG-E", "name", new LocaleString("Head office"));
        DynamicObject customer = save("bd_customer", "number", "ADM-CUS-E", "name", new LocaleString("Acme"));

        DynamicObject mapType = BusinessDataServiceHelper.newDynamicObject("ai_asstdimmaptype");
        mapType.set("number", "ADM-E");
        mapType.set("asstacttype", dimension);
        // Datatype "0" declares a factor taken from the base entity named in entityid; here the
        // column key "basefactor0" uses the organisation entity.
        DynamicObject byOrg = mapType.getDynamicObjectCollection("fieldmapentry").addNew();
        byOrg.set("datatype", "0");
        byOrg.set("fieldkey", "basefactor0");
        byOrg.set("entityid", "bos_org");
        DynamicObject byRegion = mapType.getDynamicObjectCollection("fieldmapentry").addNew();
        // Datatype "1" declares an assistant-data factor, and its entityid holds the group's
        // primary key as a string.
        byRegion.set("datatype", "1");
        byRegion.set("fieldkey", "asstfactor1");
        byRegion.set("entityid", String.valueOf(group.getPkValue()));
        // One mapping row: the customer is mapped under the organisation and the region detail,
        // each set under its factor's column key.
        DynamicObject row = mapType.getDynamicObjectCollection("entryentity").addNew();
        row.set("asstfield", customer);
        row.set("basefactor0", org);
        row.set("asstfactor1", detail);
        SaveServiceHelper.save(new DynamicObject[] {mapType});

        ListView list = Host.openList("ai_asstdimmaptype");
        list.selectRows(mapType.getPkValue());
        DynamicObject exported = list.exportData()[0];

        assertTrue(exported.getDynamicObjectCollection("fieldmapentry").isEmpty());
        // The suffixes 0 and 1 on the exported columns follow the factor order declared in the map
        // type.
        DynamicObject factors = exported.getDynamicObjectCollection("factorimport").get(0);
        assertEquals(List.of("ADM-CUS-E", "Acme"), List.of(factors.getString("asstvalue"), factors.getString("asstname")));
        assertEquals(List.of("bos_org", "ADM-ORG-E", "Head office"),
                List.of(factors.getString("factornumber0"), factors.getString("factorvalue0"), factors.getString("factorname0")));
        // For the assistant-data factor the source code is the group number with a bracketed
        // prefix, not an entity id.
        assertEquals(List.of("[2]ADM-GRP-E", "ADM-NORTH", "North"),
                List.of(factors.getString("factornumber1"), factors.getString("factorvalue1"), factors.getString("factorname1")));
    }
}
