/*
 * Tests the account repair form "ai_repairaccount" on map types whose masterid differs from their
 * own id. "buttonap" lists affected types in a large text field. "buttonapforce" restores the
 * masterid only for the typed id, and only after it has been listed. The hidden "buttonapall"
 * appears after a shortcut event and restores every listed type. In this test types with strategy
 * "5" or "7" are listed and the one with "1" is not.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AiRepairAccountTest {

    /**
     * Saves a map type whose masterid is a chosen number rather than its own id.
     */
    private static DynamicObject type(String number, String strategy, long masterId) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ai_accountmaptype");
        t.set("number", number);
        t.set("ctrlstrategy", strategy);
        t.set("masterid", masterId);
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t;
    }

    private static long masterOf(DynamicObject t) {
        return BusinessDataServiceHelper.loadSingle(t.getPkValue(), "ai_accountmaptype").getLong("masterid");
    }

    @Test
    void listsWrongMastersThenRestoresForcedAndAll() {
        DynamicObject a = type("RA-A", "5", 11L);
        DynamicObject b = type("RA-B", "7", 12L);
        DynamicObject other = type("RA-C", "1", 13L);
        FormView view = Host.open("ai_repairaccount");
        assertFalse(view.isVisible("buttonapall"));
        // On opening, the first client action sent is the shortcut registration.
        assertEquals("setShortCuts", view.getClientActions().get(0)[0]);

        // a typed id is ignored until the recalculation has listed it
        view.getModel().setValue("textfield", a.getPkValue().toString());
        view.click("buttonapforce");
        assertEquals(11L, masterOf(a));

        view.click("buttonap");
        String listed = (String) view.getModel().getValue("largetextfield");
        assertTrue(listed.contains("RA-A") && listed.contains("RA-B"));
        assertFalse(listed.contains("RA-C"));

        view.click("buttonapforce");
        // The force button restores only the typed type; the other listed type keeps 12.
        assertEquals((long) a.getPkValue(), masterOf(a));
        assertEquals(12L, masterOf(b));

        // The shortcut payload [16,77] is what reveals the hidden button.
        view.customEvent("buttonapall", "shortCuts", "[16,77]");
        assertTrue(view.isVisible("buttonapall"));
        view.click("buttonapall");
        assertEquals((long) b.getPkValue(), masterOf(b));
        // The all button restores the remaining listed type, while the strategy "1" type keeps its
        // masterid of 13.
        assertEquals(13L, masterOf(other));
    }
}
