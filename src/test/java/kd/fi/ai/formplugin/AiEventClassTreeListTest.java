/*
 * Checks the event-model tree list. Without the licence the list closes at once with one message,
 * yet the plugin's rules are expected to keep working when it is initialized by hand. The list is
 * also expected to hide superseded versions of new-style models while still showing old-style
 * ones. eventClass saves one model with the given number, appversion, latest-version flag, status
 * and version number.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.StatusEnum;

class AiEventClassTreeListTest {

    /**
     * Node id of the tree root; adding a group is refused unless this node has focus.
     */
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static void eventClass(String number, String appVersion, boolean latest, String status, int version) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
        obj.set("number", number);
        obj.set("appversion", appVersion);
        obj.set("latestversion", latest ? "1" : "0");
        obj.set("status", status);
        obj.set("versionnum", version);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void openingIsRefusedWithoutLicenceAndTheRulesHoldBehindIt() {
        ListView view = Host.openList("ai_eventclass");
        assertTrue(view.isClosed());
        assertEquals(List.of("没有财务+供应链+制造分组智能核算许可，请联系管理员。"), view.getMessages());

        AiEventClassTreeList plugin = (AiEventClassTreeList) view.getPlugins().get(0);
        // initialize is called by hand so that the rules below can be exercised on the closed
        // view.
        plugin.initialize();
        TreeView tree = view.getControl("treeview");
        tree.getTreeState().setFocusNodeId("group-1");
        view.click("btnnew");
        assertEquals("只能从根节点增加会计事件模型分组。", view.getMessages().get(1));
        // Delete is expected to succeed with a non-root group focused.
        assertTrue(view.invokeOperation("delete").isSuccess());

        tree.getTreeState().setFocusNodeId(ROOT_ID);
        view.click("btnnew");
        // Focusing the root lets btnnew pass without a new message, but the new operation still
        // fails because no model group is set, and no form is shown.
        assertEquals(2, view.getMessages().size());
        assertFalse(view.invokeOperation("new").isSuccess());
        assertEquals("事件模型分组不能为空。", view.getMessages().get(2));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void listShowsTheCurrentVersionOfNewModelsAndAllOldOnes() {
        String published = StatusEnum.PUBLISHED.getCode();
        String unpublished = StatusEnum.UNPUBLISHED.getCode();
        // Among the appversion 1 models, only ECT-NEW-LATEST, flagged latest, and ECT-NEW-FIRST,
        // an unpublished version 1, are expected to show; the older published version 2 and the
        // unpublished version 2 draft are hidden, while the appversion 0 model ECT-OLD shows
        // despite being neither latest nor published.
        eventClass("ECT-NEW-LATEST", "1", true, published, 3);
        eventClass("ECT-NEW-OLDPUB", "1", false, published, 2);
        eventClass("ECT-NEW-FIRST", "1", false, unpublished, 1);
        eventClass("ECT-NEW-DRAFT2", "1", false, unpublished, 2);
        eventClass("ECT-OLD", "0", false, unpublished, 5);

        ListView view = Host.openList("ai_eventclass");
        view.loadRows();
        // Only numbers starting with ECT- are compared, so records saved by other tests do not
        // affect the check.
        Set<String> shown = view.getRows().stream().map(r -> r.getString("number"))
                .filter(n -> n.startsWith("ECT-")).collect(Collectors.toSet());
        assertEquals(Set.of("ECT-NEW-LATEST", "ECT-NEW-FIRST", "ECT-OLD"), shown);
    }
}
