/*
 * Checks how the app parameter form handles "use new external data model". With no stored
 * parameters and no appversion "0" models it shows true, locked, and refuses a change with one
 * message. With old models it starts false and enabled, and saving true must persist one parameter
 * row that ParamUtils and a reopened form both read as true.
 */
package kd.fi.v2.fah.formplugin.appparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.utils.ParamUtils;

class FahAppParamPluginTest {

    /** A database on which the parameters were never stored, holding the given number of old-style data models. */
    private static void firstUse(int oldModels) {
        // An empty filter array deletes every stored parameter row.
        DeleteServiceHelper.delete("fah_appparam", new QFilter[0]);
        // Only appversion "0" models are deleted, so other data models stay.
        DeleteServiceHelper.delete("fah_ext_datamodel", new QFilter("appversion", "=", "0").toArray());
        for (int i = 0; i < oldModels; i++) {
            DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
            model.set("number", "OLD-PARAM-" + i);
            model.set("appversion", "0");
            SaveServiceHelper.save(new DynamicObject[] {model});
        }
    }

    @AfterEach
    void newClientAgain() {
        firstUse(0);
        // Runs after every test: it clears parameters and old models, then calls checkUpgradeInit.
        ParamUtils.checkUpgradeInit();
    }

    @Test
    void newClientMayNotTurnTheNewDataModelOff() {
        firstUse(0);
        FormView view = Host.open("fah_appparam");
        assertEquals(Boolean.TRUE, view.getModel().getValue("usenewextdatamodel"));
        assertFalse(view.isEnabled("usenewextdatamodel"));
        // The attempt to set false is expected to revert to true and add exactly one message.
        view.getModel().setValue("usenewextdatamodel", Boolean.FALSE);
        assertEquals(Boolean.TRUE, view.getModel().getValue("usenewextdatamodel"));
        assertEquals("不允许修改系统参数“启用新外部数据模型”", view.getMessages().get(0));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void clientWithOldModelsMayChooseEitherWayAndSaveIt() {
        firstUse(2);
        FormView view = Host.open("fah_appparam");
        assertEquals(Boolean.FALSE, view.getModel().getValue("usenewextdatamodel"));
        assertTrue(view.isEnabled("usenewextdatamodel"));
        view.getModel().setValue("usenewextdatamodel", Boolean.TRUE);
        // When the change is allowed, no message may appear.
        assertTrue(view.getMessages().isEmpty());
        assertTrue(view.invokeOperation("save").isSuccess());
        // Exactly one parameter row is expected after saving.
        assertEquals(1, QueryServiceHelper.query("fah_appparam", "id", null).size());
        assertTrue(ParamUtils.useNewExtDataModel());
        // A reopened form must read the saved true.
        assertEquals(Boolean.TRUE, Host.open("fah_appparam").getModel().getValue("usenewextdatamodel"));
    }
}
