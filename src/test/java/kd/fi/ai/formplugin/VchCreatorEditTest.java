/*
 * Tests the creator dialog, which sets the voucher creator either as a fixed user or as a
 * head-field expression, and returns a VchTplCreator as plain JSON. The first test opens with no
 * setting, where the source defaults to fix; it picks a user and checks the returned id and
 * description. The second opens with a saved field setting and checks the parameters passed to the
 * formula form. It then feeds a result back through the plugin's closedCallBack, as the formula
 * form would, and checks that the new expression is returned.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;

class VchCreatorEditTest {

    /** The parameters the voucher template's showCreatorForm passes. */
    private static Map<String, Object> templateParams(String creatorJson) {
        Map<String, Object> p = new HashMap<>();
        p.put("isevent", false);
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        p.put("vchcreatorset", creatorJson);
        p.put("orgid", 100L);
        // isHead is true, and the formula tree checked below holds head fields but not the entry
        // entity.
        p.put("isHead", true);
        p.put("build", "ai_h7_srcbill");
        return p;
    }

    @Test
    void fixedCreatorIsReturnedWithItsDescription() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U-CR1");
        user.set("name", new LocaleString("Admin"));
        SaveServiceHelper.save(new DynamicObject[] {user});

        FormView view = Host.open("ai_vchcreatorset", templateParams(null));
        assertEquals("fix", view.getModel().getValue("sourcetype"));
        ((BasedataEdit) view.getControl("creatorconst")).select(0, user.getPkValue());
        // The expected description "U-CR1 Admin" is the user's number and name joined by a space.
        view.click("btnok");

        assertTrue(view.isClosed());
        VchTplCreator creator = SerializationUtils.fromJsonString((String) view.getReturnData(), VchTplCreator.class);
        assertEquals("fix", creator.getSourcetype());
        assertEquals(user.getPkValue(), creator.getConstid());
        assertEquals("U-CR1 Admin", creator.getDescription());
        // With a fix source, no field expression is returned.
        assertNull(creator.getFieldExp());
    }

    @Test
    void creatorFieldIsPickedInTheFormulaFormFromHeadFields() {
        VchTplExpression old = new VchTplExpression();
        old.setExpression("billno");
        old.setExprTran("Bill no");
        VchTplCreator saved = new VchTplCreator();
        saved.setSourcetype("field");
        saved.setFieldExp(old);
        FormView view = Host.open("ai_vchcreatorset", templateParams(SerializationUtils.toJsonString(saved)));
        assertEquals("field", view.getModel().getValue("sourcetype"));
        // The description shows the saved exprTran "Bill no", not the expression itself.
        assertEquals("Bill no", view.getModel().getValue("fieldexpdesc"));

        view.click("fieldexpdesc");
        FormShowParameter formula = view.getShownForms().get(0);
        assertEquals("ai_formula", formula.getFormId());
        assertEquals("ai_h7_srcbill", formula.getCustomParam("build"));
        assertEquals("VchCreatorEdit", formula.getCustomParam("srcMainEntityType"));
        String tree = (String) formula.getCustomParam("treenodes");
        assertTrue(tree.contains("billno"));
        // billno is a head field and is included, while entryentity is left out, which matches
        // isHead.
        assertFalse(tree.contains("entryentity"));

        VchTplExpression picked = new VchTplExpression();
        picked.setExpression("org.name");
        picked.setDescription(new LocaleString("Org name"));
        VchReturnData ret = new VchReturnData();
        ret.setStatus(true);
        ret.setDataStr(SerializationUtils.toJsonString(picked));
        // The action id fieldexpdesc routes the result to that field. The data is a VchReturnData
        // with status true whose dataStr holds the picked expression, and the field then shows
        // that expression's description.
        view.getPlugins().get(0).closedCallBack(new ClosedCallBackEvent(view, "fieldexpdesc", SerializationUtils.toJsonString(ret)));
        assertEquals("Org name", view.getModel().getValue("fieldexpdesc"));

        view.click("btnok");
        VchTplCreator creator = SerializationUtils.fromJsonString((String) view.getReturnData(), VchTplCreator.class);
        assertEquals("org.name", creator.getFieldExp().getExpression());
        // With a field source, constid comes back as 0.
        assertEquals(0L, creator.getConstid());
    }
}
