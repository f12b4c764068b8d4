/*
 * Covers the entity filters from BaseDataMappingUtil and the helper that pairs dimension values
 * with source basedata through a shared field. Fixtures register entity metadata rows, some with a
 * form design, and basedata numbered under a MAP- prefix. Mapping results are read from the
 * DataSet as "asstact>ds" strings. Matching numbers are expected to pair, and assistant data to be
 * kept within its group. Value type "3", and mapping by name, are each expected to fail with a
 * message.
 */
package kd.fi.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.formplugin.DSField;

class BaseDataMappingUtilTest {

    /**
     * Registers a metadata row whose id and number are both the given string, with the given key
     * field type. When designed is set it also saves a form design with the same number and an id
     * prefixed fd_.
     */
    private static DynamicObject entityObject(String number, int pkType, boolean designed) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        obj.set("id", number);
        obj.set("number", number);
        obj.set("pkfieldtype", pkType);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        if (designed) {
            DynamicObject design = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
            design.set("id", "fd_" + number);
            design.set("number", number);
            SaveServiceHelper.save(new DynamicObject[] {design});
        }
        return obj;
    }

    @Test
    void filtersKeepEntitiesWithLongKeysAndAFormDesign() {
        // Only the entity with key type 1 and a design is expected through the filters, so
        // dropping either condition removes an entity.
        entityObject("bdm_long_designed", 1, true);
        entityObject("bdm_long_bare", 1, false);
        entityObject("bdm_text_designed", 2, true);

        List<QFilter> filters = new ArrayList<>(Arrays.asList(BaseDataMappingUtil.getFilters()));
        // The like filter keeps the query to this test's bdm_ rows, since the table may hold other
        // entities.
        filters.add(new QFilter("number", "like", "bdm_%"));
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_entityobject", "id", filters.toArray(new QFilter[0]));
        assertEquals(1, rows.size());
        assertEquals("bdm_long_designed", rows.get(0).getString("id"));
    }

    private static DynamicObject basedata(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Builds an unsaved dimension type and loads its value source by primary key, which equals the
     * number because entityObject sets id to number.
     */
    private static DynamicObject asstactType(String valueType, String source) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("valuetype", valueType);
        type.set("valuesource", BusinessDataServiceHelper.loadSingle(source, "bos_entityobject"));
        return type;
    }

    /**
     * Joins each row's ids as "asstact>ds", so the comparison ignores row order and folds
     * duplicate pairs into one.
     */
    private static Set<String> pairs(DataSet result) {
        Set<String> pairs = new HashSet<>();
        for (Row row : result) {
            pairs.add(row.getLong("asstact") + ">" + row.getLong("ds"));
        }
        return pairs;
    }

    @Test
    void mapsBasedataToDimensionValuesByNumber() {
        entityObject("bos_org", 1, true);
        DynamicObject org1 = basedata("bos_org", "MAP-ORG-1");
        basedata("bos_org", "MAP-ORG-2");
        // This user shares the number MAP-ORG-1 with org1, so it forms the only expected pair.
        // MAP-ORG-2 and MAP-USER-3 have no partner.
        DynamicObject user1 = basedata("bos_user", "MAP-ORG-1");
        basedata("bos_user", "MAP-USER-3");
        DSField ds = new DSField();
        ds.setEntityId("bos_user");
        List<QFilter> dsFilters = new ArrayList<>();
        dsFilters.add(new QFilter("number", "like", "MAP-%"));

        DataSet result = new DsfieldAsstactTypeMappingHelper("number", ds, dsFilters, asstactType("1", "bos_org"), null, 1L).mappingFinish();
        assertEquals(Set.of(org1.getPkValue() + ">" + user1.getPkValue()), pairs(result));
    }

    @Test
    void mapsAssistantDataWithinItsGroupAndRefusesTextDimensions() {
        entityObject("bos_assistantdatagroup", 1, true);
        entityObject("bos_org", 1, true);
        DynamicObject group = basedata("bos_assistantdatagroup", "MAP-GRP");
        DynamicObject other = basedata("bos_assistantdatagroup", "MAP-GRP-2");
        DynamicObject inGroup = basedata("bos_assistantdata_detail", "MAP-AD-1");
        inGroup.set("group", group);
        DynamicObject outside = basedata("bos_assistantdata_detail", "MAP-AD-2");
        outside.set("group", other);
        // The groups are set after the first save, so both details are saved again to store the
        // group links.
        SaveServiceHelper.save(new DynamicObject[] {inGroup, outside});
        DynamicObject org1 = basedata("bos_org", "MAP-AD-1");
        basedata("bos_org", "MAP-AD-2");
        DSField ds = new DSField();
        ds.setEntityId("bos_org");
        DynamicObject type = asstactType("2", "bos_assistantdatagroup");
        // MAP-AD-2 matches an org by number but belongs to the other group, so its pair is
        // expected to be absent.
        type.set("assistanttype", group);

        DataSet result = new DsfieldAsstactTypeMappingHelper("number", ds, null, type, null, 1L).mappingFinish();
        assertEquals(Set.of(inGroup.getPkValue() + ">" + org1.getPkValue()), pairs(result));

        DsfieldAsstactTypeMappingHelper text = new DsfieldAsstactTypeMappingHelper("number", ds, null, asstactType("3", "bos_org"), null, 1L);
        // Construction succeeds, and value type "3" is refused only when mappingFinish runs.
        assertEquals("此核算维度类型不支持自动映射。", assertThrows(KDBizException.class, text::mappingFinish).getMessage());
        DsfieldAsstactTypeMappingHelper byName = new DsfieldAsstactTypeMappingHelper("name", ds, null, asstactType("1", "bos_org"), null, 1L);
        // Mapping by name is refused at mappingFinish with a message that names the bos_org form.
        assertEquals("表单：bos_org不存在编码字段，不支持自动映射。", assertThrows(KDBizException.class, byName::mappingFinish).getMessage());
    }
}
