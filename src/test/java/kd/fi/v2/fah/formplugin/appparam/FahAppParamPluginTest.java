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
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahAppParamPluginTest {

    /** The stored parameters, as the upgrade left them: whether this is a new client. */
    private static void storedClient(boolean newClient) {
        Host.open("fah_appparam");
        DynamicObject param = BusinessDataServiceHelper.loadSingle("fah_appparam", new QFilter[0]);
        param.set("newclient", newClient);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    @Test
    void newClientMayNotTurnTheNewDataModelOff() {
        storedClient(true);
        FormView view = Host.open("fah_appparam");
        assertFalse(view.isEnabled("usenewextdatamodel"));
        // a new form starts with the switch off; the first edit is checked and the switch is forced on
        view.getModel().setValue("usenewextdatamodel", Boolean.TRUE);
        assertEquals(Boolean.TRUE, view.getModel().getValue("usenewextdatamodel"));
        assertEquals("不允许修改系统参数“启用新外部数据模型”", view.getMessages().get(0));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void clientWithOldModelsMayChooseEitherWay() {
        storedClient(false);
        try {
            FormView view = Host.open("fah_appparam");
            assertTrue(view.isEnabled("usenewextdatamodel"));
            view.getModel().setValue("usenewextdatamodel", Boolean.TRUE);
            view.getModel().setValue("usenewextdatamodel", Boolean.FALSE);
            assertEquals(Boolean.FALSE, view.getModel().getValue("usenewextdatamodel"));
            assertTrue(view.getMessages().isEmpty());
        } finally {
            storedClient(true);
        }
    }
}
