/*
 * Drives the external data model editor fah_ext_datamodel through Host, using helpers that open a
 * model, add a tree group through its dialog and append field rows to mainentry. The main test
 * builds a model with header and entry groups, saves it, publishes it, edits it into a new draft
 * version, publishes again and previews the generated form. The other tests cover the guards on
 * adding and deleting groups, the filtering of batch-added fields, and the refusal of a field
 * saved without a code.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

class ExtDataModelPluginTest {

    /**
     * A null id opens a new model; otherwise the id custom parameter loads that saved model.
     */
    private static FormView openModel(Object id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fah_ext_datamodel");
        if (id != null) {
            parameter.setCustomParam("id", id);
        }
        return Host.open(parameter);
    }

    private static String lastMessage(FormView view) {
        // Messages accumulate on the view, so the last one is the outcome of the most recent
        // action.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static void addGroup(FormView view, String parent, String number, String name) {
        ((TreeView) view.getControl("treeviewap")).treeNodeClick(null, parent);
        view.click("btn_add");
        FormView dialog = view.getLastChild();
        dialog.getModel().setValue("groupname", name);
        dialog.getModel().setValue("groupnumber", number);
        dialog.click("btnok");
    }

    private static void addField(FormView view, String number, String name, String dataType) {
        // Rows land in whichever group is selected in the tree at that moment.
        int row = view.getModel().createNewEntryRow("mainentry");
        view.getModel().setValue("fieldnumber", number, row);
        view.getModel().setValue("fieldname", name, row);
        view.getModel().setValue("datatype", dataType, row);
    }

    @Test
    void modelIsBuiltSavedPublishedAndVersioned() {
        FormView view = openModel(null);
        TreeView tree = view.getControl("treeviewap");
        // A new model starts with the three root groups in this order, and mainentry starts with
        // three preset rows, the first of which is billno.
        assertEquals(List.of("system", "head", "entry"), tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(3, view.getModel().getEntryRowCount("mainentry"));
        assertEquals("billno", view.getModel().getValue("fieldnumber", 0));

        view.getModel().setValue("number", "EDMSALES");
        view.getModel().setValue("name", "Sales data");
        addGroup(view, "head", "base", "Base");
        // A group's node id joins the parent and group numbers with |, and the new group takes
        // focus.
        assertEquals("head|base", tree.getTreeState().getFocusNodeId());
        addField(view, "amount", "Amount", "2");
        // Choosing data type 2 fills fieldproperty with a precision of 2 and sets required.
        assertEquals("字段精度:2", view.getModel().getValue("fieldproperty", 0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("required", 0));
        // the field's advanced properties are edited in their dialog
        ((EntryGrid) view.getControl("mainentry")).rowClick(0);
        // The property dialog opens for the clicked row. The value entered there, 4, replaces the
        // precision shown in the grid and is saved as the scale prop.
        view.click("fieldproperty");
        FormView props = view.getLastChild();
        assertEquals("2", props.getModel().getValue("value", 0));
        props.getModel().setValue("value", "4", 0);
        props.click("btnok");
        assertEquals("字段精度:4", view.getModel().getValue("fieldproperty", 0));
        DynamicObject regions = BusinessDataServiceHelper.newDynamicObject("bos_assistantdatagroup");
        regions.set("number", "EDMREGION");
        SaveServiceHelper.save(new DynamicObject[]{regions});
        // Data type 6 takes an assistant data group in assistprop; the preview later carries this
        // group's id as asstTypeId.
        addField(view, "region", "Region", "6");
        view.getModel().setValue("assistprop", regions.getPkValue(), 1);
        addGroup(view, "entry", "lines", "Lines");
        // addGroup left entry|lines selected, so qty is added to that group.
        addField(view, "qty", "Quantity", "1");
        // a group found by search shows its own fields
        ((Search) view.getControl("searchap")).search("base");
        // Searching a group number focuses that group and loads only its rows, so row 0 is amount
        // again.
        assertEquals("amount", view.getModel().getValue("fieldnumber", 0));
        ((Search) view.getControl("searchap")).search("lines");
        // A second qty is added to lines. The message counts rows from one, so its rows 1 and 2
        // are grid rows 0 and 1.
        addField(view, "qty", "Quantity again", "1");
        // the host shows a business exception's message to the user
        KDBizException duplicate = assertThrows(KDBizException.class, () -> view.itemClick("bar_save", "bar_save", null));
        assertEquals("当前分组下第1、2行有qty编码重复字段，请处理。", duplicate.getMessage());
        // Deleting grid row 1 removes the second qty and clears the duplicate.
        view.getModel().deleteEntryRow("mainentry", 1);

        view.itemClick("bar_save", "bar_save", null);
        assertEquals("保存成功", lastMessage(view));
        Long id = view.getFormShowParameter().getCustomParam("id");
        DataModelCfg saved = DataModelDaoImpl.loadFromDBById(id).getKey();
        // The saved number is lower-cased, so EDMSALES becomes edmsales.
        assertEquals("edmsales", saved.getNumber());
        assertEquals("amount", saved.get("head|base").get("amount").getNumber());
        assertEquals("qty", saved.get("entry|lines").get("qty").getNumber());
        // The type 1 field gets a maxLength of 50 without it ever being set.
        assertEquals("50", saved.get("entry|lines").get("qty").getProps().get("maxLength").getPropValue());
        assertEquals("4", saved.get("head|base").get("amount").getProps().get("scale").getPropValue());

        // the draft may be published at once
        assertTrue(view.getConfirmMessage().contains("是否需要发布"));
        // Answering Yes publishes version 1, disables save and marks the model published.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("发布成功。", lastMessage(view));
        assertEquals(1, view.getModel().getValue("versionnum"));
        assertFalse(view.isEnabled("bar_save"));
        assertTrue(DataModelDaoImpl.isPublishedStatus(id));

        // editing a published model works on a new draft version, published in turn
        view.invokeOperation("edit");
        // The edit operation switches the form's id parameter to the new draft, which has
        // versionnum 2 and save enabled again.
        Long draft = view.getFormShowParameter().getCustomParam("id");
        assertFalse(draft.equals(id));
        assertTrue(view.isEnabled("bar_save"));
        assertEquals(2, view.getModel().getValue("versionnum"));
        tree.treeNodeClick("entry", "entry|lines");
        // once external data comes in, a group of the published version may not be changed
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
        // eventclass holds the first published version's id, not the draft's.
        event.set("eventclass", id);
        SaveServiceHelper.save(new DynamicObject[]{event});
        // Changing entry|lines is refused because the group exists in the published history, yet
        // the field added to it below is still saved.
        view.click("btn_edit");
        assertEquals("此模型已接入外部数据且历史版本存在此分组，不允许删除和修改。", lastMessage(view));
        addField(view, "price", "Price", "2");
        view.invokeOperation("publish");
        assertEquals("发布成功。", lastMessage(view));
        // After the second publish, the number resolves to the draft id with version 2, and the
        // first version's latestversion becomes 0.
        DynamicObject current = DataModelDaoImpl.queryDataModelByNumber("edmsales");
        assertEquals(draft, (Long) current.getLong("id"));
        assertEquals(2, current.getInt("versionnum"));
        assertEquals("0", DataModelDaoImpl.loadSingleDataModelById(id).getString("latestversion"));
        assertEquals("price", DataModelDaoImpl.loadFromDBById(draft).getKey().get("entry|lines").get("price").getNumber());

        // the published model can be previewed as a form of its own
        view.invokeOperation("preview");
        FormView preview = view.getLastChild();
        // The preview form number is fah_et_ followed by the model number.
        assertEquals("fah_et_edmsales", preview.getFormShowParameter().getFormId());
        assertTrue(preview.getModel().getDataEntityType().getProperty("amount") != null);
        assertEquals(String.valueOf(regions.getPkValue()), ((AssistantProp) preview.getModel().getDataEntityType().getProperty("region")).getAsstTypeId());
        // The lines group becomes an entry named by its own number, and it is empty in a fresh
        // preview.
        assertEquals(0, preview.getModel().getEntryRowCount("lines"));
        // once the preview is closed, closing the model removes its preview form
        preview.close();
        view.close();
        assertFalse(MetadataDao.checkNumber("fah_et_edmsales"));
    }

    @Test
    void groupsAreGuarded() {
        FormView view = openModel(null);
        TreeView tree = view.getControl("treeviewap");
        // Root nodes cannot be deleted.
        tree.treeNodeClick(null, "head");
        view.click("btn_delete");
        assertEquals("根节点不允许删除。", lastMessage(view));
        // The system group takes no child groups.
        tree.treeNodeClick(null, "system");
        view.click("btn_add");
        assertEquals("系统字段结构不允许新增下级节点。", lastMessage(view));
        addGroup(view, "head", "base", "Base");
        // Adding under head|base is refused, so head allows only one level of groups; the field
        // and the deletes that follow act on base.
        addGroup(view, "head|base", "deeper", "Deeper");
        assertEquals("数据头分组结构不允许新增二级节点。", lastMessage(view));
        addField(view, "amount", "Amount", "2");
        view.click("btn_delete");
        assertEquals("该节点存在字段定义，无法删除。", lastMessage(view));
        view.getModel().deleteEntryRow("mainentry", 0);
        view.click("btn_delete");
        // Once the group is empty it is removed, and focus returns to its parent head.
        assertNull(tree.getNode("head|base"));
        assertEquals("head", tree.getTreeState().getFocusNodeId());
    }

    @Test
    void batchAddedFieldsWithoutACodeOrOfTheOtherKindAreLeftOut() {
        FormView view = openModel(null);
        addGroup(view, "entry", "lines", "Lines");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        template.set("id", "ai_mapping");
        template.set("number", "ai_mapping");
        SaveServiceHelper.save(new DynamicObject[]{template});
        // The batch add runs with the saved ai_mapping entity chosen as its template.
        view.getModel().setValue("templateno", "ai_mapping");
        view.itemClick("itembar", "btn_batchadd", null);
        FormView picker = view.getLastChild();
        // The picker returns two fields as JSON. The one with an empty number is dropped, leaving
        // only qty.
        picker.returnDataToParent("[{\"number\":\"\",\"groupNumber\":\"billbody\",\"data_type\":\"text\"},"
                + "{\"number\":\"qty\",\"groupNumber\":\"billbody\",\"data_type\":\"decimal\"}]");
        picker.close();
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
        assertEquals("qty", view.getModel().getValue("fieldnumber", 0));
        // The kept field is marked required, as amount was in the first test.
        assertEquals(Boolean.TRUE, view.getModel().getValue("required", 0));
    }

    @Test
    void aFieldLeftWithoutACodeIsRefused() {
        FormView untouched = openModel(null);
        // A new model with no changes closes on the close button.
        untouched.itemClick("bar_close", "bar_close", null);
        assertTrue(untouched.isClosed());

        FormView view = openModel(null);
        view.getModel().setValue("number", "edmnocode");
        view.getModel().setValue("name", "No code");
        addGroup(view, "head", "base", "Base");
        int row = view.getModel().createNewEntryRow("mainentry");
        view.getModel().setValue("datatype", "2", row);
        // Clearing the data type keeps the precision text from the earlier choice.
        view.getModel().setValue("datatype", null, row);
        assertEquals("字段精度:2", view.getModel().getValue("fieldproperty", row));
        view.getModel().setValue("datatype", "1", row);
        // The row has a data type but no number or name, so saving shows bos_operationresult with
        // the group's name in errorMsg.
        view.itemClick("bar_save", "bar_save", null);
        FormShowParameter result = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("分组Base下有字段的编码或名称为空。", result.getCustomParam("errorMsg"));
    }
}
