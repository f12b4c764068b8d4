/*
 * End-to-end test of the voucher preview form. stored saves a record from alternating name and
 * value pairs. preview runs the dappreview operation on an ar_finarbill and reads the previewed
 * voucher that the operation leaves in the gl app cache under a key built from the preview page
 * id. It then opens ai_previewvoucher with that voucher. The test checks entry rows and column
 * visibility, that saving creates and opens a gl_voucher, and that saving after the template is
 * deleted reports a message.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;

class PreViewFomrPluginTest {

    /**
     * nameValues must alternate key and value. An odd count reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject stored(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** The preview form as the bill's preview operation hands it its voucher. */
    private static FormView preview(Object billId, Object tempId) {
        // The previewpageid set here is the page id inside the cache key read below. tempId maps
        // the bill id, as a string, to a list of template ids.
        OperateOption option = OperateOption.create();
        option.setVariableValue("previewpageid", "PVF-PAGE");
        option.setVariableValue("tempId", SerializationUtils.toJsonString(Map.of(billId.toString(), List.of(tempId))));
        OperationServiceHelper.executeOperate("dappreview", "ar_finarbill", new Object[] {billId}, option);
        Map<String, Object> params = new HashMap<>();
        // The cache key is "accSys_", then the page id, then the suffix written here.
        params.put("voucher", AppCache.get("gl").get("accSys_PVF-PAGE_perviewvoucher", String.class));
        params.put("billId", SerializationUtils.toJsonString(List.of(billId)));
        params.put("entityname", "ar_finarbill");
        params.put("tempId", tempId);
        return Host.open("ai_previewvoucher", params);
    }

    @Test
    void savingThePreviewGeneratesTheVoucherAndOpensIt() {
        DynamicObject org = stored("bos_org", "number", "PVF-ORG");
        DynamicObject account = stored("bd_accountview", "number", "PVF-1001", "isqty", true);
        VchTplEntry entry = new VchTplEntry();
        // The template's only entry has its account fixed to the saved account's id and its
        // original amount taken from the bill's amount field.
        entry.getAcctsSet().setConstid((Long) account.getPkValue());
        entry.setOriAmountSet("amount");
        VchTplBizGroup group = new VchTplBizGroup();
        group.getVchEntrys().add(entry);
        VCHTemplate tpl = new VCHTemplate();
        tpl.getBizGroups().add(group);
        // The template model is stored as the JSON from serializeToString in fxml.
        DynamicObject template = stored("ai_vchtemplate", "number", "PVF-T1", "createorg", org,
                "fxml", tpl.serializeToString().get("json"));
        DynamicObject bill = stored("ar_finarbill", "billno", "PVF-AR-1", "org", org, "amount", new BigDecimal("42"));

        FormView view = preview(bill.getPkValue(), template.getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("entries"));
        // The account is saved with isqty true, and the quantity column is expected to be visible
        // while maincfitem stays hidden.
        assertTrue(view.isVisible("save"));
        assertTrue(view.isVisible("quantity"));
        assertEquals(false, view.isVisible("maincfitem"));
        view.click("save");
        // Saving opens the generated voucher as a bill. Its number is "GL-" plus the source bill's
        // id.
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("gl_voucher", shown.getFormId());
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(shown.getPkId(), "gl_voucher");
        assertEquals("GL-" + bill.getPkValue(), voucher.getString("billno"));

        // Once the template is deleted, saving again adds a message that starts with the bill
        // number.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("ai_vchtemplate",
                new kd.bos.orm.query.QFilter("id", "=", template.getPkValue()).toArray());
        view.click("save");
        assertEquals("PVF-AR-1: 没有可用的凭证模板。", view.getMessages().get(view.getMessages().size() - 1));
    }
}
