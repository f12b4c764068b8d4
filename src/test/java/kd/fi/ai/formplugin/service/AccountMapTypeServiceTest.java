/*
 * Tests two lookups of the account map type service against rows this test saves itself. The first
 * expects map types collected from an org and its ancestors, following the org view named on the
 * accounting system of a book type. The second expects the account types of one account table with
 * type code "7" left out. Each test builds its fixtures through the shared save helper, calls the
 * service once and compares the whole result.
 */
package kd.fi.ai.formplugin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccountMapTypeServiceTest {

    /**
     * Creates an entity, sets fields from alternating name and value arguments, saves it and
     * returns it so its generated key can be read. Values must come in pairs, because an odd count
     * makes values[i + 1] run past the array.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    void mapTypesOfTheOrgAndItsParentsInTheBooksView() {
        DynamicObject group = save("bos_org", "number", "AMS-G");
        DynamicObject company = save("bos_org", "number", "AMS-C");
        DynamicObject branch = save("bos_org", "number", "AMS-B");
        DynamicObject other = save("bos_org", "number", "AMS-X");
        DynamicObject bookType = save("bd_accountbookstype", "number", "AMS-BT");
        DynamicObject accSys = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys");
        accSys.set("booktype", bookType);
        accSys.set("orgview", 9001L);
        accSys.getDynamicObjectCollection("bizorgentry").addNew().set("bizacctorg", branch);
        SaveServiceHelper.save(new DynamicObject[] {accSys});
        // In view 9001 the structure rows chain branch to company to group. The view 9002 row
        // makes other the parent of group, but the accounting system names view 9001, so that link
        // is expected to be ignored.
        save("bos_org_structure", "view", 9001L, "org", branch, "parent", company);
        save("bos_org_structure", "view", 9001L, "org", company, "parent", group);
        save("bos_org_structure", "view", 9002L, "org", group, "parent", other);
        Object onBranch = save("ai_accountmaptype", "org", branch).getPkValue();
        Object onGroup = save("ai_accountmaptype", "org", group).getPkValue();
        // The map type on other sits outside the 9001 chain, and company has none, so exactly two
        // ids are expected.
        save("ai_accountmaptype", "org", other);

        Set<Long> ids = new AccountMapTypeService().getAccountIdsByAllParentOrgId((Long) branch.getPkValue(), (Long) bookType.getPkValue(), false);
        assertEquals(Set.of(onBranch, onGroup), ids);
    }

    @Test
    void accountTypesOfATableLeaveOutBudgetTypes() {
        // Table 7101 gets rows of type "0" and "7", and table 7102 gets one of type "0". Only the
        // first id is expected, so both the other table and type "7" must be filtered out.
        Object asset = save("bd_accounttype", "accounttableid", 7101L, "accounttype", "0").getPkValue();
        save("bd_accounttype", "accounttableid", 7101L, "accounttype", "7");
        save("bd_accounttype", "accounttableid", 7102L, "accounttype", "0");
        assertEquals(List.of(asset), new AccountMapTypeService().getAccountTypeIds(7101L));
    }
}
