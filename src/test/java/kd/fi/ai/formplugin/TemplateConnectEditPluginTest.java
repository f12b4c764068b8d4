/*
 * Runs the template-connection form end to end. It saves an account-mapping record with a fixed id
 * and two voucher templates, and only the first template refers to that id from its second entry's
 * account setting. It then opens the form with the mapping's id and checks that only the referring
 * template is listed. Next it clicks the two hyperlink columns of row 0 and checks the forms
 * shown, in click order: a read-only template editor for the listed template, then the mapping
 * record in view status. saveTemplate persists a template record whose fxml holds the serialized
 * template.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;

class TemplateConnectEditPluginTest {

    /**
     * Saves an enabled template for the current org and source bill. The name is the number plus "
     * name", which is how the listed name "TC-VT-1 name" is derived from "TC-VT-1" below.
     */
    static DynamicObject saveTemplate(String number, String fxml) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
        tpl.set("number", number);
        tpl.set("name", new LocaleString(number + " name"));
        tpl.set("fxml", fxml);
        tpl.set("enable", "1");
        tpl.set("createorg", RequestContext.get().getOrgId()); // the current org's template
        tpl.set("fsourcebill", "ai_h6_srcbill");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        return tpl;
    }

    @Test
    void listsTemplatesThatUseTheMapAndOpensThem() {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("ai_accountmaptype");
        // A fixed id lets the same value be set on the template entry's mapping id and passed, as
        // a string, in the ids parameter.
        map.set("id", 1234567890123L);
        map.set("number", "TC-MAP");
        map.set("name", new LocaleString("Sales map"));
        SaveServiceHelper.save(new DynamicObject[] {map});

        VCHTemplate template = new VCHTemplate();
        VchTplBizGroup group = new VchTplBizGroup();
        VchTplEntry first = new VchTplEntry();
        first.setSeq(1);
        VchTplEntry second = new VchTplEntry();
        second.setSeq(2);
        // Only the second entry, seq 2, points at the mapping. The connectdetails assertion below
        // expects that seq to appear.
        second.getAcctsSet().setSourcetype("mapping");
        second.getAcctsSet().setMappingid(1234567890123L);
        group.getVchEntrys().addAll(Arrays.asList(first, second));
        template.getBizGroups().add(group);
        template.setSourceBill("ai_h6_srcbill");
        template.setVchDateSet("newdate");
        template.setBizDateSet("newdate");
        // The "json" part of serializeToString is stored as fxml. The second template is an empty
        // VCHTemplate with no mapping reference, so it must not be listed.
        DynamicObject used = saveTemplate("TC-VT-1", template.serializeToString().get("json"));
        saveTemplate("TC-VT-2", SerializationUtils.toJsonString(new VCHTemplate()));

        Map<String, Object> params = new HashMap<>();
        // The id is passed as a string, although the record's id is a long.
        params.put("ids", Arrays.asList("1234567890123"));
        params.put("entitynumber", "ai_accountmaptype");
        FormView view = Host.open("ai_templateconnect", params);

        // Exactly one row proves that the template without a reference was filtered out.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("TC-MAP", view.getModel().getValue("number", 0));
        assertEquals("TC-VT-1", view.getModel().getValue("vchnumber", 0));
        assertEquals("TC-VT-1 name", view.getModel().getValue("vchname", 0));
        // The check is only that the text contains "2", the seq of the entry that uses the
        // mapping.
        assertTrue(((String) view.getModel().getValue("connectdetails", 0)).contains("2"));

        EntryGrid grid = view.getControl("entryentity");
        grid.hyperLinkClick("vchnumber", 0);
        grid.hyperLinkClick("number", 0);
        // Shown forms are kept in click order: index 0 comes from the vchnumber click and index 1
        // from the number click. Swapping the two clicks would swap these assertions.
        FormShowParameter edit = view.getShownForms().get(0);
        assertEquals("ai_vchtemplateedit", edit.getFormId());
        assertEquals(String.valueOf(used.getPkValue()), edit.getCustomParam("pkvalue"));
        FormView opened = view.getChildren().get(0);
        assertEquals(null, opened.getConfirmMessage());
        // Two vchentry rows match the two entries saved in the template. Hidden save and modify
        // buttons mean the editor opened read-only.
        assertEquals(2, opened.getModel().getEntryRowCount("vchentry"));
        assertFalse(opened.isVisible("btnsave"));
        assertFalse(opened.isVisible("btnmodify"));
        // The mapping opens as a base-data form by its long pk, in VIEW status.
        BaseShowParameter base = (BaseShowParameter) view.getShownForms().get(1);
        assertEquals("ai_accountmaptype", base.getFormId());
        assertEquals(1234567890123L, base.getPkId());
        assertEquals(OperationStatus.VIEW, base.getStatus());
    }
}
