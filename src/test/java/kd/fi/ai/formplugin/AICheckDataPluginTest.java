/*
 * Clicks the three buttons of the data-check form in turn and expects two forms to be shown plus
 * one message; the first form is opened modally and receives the caller's page id as pageId.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class AICheckDataPluginTest {

    @Test
    void eachButtonOpensItsToolModal() {
        FormView view = Host.open("ai_checkdata");
        view.click("btnb");
        view.click("btnaccount");
        view.click("btna");
        // Three clicks yield only two shown forms because btna posts a message instead, so index 0
        // is expected to come from btnb and index 1 from btnaccount.
        assertEquals(2, view.getShownForms().size());
        FormShowParameter autoCheck = view.getShownForms().get(0);
        assertEquals("ai_autochecktool", autoCheck.getFormId());
        assertEquals(view.getPageId(), autoCheck.getCustomParam("pageId"));
        assertEquals(ShowType.Modal, autoCheck.getOpenStyle().getShowType());
        assertEquals("ai_repairaccount", view.getShownForms().get(1).getFormId());
        assertEquals("Not yet implemented", view.getMessages().get(0));
    }
}
