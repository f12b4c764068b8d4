/*
 * Tests for three factor list forms. asstType saves an assistant accounting type whose value
 * source is a newly saved entity, so the lists get rows keyed by that entity number, and rowOf
 * finds a row by that number. The assistant list returns the selected rows as maps. The account
 * list can be limited to a JSON set of entity numbers. The template list shows factors passed in
 * as JSON and returns the one that is double-clicked.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FactorListsTest {

    /** An assistant accounting type on a source entity; returns the entity's number. */
    private static String asstType(String number, String valueType) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "bd_" + number);
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("number", number);
        type.set("name", number + " name");
        // valueType is stored as given. The assistant list test reads it back as fbdtype.
        type.set("valuetype", valueType);
        type.set("valuesource", entity);
        SaveServiceHelper.save(new DynamicObject[] {entity, type});
        return "bd_" + number;
    }

    /**
     * Scans the entryentity rows in order and returns -1 when no fsrcentitynumber matches, which
     * the ">= 0" checks rely on.
     */
    private static int rowOf(FormView view, String entityNumber) {
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            if (entityNumber.equals(view.getModel().getValue("fsrcentitynumber", i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void assistantFactorListReturnsTheSelectedTypes() {
        String customer = asstType("F7CUST", "1");
        // F7GROUP is saved but never selected. Only the F7CUST row is expected in the return data.
        asstType("F7GROUP", "2");
        FormView view = Host.open("ai_asstfactorlist");
        int row = rowOf(view, customer);
        // A row for bos_assistantdata_detail is expected alongside the saved types.
        assertTrue(rowOf(view, "bos_assistantdata_detail") >= 0);
        // fseq counts from one, so row index 0 carries fseq 1.
        assertEquals(row + 1, view.getModel().getValue("fseq", row));
        ((EntryGrid) view.getControl("entryentity")).selectRows(row);
        view.itemClick("toolbarap", "btnok", null);
        // Each selected row comes back as a map of entity number, entity name and value type, here
        // "bd_F7CUST", "F7CUST name" and "1".
        assertEquals(List.of(Map.of("fsrcentitynumber", customer, "fsrcentityname", "F7CUST name", "fbdtype", "1")), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void accountFactorListKeepsToTheGivenEntities() {
        String supplier = asstType("F7SUPP", "1");
        String other = asstType("F7OTHER", "1");
        // EntitySet is a JSON set of entity numbers. With only the supplier's number the list
        // holds one row, even though F7OTHER is also stored.
        FormView view = Host.open("ai_acctfactorlist", Map.of("EntitySet", SerializationUtils.toJsonString(Set.of(supplier))));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("F7SUPP name", view.getModel().getValue("ffactorname", 0));
        view.itemClick("toolbarap", "btnok", null);
        // With no row selected, OK returns an empty list here, not null.
        assertEquals(List.of(), view.getReturnData());

        // Without EntitySet, both saved types appear.
        FormView all = Host.open("ai_acctfactorlist");
        assertTrue(rowOf(all, supplier) >= 0 && rowOf(all, other) >= 0);
    }

    @Test
    void templateFactorListReturnsTheDoubleClickedFactor() {
        // The factors arrive as a JSON array. The second one has only an entity number and a
        // factor name, yet it still counts as a row.
        String factors = "[{\"srcEntityNumber\":\"bd_material\",\"srcEntityName\":\"Material\",\"srcPropKey\":\"material\","
                + "\"srcPropName\":\"Material\",\"factorName\":\"Product\"},{\"srcEntityNumber\":\"bd_customer\",\"factorName\":\"Customer\"}]";
        FormView view = Host.open("ai_vchacctfactorlist", Map.of("factorlist", factors));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        ((EntryGrid) view.getControl("entryentity")).rowDoubleClick(0);
        // The double-clicked row comes back as a map from field keys to the JSON values, with
        // srcEntityNumber becoming fsrcentitynumber, factorName becoming ffactorname, and so on.
        assertEquals(Map.of("fsrcentitynumber", "bd_material", "fsrcentityname", "Material", "fsrcpropkey", "material",
                "fsrcpropname", "Material", "ffactorname", "Product"), view.getReturnData());

        FormView none = Host.open("ai_vchacctfactorlist", Map.of("factorlist", factors));
        none.itemClick("toolbarap", "btnok", null);
        // This list returns null when nothing is selected and still closes, unlike the account
        // list, which returns an empty list.
        assertNull(none.getReturnData());
        assertTrue(none.isClosed());
    }
}
