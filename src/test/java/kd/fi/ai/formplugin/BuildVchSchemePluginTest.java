/*
 * Drives the ai_buildvchscheme form through a whole scheme lifecycle against stored data. It seeds
 * an org, an account book tied to that org and a book type, and a period, fills the book and
 * source-bill entries, and saves with copyscheme. It then checks the stored scheme and its new
 * tree node, clicks node -1 to clear the form and the saved node to reload it, and renames the
 * scheme and saves again through the savescheme confirmation. Last it deletes the scheme. The
 * helpers store records by number, look a scheme up by schemename, and find a node among the
 * root's children by its text.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BuildVchSchemePluginTest {

    /**
     * Saves a new record holding only a number and returns it, so later assertions can read its
     * getPkValue.
     */
    private static DynamicObject stored(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Loads only the id of the scheme with this name; the deletion checks assert null when no
     * scheme matches.
     */
    private static DynamicObject scheme(String name) {
        return BusinessDataServiceHelper.loadSingle("ai_vchbuildscheme", "id",
                new QFilter("schemename", "=", name).toArray());
    }

    /**
     * Searches only the direct children of the first root node and matches the text exactly,
     * giving null instead of throwing when there is no match.
     */
    private static TreeNode node(TreeView tree, String text) {
        return tree.getNodes().get(0).getChildren().stream().filter(n -> text.equals(n.getText())).findFirst().orElse(null);
    }

    @Test
    void schemesAreSavedShownInTheTreeReloadedAndDeleted() {
        DynamicObject org = stored("bos_org", "BVS-ORG");
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        book.set("number", "BVS-BOOK");
        book.set("org", org);
        book.set("bookstype", stored("bd_accountbookstype", "BVS-BT"));
        SaveServiceHelper.save(new DynamicObject[] {book});
        DynamicObject period = stored("bd_period", "BVS-P1");

        FormView view = Host.open("ai_buildvchscheme");
        TreeView tree = view.getControl("tv_scheme");
        // Before anything is saved, the first child under the root already has id -1; the test
        // later clicks that id both to empty the form and to try to delete it.
        assertEquals("-1", tree.getNodes().get(0).getChildren().get(0).getId());
        FormDataModel model = view.getModel();
        model.setValue("schemename", "BVS-S1");
        model.createNewEntryRow("acctbookentity");
        model.setValue("fselectedbook", true, 0);
        model.setValue("facctbook", book, 0);
        model.setValue("fperiod", period, 0);
        // Row 0 is made current so that the source-bill rows created next go into that book's
        // subentity.
        model.setEntryCurrentRowIndex("acctbookentity", 0);
        // Two bill rows are added but only row 1 is ticked, and the saved book keeps exactly one
        // bill, so unticked rows are not stored.
        model.createNewEntryRow("srcbillsubentity");
        model.createNewEntryRow("srcbillsubentity");
        model.setValue("fselectedbill", true, 1);
        model.setValue("fsourcebill", "ar_busbill", 1);
        model.setValue("funiontype", "2", 1);
        // a second book left unticked, with no bills, does not hold up the save
        model.createNewEntryRow("acctbookentity");
        // The first save goes through copyscheme; savescheme is used later, once a scheme has been
        // loaded.
        view.invokeOperation("copyscheme");

        assertTrue(view.getMessages().contains("保存成功。"));
        DynamicObject saved = scheme("BVS-S1");
        DynamicObject savedBook = saved.getDynamicObjectCollection("acctbookentity").get(0);
        assertEquals(book.getPkValue(), savedBook.getDynamicObject("facctbook").getPkValue());
        assertEquals(1, savedBook.getDynamicObjectCollection("srcbillsubentity").size());
        TreeNode schemeNode = node(tree, "BVS-S1");
        // The node id is the scheme's primary key as a string, which is why it can be passed
        // straight back to treeNodeClick.
        assertEquals(saved.getPkValue().toString(), schemeNode.getId());

        // Clicking id -1 resets schemename to an empty string and leaves no book rows.
        tree.treeNodeClick("0", "-1");
        assertEquals("", model.getValue("schemename"));
        assertEquals(0, model.getEntryRowCount("acctbookentity"));

        tree.treeNodeClick("0", schemeNode.getId());
        assertEquals("BVS-S1", model.getValue("schemename"));
        // The org is never set on the form; on reload it comes back through the stored book, whose
        // org was set when the book was saved.
        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("acctorg", 0)).getPkValue());
        assertEquals(period.getPkValue(), ((DynamicObject) model.getValue("fperiod", 0)).getPkValue());
        // The bill comes back in row 0 as an object keyed by its entity number, although it sat in
        // row 1 when saved.
        assertEquals("ar_busbill", ((DynamicObject) model.getValue("fsourcebill", 0)).getPkValue());

        model.setValue("schemename", "BVS-S2");
        view.invokeOperation("savescheme");
        view.answerConfirm(MessageBoxResult.Yes);
        // a reloaded scheme saves again only with its books and bills chosen anew
        assertTrue(view.getMessages().contains("需要选择账簿和来源单据才允许保存方案。"));
        // Ticking book row 0 and bill row 0 again satisfies the check, and the next save stops at
        // the confirmation prompt asserted below.
        model.setValue("fselectedbook", true, 0);
        model.setValue("fselectedbill", true, 0);
        view.invokeOperation("savescheme");
        assertEquals("请确认所选单据已生成凭证，保存后将清空单据范围。", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        // The rename updates the same record: the key found under the new name equals the key
        // first saved.
        assertEquals(saved.getPkValue(), scheme("BVS-S2").getPkValue());

        // Deleting the loaded scheme removes the record and its tree node.
        view.invokeOperation("deletescheme");
        assertNull(scheme("BVS-S2"));
        assertNull(tree.getNode(schemeNode.getId()));
        assertTrue(view.getMessages().contains("删除成功。"));

        // With node -1 current, the delete is refused and a message is shown instead.
        tree.treeNodeClick("0", "-1");
        view.invokeOperation("deletescheme");
        assertTrue(view.getMessages().contains("缺省方案不允许删除。"));
    }
}
