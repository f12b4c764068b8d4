/*
 * Tests the import handler of the dimension mapping form ai_asstdimmaptype in two steps.
 * beforeImporChecktData receives the raw import row as a map with createorg and fieldmapentry. It
 * cancels the row with a message when the org is missing or unknown, throws when two field map
 * rows name the same entity, and lets a valid row through. setSourceDataToModel then turns the
 * flat factorimport columns of an opened form into typed mapping rows and fieldmapentry records,
 * which the save stores. It throws with a message naming any code it cannot resolve.
 */
package kd.fi.ai.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AsstDimMapTypeImportHandlerTest {

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Wraps the org value and the field map into the source map of a BeforeImportDataEventArgs and
     * runs the check. Cancellation is read from the returned event, while a duplicate entity
     * surfaces as a thrown KDBizException.
     */
    private static BeforeImportDataEventArgs check(Object org, JSONArray fieldMap) {
        Map<String, Object> source = new HashMap<>();
        source.put("createorg", org);
        source.put("fieldmapentry", fieldMap);
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(new Object(), source, null);
        new AsstDimMapTypeImportHandler().beforeImporChecktData(e);
        return e;
    }

    @Test
    void importRowsNeedAKnownOrgAndDistinctEntities() {
        // Only ADM-ORG-C is stored. A null org cancels with one message, an unknown number cancels
        // with a message quoting ADM-NOPE, and the stored number passes once the field map has no
        // duplicates.
        save("bos_org", "number", "ADM-ORG-C");
        assertEquals("组织不能为空，请检查。", check(null, null).getCancelMessage());
        assertEquals("编码ADM-NOPE的核算组织不能为空，请检查。", check(Map.of("number", "ADM-NOPE"), null).getCancelMessage());
        // Two rows with entityid bos_org make the check throw rather than cancel.
        JSONArray twice = JSONArray.parseArray("[{\"entityid\": \"bos_org\"}, {\"entityid\": \"bos_org\"}]");
        assertEquals("字段映射的实体类型entityid存在重复，请检查。",
                assertThrows(KDBizException.class, () -> check(Map.of("number", "ADM-ORG-C"), twice)).getMessage());
        assertTrue(!check(Map.of("number", "ADM-ORG-C"), JSONArray.parseArray("[{\"entityid\": \"bos_org\"}]")).isCancel());
    }

    @Test
    void importBuildsTheMappingRowsBackFromTheFactorColumns() {
        DynamicObject source = save("bos_entityobject", "id", "bd_customer", "number", "bd_customer");
        // The dimension takes its values from bd_customer, and the detail ADM-SOUTH belongs to
        // group ADM-GRP-I. The org and the customer are saved with enable 1 and are looked up by
        // number during import.
        DynamicObject dimension = save("bd_asstacttype", "number", "ADM-DIM-I", "valuetype", "1", "valuesource", source);
        DynamicObject group = save("bos_assistantdatagroup", "number", "ADM-GRP-I", "name", new LocaleString("Region"));
        DynamicObject detail = save("bos_assistantdata_detail", "number", "ADM-SOUTH", "group", group);
        DynamicObject org = save("bos_org", "number", "ADM-ORG-I", "enable", "1");
        DynamicObject customer = save("bd_customer", "number", "ADM-CUS-I", "enable", "1");

        FormView view = Host.open("ai_asstdimmaptype");
        // Before the dimension is set, the handler throws with the dimension code message.
        assertEquals("核算维度.编码不存在或已被禁用，请检查。",
                assertThrows(KDBizException.class, () -> new AsstDimMapTypeImportHandler().setSourceDataToModel(view.getModel(), view)).getMessage());
        view.getModel().setValue("number", "ADM-I");
        view.getModel().setValue("asstacttype", dimension);
        view.getModel().setValue("org", org);
        // One factorimport row carries the customer number as its value and two factor columns.
        // Index 0 names the entity bos_org with an org number; index 1 names the group ADM-GRP-I
        // with a [2] prefix and a detail number.
        DynamicObject factors = view.getModel().getEntryEntity("factorimport").addNew();
        factors.set("asstvalue", "ADM-CUS-I");
        factors.set("factornumber0", "bos_org");
        factors.set("factorvalue0", "ADM-ORG-I");
        factors.set("factornumber1", "[2]ADM-GRP-I");
        factors.set("factorvalue1", "ADM-SOUTH");

        new AsstDimMapTypeImportHandler().setSourceDataToModel(view.getModel(), view);
        // After the handler runs, the save succeeds, and the stored record is read back through
        // EntityStore.
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = EntityStore.loadById(EntityMetadataCache.getDataEntityType("ai_asstdimmaptype"), view.getModel().getDataEntity().getPkValue());
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        // Here the import row becomes entryentity row 0: the customer in asstfield, the org in
        // basefactor0 and the detail in asstfactor1, each factor field carrying its column index.
        assertEquals(customer.getPkValue(), row.getDynamicObject("asstfield").getPkValue());
        assertEquals(org.getPkValue(), row.getDynamicObject("basefactor0").getPkValue());
        assertEquals(detail.getPkValue(), row.getDynamicObject("asstfactor1").getPkValue());
        // The header records the base data entity and the group key. fieldmapentry gets one row
        // per factor, read as datatype/fieldkey/entityid/fieldname: 0 for the org column, and 1
        // for the group column with the group's key and its name Region.
        assertEquals("bos_org", saved.getString("factorvalue_basedata"));
        assertEquals(String.valueOf(group.getPkValue()), saved.getString("factorvalue_asstdata"));
        Set<String> mapRows = saved.getDynamicObjectCollection("fieldmapentry").stream()
                .map(m -> m.getString("datatype") + "/" + m.getString("fieldkey") + "/" + m.getString("entityid") + "/" + m.getString("fieldname"))
                .collect(Collectors.toSet());
        assertEquals(Set.of("0/basefactor0/bos_org/bos_org", "1/asstfactor1/" + group.getPkValue() + "/Region"), mapRows);

        // Changing the factor value to an unknown org number makes a rerun throw with a message
        // quoting that number.
        DynamicObject unknown = view.getModel().getEntryEntity("factorimport").get(0);
        unknown.set("factorvalue0", "ADM-ORG-MISSING");
        assertEquals("编码为ADM-ORG-MISSING的基础资料不存在或被禁用，请检查",
                assertThrows(KDBizException.class, () -> new AsstDimMapTypeImportHandler().setSourceDataToModel(view.getModel(), view)).getMessage());
    }
}
