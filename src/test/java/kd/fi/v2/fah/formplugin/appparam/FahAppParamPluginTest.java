package kd.fi.v2.fah.formplugin.appparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahAppParamPluginTest {

    /** The stored parameters, as the upgrade left them: a new client uses the new data model. */
    private static void storedClient(boolean newClient) {
        Host.open("fah_appparam");
        DynamicObject param = BusinessDataServiceHelper.loadSingle("fah_appparam", new QFilter[0]);
        param.set("newclient", newClient);
        param.set("usenewextdatamodel", newClient);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    @Test
    void newClientMayNotTurnTheNewDataModelOff() {
        storedClient(true);
        FormView view = Host.open("fah_appparam");
        assertEquals(Boolean.TRUE, view.getModel().getValue("usenewextdatamodel"));
        assertFalse(view.isEnabled("usenewextdatamodel"));
        view.getModel().setValue("usenewextdatamodel", Boolean.FALSE);
        assertEquals(Boolean.TRUE, view.getModel().getValue("usenewextdatamodel"));
        assertEquals("不允许修改系统参数“启用新外部数据模型”", view.getMessages().get(0));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void clientWithOldModelsMayChooseEitherWayAndSaveIt() {
        storedClient(false);
        try {
            FormView view = Host.open("fah_appparam");
            assertTrue(view.isEnabled("usenewextdatamodel"));
            view.getModel().setValue("usenewextdatamodel", Boolean.TRUE);
            assertTrue(view.getMessages().isEmpty());
            assertTrue(view.invokeOperation("save").isSuccess());
            DynamicObject stored = QueryServiceHelper.queryOne("fah_appparam", "usenewextdatamodel", null);
            assertTrue(stored.getBoolean("usenewextdatamodel"));
            assertEquals(1, QueryServiceHelper.query("fah_appparam", "id", null).size());
        } finally {
            storedClient(true);
        }
    }
}
