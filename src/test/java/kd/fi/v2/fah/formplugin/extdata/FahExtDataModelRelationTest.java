/*
 * Builds relations between two models in the fah_ext_datamodel_rat form and checks its rules in
 * order. A model must be chosen before fields can be picked, and the two models must differ.
 * Linked fields must share a data type, and a field pair and a status are each unique per model
 * pair. Editing a saved relation asks for confirmation before it removes the matching event
 * blocks. The helpers pick fields through the child tree selector and assemble a filled relation
 * form, so each rule is tested on a complete form.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

class FahExtDataModelRelationTest {

    /**
     * Messages pile up on one view across steps, so each check reads only the newest.
     */
    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Clicking the show field opens a field selector as the view's last child. The field is chosen
     * under the head|base node and confirmed, after which the parent holds the bare number in the
     * data field and number,caption in the show field.
     */
    private static void pick(FormView view, String showKey, String fieldNumber) {
        view.click(showKey);
        FormView selector = view.getLastChild();
        ((TreeView) selector.getControl("tv_fields")).treeNodeClick("head|base", fieldNumber);
        selector.click("btnok");
    }

    /**
     * Both models and status C are set before any field is picked, because the selector refuses to
     * open without a model, as the first check in the test shows.
     */
    private static FormView relation(long model, long preModel, String field, String preField) {
        FormView view = Host.open("fah_ext_datamodel_rat");
        view.getModel().setValue("datamodel", model);
        view.getModel().setValue("predatamodel", preModel);
        view.getModel().setValue("prestatus", "C");
        pick(view, "datafieldshow", field);
        pick(view, "predatafieldshow", preField);
        return view;
    }

    @Test
    void relationIsCheckedSavedAndEdited() {
        // Each model has a text field and a decimal field. Pairing code with total therefore
        // breaks the type rule, while code with ref passes.
        long order = RelationTestModels.publish("relorder", "code", "Code", DataValueTypeEnum.String, "qty", "Qty", DataValueTypeEnum.Decimal);
        long contract = RelationTestModels.publish("relcontract", "ref", "Ref", DataValueTypeEnum.String, "total", "Total", DataValueTypeEnum.Decimal);

        FormView view = Host.open("fah_ext_datamodel_rat");
        view.click("datafieldshow");
        assertEquals("请先选择外部数据模型。", lastMessage(view));
        view.getModel().setValue("datamodel", order);
        // Choosing the same model as the previous model is refused as soon as the value is set,
        // and the field is cleared without waiting for save.
        view.getModel().setValue("predatamodel", order);
        assertEquals("外部数据模型与前置外部数据模型不允许设置为同一模型。", lastMessage(view));
        assertNull(view.getModel().getValue("predatamodel"));

        view = relation(order, contract, "code", "total");
        assertEquals("code", view.getModel().getValue("datafield"));
        assertEquals("total,Total", view.getModel().getValue("predatafieldshow"));
        // Save stops at the type check and the view stays open, so only the previous field is
        // picked again before the second save succeeds.
        view.invokeOperation("save");
        assertEquals("关联字段的类型需要校验一致。", lastMessage(view));
        pick(view, "predatafieldshow", "ref");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object relationId = view.getModel().getDataEntity().getPkValue();
        assertTrue(QueryServiceHelper.exists("fah_ext_datamodel_rat", new QFilter[] {new QFilter("id", "=", relationId)}));

        // The same models with the same fields are refused as a duplicate. The next form pairs
        // different fields but with status B, which clashes with the C already saved for these two
        // models.
        FormView again = relation(order, contract, "code", "ref");
        again.invokeOperation("save");
        assertEquals("同样的字段关系在两个模型之间只能配置一次。", lastMessage(again));
        FormView otherStatus = relation(order, contract, "qty", "total");
        otherStatus.getModel().setValue("prestatus", "B");
        otherStatus.invokeOperation("save");
        assertEquals("相同的模型和前置模型只能配置一种状态。", lastMessage(otherStatus));

        // editing asks first, then drops the blocks of the old relation and saves
        DynamicObject block = BusinessDataServiceHelper.newDynamicObject("fah_eventblock");
        block.set("eventclass", order);
        block.set("preeventclass", contract);
        block.set("prestatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {block});
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("fah_ext_datamodel_rat");
        edit.setPkId(relationId);
        edit.setStatus(OperationStatus.EDIT);
        // The editor loads the saved relation and shows both fields in the number,caption form.
        FormView editor = Host.open(edit);
        assertEquals("code,Code", editor.getModel().getValue("datafieldshow"));
        assertEquals("ref,Ref", editor.getModel().getValue("predatafieldshow"));
        pick(editor, "datafieldshow", "qty");
        pick(editor, "predatafieldshow", "total");
        // Changing the fields makes save stop at a confirmation, and until it is answered the
        // event block still exists. Answering Yes deletes the block and stores qty as the new data
        // field.
        assertFalse(editor.invokeOperation("save").isSuccess());
        assertEquals("修改关系后，会按照新的关系进行校验，是否确定修改？", editor.getConfirmMessage());
        assertTrue(QueryServiceHelper.exists("fah_eventblock", new QFilter[] {new QFilter("id", "=", block.getPkValue())}));
        editor.answerConfirm(MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("fah_eventblock", new QFilter[] {new QFilter("id", "=", block.getPkValue())}));
        assertEquals("qty", QueryServiceHelper.queryOne("fah_ext_datamodel_rat", "datafield",
                new QFilter[] {new QFilter("id", "=", relationId)}).getString("datafield"));

        // the model's detail opens its form instead of the default view
        assertTrue(((BasedataEdit) editor.getControl("datamodel")).viewDetail().isCancel());
        FormShowParameter shown = editor.getShownForms().get(editor.getShownForms().size() - 1);
        assertEquals("fah_ext_datamodel", shown.getFormId());
        assertEquals((Object) order, shown.getCustomParam("id"));
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
