/*
 * Drives the main dimension dialog ai_vchmainasst for one dimension type that has value type 2 and
 * points at an assistant data group. The test passes a VchTplMainAsst with a fixed value into the
 * form and checks how the form shows it. It then shows that a factor row added next to the fixed
 * value blocks btnok. After that row is removed, the dialog returns the item rebuilt with its
 * type, its group number and the constant moved into its VchTplAgrss list.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;

class VchMainAsstEditTest {

    @Test
    void cashflowDimensionKeepsItsFixedValueAndChecksItsFactors() {
        // The group is saved in the same call as the type, so the type's assistanttype reference
        // points at a stored record.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_assistantdatagroup");
        group.set("number", "H7-MA-GRP");
        group.set("name", new LocaleString("Channels"));
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("number", "H7-MA-CH");
        type.set("name", new LocaleString("Channel"));
        // Value type 2 is echoed back as the returned item's getItemType, and the group number
        // H7-MA-GRP as getItemNumber.
        type.set("valuetype", "2");
        type.set("assistanttype", group);
        SaveServiceHelper.save(new DynamicObject[] {group, type});

        // itemClass is the type's key as text; constValue 42 and constName Online are the fixed
        // value the form starts with.
        VchTplMainItemMap item = new VchTplMainItemMap();
        item.setItemClass(type.getPkValue().toString());
        item.setItemName("Channel");
        item.setConstValue("42");
        item.setConstName("Online");
        VchTplMainAsst assts = new VchTplMainAsst();
        assts.getItemClassMaps().add(item);
        // the parameters the voucher template's showMainAsstsSetForm passes
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("vchassts", SerializationUtils.toJsonString(assts));
        p.put("accttype", "fix");
        p.put("orgid", 100L);
        // origin lists the same type key as a JSON array of strings.
        p.put("origin", SerializationUtils.toJsonString(List.of(type.getPkValue().toString())));
        p.put("ai_button_key", "ai_vchmainasst-mainfasstdesc");
        p.put("ai_row_index", 0);
        p.put("build", "ai_h7_srcbill");
        FormView view = Host.open("ai_vchmainasst", p);
        // The fixed value is shown by its name in asstexpdesc, while asstfixed stays an empty
        // string.
        assertEquals("Online", view.getModel().getValue("asstexpdesc", 0));
        assertEquals("", view.getModel().getValue("asstfixed", 0));

        // A factor row alongside the fixed value makes btnok show the validation message and keep
        // the form open.
        int factor = view.getModel().createNewEntryRow("asstfactorentity");
        view.getModel().setValue("ffactorkey_asst", "bd_customer", factor);
        view.click("btnok");
        assertEquals("核算维度影响因素不为空，请只选择一项取值方式", view.getMessages().get(0));
        assertFalse(view.isClosed());

        // Once the factor row is deleted, the same click succeeds and returns data.
        view.getModel().deleteEntryRow("asstfactorentity", factor);
        view.click("btnok");
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        assertEquals("ai_vchmainasst-mainfasstdesc", ret.getFormId());
        AbstractVchTplItemMap back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplMainAsst.class).getItemClassMaps().get(0);
        assertEquals("2", back.getItemType());
        assertEquals("H7-MA-GRP", back.getItemNumber());
        // The constant 42 is now the asstid of the first VchTplAgrss item, and the item's own
        // constValue is emptied.
        assertEquals("42", back.getVchTplAgrss().getItems().get(0).getAsstid());
        assertEquals("", back.getConstValue());
    }
}
