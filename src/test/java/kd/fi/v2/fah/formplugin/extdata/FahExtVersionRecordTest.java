/*
 * Opens the version history form fah_ext_model_hist on three saved versions of model verrec,
 * passed as a JSON array of ids under idArrey. It checks what each grid row shows and follows the
 * version hyperlink. The model helper saves one fah_ext_datamodel record with status, version
 * number, latest flag and reference count. Two ai_event records saved against version 2 lead the
 * test to expect a count of 2 there, not its refdatacnt of 99, while version 1 shows its stored 7.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahExtVersionRecordTest {

    /**
     * Returns the saved object so callers can set more fields and save again.
     */
    private static DynamicObject model(String status, int version, String latest, int refCount) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
        model.set("number", "verrec");
        model.set("name", "Version record");
        model.set("appversion", "1");
        model.set("status", status);
        model.set("versionnum", version);
        model.set("latestversion", latest);
        model.set("refdatacnt", refCount);
        SaveServiceHelper.save(new DynamicObject[] {model});
        return model;
    }

    @Test
    void showsEachVersionAndOpensOneReadOnly() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", "Alice");
        SaveServiceHelper.save(new DynamicObject[] {user});
        // Version 1 is enabled by a saved user but disabled by id 424242, which has no user
        // record. The grid is expected to show Alice, a null disabler and an empty expiration
        // time.
        DynamicObject v1 = model("C", 1, "0", 7);
        v1.set("enabledtime", new Date(0));
        v1.set("enabledby", user.getPkValue());
        v1.set("disabledby", 424242L);
        SaveServiceHelper.save(new DynamicObject[] {v1});
        DynamicObject v2 = model("C", 2, "1", 99);
        // The draft with status A is expected to show the unpublished label in place of a version
        // number.
        DynamicObject draft = model("A", 3, "0", 0);
        for (int i = 0; i < 2; i++) {
            DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
            event.set("eventclass", v2.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {event});
        }
        // The grid rows are expected in this id order: v1, v2, draft.
        Long[] ids = {(Long) v1.getPkValue(), (Long) v2.getPkValue(), (Long) draft.getPkValue()};
        FormView view = Host.open("fah_ext_model_hist", Map.of("idArrey", SerializationUtils.toJsonString(ids)));

        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", view.getModel().getValue("version", 0));
        assertEquals(7, view.getModel().getValue("extdatacount", 0));
        assertEquals("Alice", view.getModel().getValue("enabler", 0));
        assertNull(view.getModel().getValue("disabler", 0));
        assertEquals("", view.getModel().getValue("expirationtime", 0));
        assertEquals(2, view.getModel().getValue("extdatacount", 1));
        assertEquals("未发布", view.getModel().getValue("version", 2));

        EntryGrid grid = view.getControl("entryentity");
        // Row 1's version link is expected to open v2 as a floating form at the bottom right, with
        // its id and viewVersion true.
        grid.rowClick(1);
        grid.hyperLinkClick("version", 1);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("fah_ext_datamodel", shown.getFormId());
        assertEquals(v2.getPkValue(), shown.getCustomParam("id"));
        assertEquals(true, shown.getCustomParam("viewVersion"));
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        assertEquals(FloatingDirection.BottomRight, shown.getOpenStyle().getFloatingDirection());

        // With the draft deleted, its link is expected to give the missing-model message and open
        // nothing more, leaving one shown form.
        DeleteServiceHelper.delete("fah_ext_datamodel", new QFilter[] {new QFilter("id", "=", draft.getPkValue())});
        grid.rowClick(2);
        grid.hyperLinkClick("version", 2);
        assertEquals("模型不存在。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals(1, view.getShownForms().size());
    }
}
