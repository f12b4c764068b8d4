/*
 * Exercises the voucher template configuration panel ai_vchtemplateconfigs end to end. save
 * creates fixture records from alternating key and value arguments, and fxml supplies a serialized
 * VCHTemplate whose voucher and business dates both come from an expression. The first test
 * filters by an accounting org, reaches a bill through the cloud, app and bill tree, then opens,
 * disables, creates and deletes templates. The second checks the prompts shown when nothing is
 * selected. The third checks that an event class in a nested event group sits under its group and
 * keeps one ai_dapconfig row.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;

class VchTemplateConfigsListPluginTest {

    /**
     * values must alternate field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a non-string name throws
     * ClassCastException.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Both dates read billno by expression, and the json entry of serializeToString is the text
     * stored in each template's fxml.
     */
    private static String fxml() {
        VCHTemplate template = new VCHTemplate();
        VchExpireDate date = new VchExpireDate();
        date.setSourcetype("exp");
        date.setExp("billno");
        template.setVchDateSet2(date);
        VchExpireDate bizDate = new VchExpireDate();
        bizDate.setSourcetype("exp");
        bizDate.setExp("billno");
        template.setBizDateSet2(bizDate);
        return template.serializeToString().get("json");
    }

    @Test
    void thePanelShowsTheTemplatesOfABillAndActsOnThem() {
        // Only this org is an accounting org; shop lacks fisaccounting and serves to show that the
        // org filter leaves it out.
        DynamicObject org = save("bos_org", "number", "VTC-ORG", "name", new LocaleString("Cfg Org"), "fisaccounting", true);
        DynamicObject shop = save("bos_org", "number", "VTC-SHOP", "name", new LocaleString("Shop"));
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "VTC-C", "name", new LocaleString("Finance"));
        // The app belongs to the cloud, which gives the cloud, app and bill path clicked through
        // below.
        DynamicObject app = save("bos_devportal_bizapp", "number", "vtcapp", "name", new LocaleString("Receivables"),
                "deploystatus", "2", "bizcloud", cloud);
        // The bill's id equals its number; the tree search later focuses that id.
        DynamicObject bill = save("bos_entityobject", "id", "ai_h6_cfgbill", "number", "ai_h6_cfgbill",
                "name", new LocaleString("Cfg bill"), "modeltype", "BillFormModel", "voucher", true, "bizappid", app);
        // Two enabled templates share the same bill and org, and the grid is expected to list
        // VTC-1 before VTC-2.
        DynamicObject first = save("ai_vchtemplate", "number", "VTC-1", "name", new LocaleString("T one"), "fsourcebill", bill,
                "createorg", org, "org", org, "enable", "1", "fxml", fxml());
        DynamicObject second = save("ai_vchtemplate", "number", "VTC-2", "name", new LocaleString("T two"), "fsourcebill", bill,
                "createorg", org, "org", org, "enable", "1", "fxml", fxml());

        FormView view = Host.open("ai_vchtemplateconfigs");
        // only accounting orgs are offered in the org filter
        QFilter orgF7 = ((FilterContainer) view.getControl("filtercontainerap")).beforeF7Select("org.id").get(0);
        // The F7 filter is combined with a filter on just the two new orgs, so the result shows
        // which of them it lets through.
        assertEquals(List.of(org.getPkValue()), QueryServiceHelper.queryPrimaryKeys("bos_org",
                new QFilter[] {orgF7, new QFilter("id", "in", List.of(org.getPkValue(), shop.getPkValue()))}, null, 10));
        // the user filters the panel by the org the templates were made in
        ((FilterContainer) view.getControl("filtercontainerap")).search(Collections.singletonMap("org.id", org.getPkValue()));
        TreeView tree = view.getControl("billtree");
        // The app node is looked up under the first root by the app's primary key as a string, and
        // the bill is its first child.
        TreeNode appNode = tree.getNodes().get(0).getTreeNode(String.valueOf(app.getPkValue()));
        assertEquals("Cfg bill", appNode.getChildren().get(0).getText());
        tree.treeNodeClick(String.valueOf(cloud.getPkValue()), String.valueOf(app.getPkValue()));
        // The app click lists templates for the app's bills, including both saved here, so the
        // count is only bounded from below.
        assertTrue(view.getModel().getEntryRowCount("entryentity") >= 2);
        // searching the tree finds the bill and lists its templates
        ((Search) view.getControl("searchfield")).search("Cfg bill");
        // Searching by the bill's name moves focus to the bill node, whose id is the entity
        // number, and narrows the grid to exactly its two templates.
        assertEquals("ai_h6_cfgbill", tree.getTreeState().getFocusNodeId());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("VTC-1", view.getModel().getValue("fbillno", 0));
        // appname shows the owning app's name on each template row.
        assertEquals("Receivables", view.getModel().getValue("appname", 1));

        EntryGrid grid = view.getControl("entryentity");
        // The bill number hyperlink opens the template edit form in VIEW status on the clicked
        // row's template.
        grid.hyperLinkClick("fbillno", 0);
        FormView opened = view.getLastChild();
        assertEquals("ai_vchtemplateedit", opened.getFormShowParameter().getFormId());
        assertEquals("VIEW", opened.getFormShowParameter().getCustomParam("status"));
        assertEquals("VTC-1", opened.getModel().getValue("number"));

        // disabled templates leave the list of enabled ones
        grid.selectRows(1);
        // Disabling row 1 writes enable 0 to the stored template and drops that template from the
        // grid.
        view.itemClick("toolbarap", "disable", "disable");
        assertEquals("0", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "ai_vchtemplate").getString("enable"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // a new template needs the bill to take part in voucher generation
        view.click("newvchtemplatebtn");
        // The first click only prompts, because no isdap setting exists for the bill yet.
        assertTrue(view.getMessages().contains("请勾选参与生成凭证。"));
        // Setting isdap saves an ai_dapconfig row for the bill with isdap true and registers the
        // bill through DapWriteAndBlackOpSetUtil, as the next two checks confirm.
        view.getModel().setValue("isdap", true);
        assertTrue(QueryServiceHelper.exists("ai_dapconfig", new QFilter[] {new QFilter("billentity", "=", "ai_h6_cfgbill"),
                new QFilter("isdap", "=", true)}));
        assertTrue(DapWriteAndBlackOpSetUtil.isRegistered("ai_h6_cfgbill"));
        view.click("newvchtemplatebtn");
        // The second click shows the edit form, the last shown form, in NEW status and carrying
        // the bill number.
        FormShowParameter created = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("NEW", created.getCustomParam("status"));
        assertEquals("ai_h6_cfgbill", created.getCustomParam("number"));

        grid.selectRows(0);
        // Deletion waits for confirmation. Answering Yes removes VTC-1 from storage, and with
        // VTC-2 already disabled the grid is left empty.
        view.click("delvchtemplatebtn");
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(BusinessDataServiceHelper.loadSingle(first.getPkValue(), "ai_vchtemplate"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void actionsOnNoSelectedTemplateAskForOne() {
        // One accounting org exists, and no template row is selected when the five actions run.
        save("bos_org", "number", "VTC-ORG0", "fisaccounting", true);
        FormView view = Host.open("ai_vchtemplateconfigs");
        view.click("changevchtemplatebtn");
        view.click("copyvchtemplatebtn");
        view.click("delvchtemplatebtn");
        view.itemClick("toolbarap", "enable", "enable");
        view.itemClick("toolbarap", "disable", "disable");
        // Change and copy share one prompt, delete has its own, and enable and disable share a
        // third; other messages are filtered out by their common leading text.
        assertEquals(List.of("请选择一条数据。", "请选择一条数据。", "请选择要删除的凭证模板。", "请选择数据。", "请选择数据。"),
                view.getMessages().stream().filter(m -> m.startsWith("请选择")).collect(Collectors.toList()));
    }

    @Test
    void anEventClassInANestedGroupIsListedAndKeepsOneSetting() {
        // child sits under parent, so the event class is two group levels deep.
        DynamicObject parent = save("ai_eventgroup", "number", "VTC-G1", "name", new LocaleString("Outer group"));
        DynamicObject child = save("ai_eventgroup", "number", "VTC-G2", "name", new LocaleString("Inner group"), "parent", parent);
        DynamicObject event = save("ai_eventclass", "number", "VTC-E", "name", new LocaleString("Nested event"),
                "status", "C", "appversion", "0", "group", child);
        // Tree node ids are the plugin's flag constant followed by the primary key, with separate
        // flags for groups and event classes.
        String groupNode = VchTemplateConfigsListPlugin.FLAG_AI_EVENTGROUP + child.getPkValue();
        String eventNode = VchTemplateConfigsListPlugin.FLAG_AI_EVENTCLASS + event.getPkValue();

        FormView view = Host.open("ai_vchtemplateconfigs");
        TreeView tree = view.getControl("billtree");
        // Every root is searched; findFirst().get() fails the test if no root holds the event
        // node.
        TreeNode node = tree.getNodes().stream().map(root -> root.getTreeNode(eventNode)).filter(n -> n != null)
                .findFirst().get();
        assertEquals("Nested event", node.getText());
        // The event's parent node is the inner group, not the outer one.
        assertEquals(groupNode, node.getParentid());
        // ticking the setting on and off again keeps one row for the event
        tree.treeNodeClick(groupNode, eventNode);
        view.getModel().setValue("isselecttemp", true);
        view.getModel().setValue("isselecttemp", false);
        // The rows are queried by eventclass id over all records, so a duplicate left by the
        // second setValue would show up here.
        assertEquals(1, QueryServiceHelper.query("ai_dapconfig", "id",
                new QFilter[] {new QFilter("eventclass", "=", event.getPkValue())}).size());
    }
}
