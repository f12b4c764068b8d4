/*
 * Saves a value mapping structure through its form, with one input row in entryentity and one
 * output row in entryentity1. It then reads them back through FlexMappingCommonUtil by the saved
 * id. It checks the input's name, data type and referenced entity, the output's name, and an empty
 * result for an unknown id.
 */
package kd.fi.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

class FlexMappingCommonUtilTest {

    @Test
    void readsInputAndOutputFieldsOfASavedStructure() {
        FormView view = Host.open("fah_valmap_struc");
        // A random suffix keeps the number unique across repeated runs.
        view.getModel().setValue("number", "MS" + UUID.randomUUID().toString().substring(0, 8));
        view.getModel().setValue("name", "org to account");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("attnum", "org", 0);
        view.getModel().setValue("attname", "Org", 0);
        // Data type "5" is expected back as DataValueTypeEnum.BaseProp.
        view.getModel().setValue("attdatatype", "5", 0);
        view.getModel().setValue("refentity", "bos_org", 0);
        view.getModel().setValue("flexfieldnum", "fidattr1", 0);
        view.getModel().createNewEntryRow("entryentity1");
        view.getModel().setValue("attnum1", "acct", 0);
        view.getModel().setValue("attname1", "Account", 0);
        view.getModel().setValue("attdatatype1", "1", 0);
        view.getModel().setValue("flexfieldnum1", "ftxtattr1", 0);
        // The key exists only after this save, so id is read afterwards and used for both lookups.
        view.invokeOperation("savedonothing");
        Long id = (Long) view.getModel().getValue("id");

        Map<Long, FlexFieldCfg> input = FlexMappingCommonUtil.getInputFlexProp(id);
        assertEquals(1, input.size());
        FlexFieldCfg org = input.values().iterator().next();
        assertEquals("Org", org.getName());
        assertEquals(DataValueTypeEnum.BaseProp, org.getDataType());
        assertEquals("bos_org", org.getRefEntity());
        assertEquals("Account", FlexMappingCommonUtil.getOutputFlexProp(id).values().iterator().next().getName());
        // Id 0 matches no structure and is expected to give an empty map, not null.
        assertTrue(FlexMappingCommonUtil.getInputFlexProp(0L).isEmpty());
    }
}
