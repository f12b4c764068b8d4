/*
 * Checks the ai_recommonfield dialog opened as a child of a template form that has one source bill
 * and one related bill. The form takes the related bill as its target and hands the source bill to
 * the formula dialog. On btnok it returns fastjson text keyed by the source-target pair.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VchReCommonFieldPluginTest {

    /**
     * Saves an entity object whose id equals its number, so the string key can be compared
     * directly with the bill numbers the form reports.
     */
    private static DynamicObject entity(String number, String name) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", number);
        entity.set("number", number);
        entity.set("name", new LocaleString(name));
        SaveServiceHelper.save(new DynamicObject[] {entity});
        return entity;
    }

    @Test
    void setsTheSourceFieldOfEachBillPairAndReturnsTheSettings() {
        DynamicObject source = entity("ai_h6_srcbill", "Sales");
        DynamicObject target = entity("ai_h6_tgtbill", "Purchase");
        FormView template = Host.open("ai_h6_tplparent");
        template.getModel().setValue("fsourcebill", source);
        DynamicObjectCollection relations = (DynamicObjectCollection) template.getModel().getValue("relationbills");
        // Each row added to relationbills holds one related bill in fbasedataid; here there is
        // only the target bill.
        relations.addNew().set("fbasedataid", target);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("ai_recommonfield");
        // The close callback names the template edit plugin with the key recommonfield, and the
        // template view is passed as parent, so the dialog reads its bills from that view.
        p.setCloseCallBack(new CloseCallBack("kd.fi.ai.formplugin.VchTemplateEdit", "recommonfield"));
        FormView view = Host.open(p, template);
        assertEquals("ai_h6_tgtbill", view.getModel().getValue("targetbill"));
        assertEquals("ai_h6_tgtbill", ((DynamicObject) view.getModel().getValue("targetfir")).getPkValue());

        view.click("sourcedata");
        // getLastChild gives the form most recently opened from this view, here the formula dialog
        // for the source bill.
        FormView formula = view.getLastChild();
        assertEquals("ai_formula", formula.getFormShowParameter().getFormId());
        assertEquals("ai_h6_srcbill", formula.getFormShowParameter().getCustomParam("entitynumber"));
        formula.getModel().setValue("fexpression", "customer");
        formula.click("btnok");
        assertTrue(formula.isClosed());
        // Confirming the formula writes its expression back into sourcedatainfo.
        assertEquals("customer", view.getModel().getValue("sourcedatainfo"));

        view.click("btnok");
        assertTrue(view.isClosed());
        // The return data is a JSON object. Its key source-target maps to further JSON text whose
        // entry for the source bill ends with -customer, and its key str holds a JSON object with
        // one entry.
        Map<String, Object> info = JSON.parseObject((String) view.getReturnData());
        Map<String, Object> pair = JSON.parseObject((String) info.get("ai_h6_srcbill-ai_h6_tgtbill"));
        assertTrue(((String) pair.get("ai_h6_srcbill")).endsWith("-customer"));
        assertEquals(1, JSON.parseObject((String) info.get("str")).size());
    }
}
