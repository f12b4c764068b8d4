/*
 * Tests the fah_ext_datamodel list by driving toolbar items on selected rows and reading the
 * results from messages, confirmations, shown forms and downloads. The first test covers showing
 * current versions, adding, publishing a draft, disabling, enabling, copying, version history and
 * table names. The second covers deletion, which shows a warning form, asks about template
 * references, or plainly confirms, depending on what refers to the model. The third exports a
 * model, imports the download back, and checks the task logs and the JSON sample.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

class FahExtDataModelTreeListTest {

    /**
     * Loads the application parameter, or creates it if none exists, and sets usenewextdatamodel
     * to true. Running before every test means each test sees the flag set, whatever state an
     * earlier test left behind.
     */
    @BeforeEach
    void useNewDataModels() {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("fah_appparam", new QFilter[0]);
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject("fah_appparam");
        }
        param.set("usenewextdatamodel", true);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    /**
     * Keys the rows by number. A later row with the same number would replace an earlier one, and
     * the tests use distinct numbers.
     */
    private static Map<String, DynamicObject> rowsByNumber(ListView list) {
        Map<String, DynamicObject> rows = new HashMap<>();
        list.getRows().forEach(row -> rows.put(row.getString("number"), row));
        return rows;
    }

    private static String lastMessage(ListView list) {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    /**
     * Toolbar item keys are the operation name prefixed with tbl, so callers pass only the
     * operation and the rows to act on.
     */
    private static void operate(ListView list, String operation, Object... pks) {
        list.selectRows(pks);
        list.itemClick("toolbarap", "tbl" + operation, operation);
    }

    @Test
    void listShowsCurrentVersionsAndItsActionsWork() {
        long sales = RelationTestModels.publish("tlsales", "amount", "Amount", DataValueTypeEnum.Decimal);
        // The draft copy gets its own id. Until it is published below, the list still shows the
        // published version with versionname 1.
        Long salesDraft = DataModelDaoImpl.copyModelDyn(DataModelDaoImpl.loadSingleDataModelById(sales), true);
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
        old.set("number", "tlold");
        // With appversion 0 this row behaves as an old model: its versionname is empty, and
        // combining it with sales in one operation is refused.
        old.set("appversion", "0");
        SaveServiceHelper.save(new DynamicObject[] {old});

        ListView list = Host.openList("fah_ext_datamodel");
        Map<String, DynamicObject> rows = rowsByNumber(list);
        assertEquals(sales, rows.get("tlsales").getPkValue());
        assertEquals("1", rows.get("tlsales").getString("versionname"));
        assertEquals("", rows.get("tlold").getString("versionname"));

        // a new model needs a group, and without a licence the user confirms first
        TreeView tree = list.getControl("treeview");
        // Adding from a root node is refused, while child node 1012378 is accepted. The add then
        // waits on a licence confirmation, and no form opens until the answer is Yes.
        tree.treeNodeClick(null, "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        list.itemClick("toolbarap", "tblnew", "new");
        assertEquals("请选择明细外部数据模型分组进行新增。", lastMessage(list));
        tree.treeNodeClick("8609760E-EF83-4775-A9FF-CCDEC7C0B689", "1012378");
        list.itemClick("toolbarap", "tblnew", "new");
        assertTrue(list.getConfirmMessage().startsWith("新版本外部数据接入需要购买会计事件库许可"));
        assertTrue(list.getShownForms().isEmpty());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("fah_ext_datamodel", list.getShownForms().get(0).getFormId());

        // new and old models can't be handled together
        operate(list, "publish", sales, old.getPkValue());
        assertEquals("新老模型不能同时操作。", lastMessage(list));

        // publishing the listed version publishes its draft, which the list then shows
        operate(list, "publish", sales);
        assertEquals("发布成功。", lastMessage(list));
        // After publishing, the tlsales row carries the draft's id and version 2.
        assertEquals(salesDraft, rowsByNumber(list).get("tlsales").getPkValue());
        assertEquals("2", rowsByNumber(list).get("tlsales").getString("versionname"));

        operate(list, "disenable", salesDraft);
        assertEquals("禁用成功。", lastMessage(list));
        // Disabling a second time hits the state check and reports that the data is already
        // disabled. Enabling goes through the enabledonothing item.
        operate(list, "disenable", salesDraft);
        assertEquals("数据已为禁用状态。", lastMessage(list));
        operate(list, "enabledonothing", salesDraft);
        assertEquals("启用成功。", lastMessage(list));

        // Copy asks first. Answering Yes opens the model form with the source id and isCopy set to
        // true.
        operate(list, "copydonothing", salesDraft);
        assertTrue(list.getConfirmMessage().contains("确认是否复制模型"));
        list.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter copy = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals(salesDraft, copy.getCustomParam("id"));
        assertEquals(true, copy.getCustomParam("isCopy"));

        operate(list, "versionrecord", salesDraft);
        assertEquals("fah_ext_model_hist", list.getShownForms().get(list.getShownForms().size() - 1).getFormId());
        // viewtablename opens the table list as the last child, and row 0 holds the main table
        // name built from the model number.
        operate(list, "viewtablename", salesDraft);
        assertEquals("t_fah_e_tlsales", list.getLastChild().getModel().getValue("tablename", 0));

        // The list actions above never delete the old model, so it is removed directly at the end
        // of the test.
        DeleteServiceHelper.delete("fah_ext_datamodel", new QFilter[] {new QFilter("id", "=", old.getPkValue())});
    }

    @Test
    void deleteChecksReferencesAndAsksFirst() {
        long used = RelationTestModels.publish("tlused", "code", "Code", DataValueTypeEnum.String);
        long other = RelationTestModels.publish("tlother", "code", "Code", DataValueTypeEnum.String);
        long loose = RelationTestModels.publish("tlloose", "code", "Code", DataValueTypeEnum.String);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel_rat");
        relation.set("datamodel", used);
        relation.set("predatamodel", other);
        SaveServiceHelper.save(new DynamicObject[] {relation});
        // The template belongs to the other model, and its fxml mentions code, which is the field
        // named in the reference warning below.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
        template.set("number", "VT-TL");
        template.set("name", "Template");
        template.set("eventclass", other);
        template.set("fxml", "<entry><amount>code</amount></entry>");
        SaveServiceHelper.save(new DynamicObject[] {template});

        ListView list = Host.openList("fah_ext_datamodel");
        // Selecting two rows is refused, because deletion accepts a single row.
        operate(list, "delmodel", used, loose);
        assertEquals("新模型只支持单选删除操作。", lastMessage(list));

        // used is the model of a saved relation, so instead of deleting, the list shows the
        // warning form.
        operate(list, "delmodel", used);
        assertEquals("fah_warring_message", list.getShownForms().get(0).getFormId());

        // other is referenced by the template, so the list asks first. Answering Yes opens the
        // reference list, with one row for VT-TL.
        operate(list, "delmodel", other);
        assertEquals("存在引用字段code的凭证模板，请先删除凭证模板中的引用。", list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("fah_vchtemplate_fldref", list.getLastChild().getFormShowParameter().getFormId());
        assertEquals("VT-TL", list.getLastChild().getModel().getValue("templatenumber", 0));

        // loose has no references and gets the plain confirmation for one record. Answering Yes
        // deletes it, so the DAO load returns null and the refreshed list no longer has the row.
        operate(list, "delmodel", loose);
        assertEquals("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("删除成功。", lastMessage(list));
        assertNull(DataModelDaoImpl.loadSingleDataModelById(loose));
        assertFalse(rowsByNumber(list).containsKey("tlloose"));
    }

    @Test
    void exportedModelsComeBackByImportWithTheirLogs() throws Exception {
        long model = RelationTestModels.publish("tlmove", "code", "Code", DataValueTypeEnum.String, "qty", "Qty", DataValueTypeEnum.Decimal);
        ListView list = Host.openList("fah_ext_datamodel");
        // The export produces no message and one download. That download's URL is fed straight
        // back through the toolbar upload as the import.
        operate(list, "export", model);
        // the export leaves its zip in the working folder: the test removes it
        try (java.nio.file.DirectoryStream<java.nio.file.Path> zips = java.nio.file.Files.newDirectoryStream(java.nio.file.Path.of("."), "外部数据模型_*.zip")) {
            for (java.nio.file.Path zip : zips) {
                java.nio.file.Files.delete(zip);
            }
        }
        assertTrue(list.getMessages().isEmpty());
        assertEquals(1, list.getDownloads().size());
        String url = list.getDownloads().get(0);

        ((Toolbar) list.getControl("toolbarap")).upload(url);
        assertEquals("外部数据模型迁入成功。", lastMessage(list));
        DynamicObject current = DataModelDaoImpl.queryDataModelByNumber("tlmove");
        // After the import, the current tlmove record is version 2 and still holds the qty field
        // under head|base.
        assertEquals(2, current.getInt("versionnum"));
        assertEquals("qty", DataModelDaoImpl.loadFromDBById(current.getLong("id")).getKey().get("head|base").get("qty").getNumber());

        list.itemClick("toolbarap", "viewmigratelog", null);
        // The log list is opened with both task types as a custom parameter, and each type has a
        // log record with taskstatus 1.
        ListShowParameter logs = (ListShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("fah_bgtask_log", logs.getBillFormId());
        List<String> types = List.of("ext_datamodel_export", "ext_datamodel_import");
        assertEquals(types, logs.getCustomParam("tasktype"));
        for (String type : types) {
            assertTrue(QueryServiceHelper.exists("fah_bgtask_log", new QFilter[] {new QFilter("tasktype", "=", type).and("taskstatus", "=", "1")}));
        }

        operate(list, "jsonexample", current.getLong("id"));
        // jsonexample adds a second download whose path starts with tempfile/.
        assertEquals(2, list.getDownloads().size());
        assertTrue(list.getDownloads().get(1).startsWith("tempfile/"));
    }
}
