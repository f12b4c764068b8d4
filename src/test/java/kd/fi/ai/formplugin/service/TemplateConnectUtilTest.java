/*
 * Runs the template connection action on the account table list with three selections: none, a
 * mixed pair that includes key 77, and the single large-key row. Nothing is expected to open for
 * the first two, and the second leaves messages behind. The last opens ai_templateconnect with the
 * selected ids as strings and the entity number as custom parameters.
 */
package kd.fi.ai.formplugin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TemplateConnectUtilTest {

    /**
     * Saves an account table with a fixed id, using its number as its name too.
     */
    private static DynamicObject map(long id, String number) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        map.set("id", id);
        map.set("number", number);
        map.set("name", new LocaleString(number));
        SaveServiceHelper.save(new DynamicObject[] {map});
        return map;
    }

    @Test
    void opensTheConnectionsOfTheSelectedMapsButNotOfPresetOnes() {
        map(2234567890123L, "TCU-1");
        map(77L, "TCU-PRESET");
        ListView list = Host.openList("bd_accounttable");
        TemplateConnectUtil util = new TemplateConnectUtil();

        util.showTemplateConnectEditView(list, list.getModel());
        assertEquals(0, list.getShownForms().size());

        list.selectRows(2234567890123L, 77L);
        util.showTemplateConnectEditView(list, list.getModel());
        assertEquals(0, list.getShownForms().size());
        // Messages are read from the same list after both earlier calls, so this count of two
        // covers the empty and the mixed selection together.
        assertEquals(2, list.getMessages().size());

        list.selectRows(2234567890123L);
        util.showTemplateConnectEditView(list, list.getModel());
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("ai_templateconnect", shown.getFormId());
        // The long key comes back as its decimal string inside a list, so the opened form receives
        // ids as text.
        assertEquals(Arrays.asList("2234567890123"), shown.getCustomParam("ids"));
        assertEquals("bd_accounttable", shown.getCustomParam("entitynumber"));
    }
}
