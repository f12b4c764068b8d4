/*
 * Drives a debit/credit direction dialog. afterCreateNewData preselects the "dc" field from the
 * first direction in the opener's JSON. On OK, click builds a one-item direction list from that
 * field and wraps it, with the opener's "ai_button_key" as form id, in a VchReturnData. That is
 * returned to the parent as JSON before the view closes; cancel closes without returning anything.
 * OK reads whatever the "dc" field holds at that moment, preselected or changed by the user.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;

/**
 * Form plugin for the debit/credit dialog of a template entry. The opener passes the entry's directions as JSON
 * under "vchdcset"; the user picks debit ("1") or credit ("-1"), and OK returns a serialized VchReturnData whose
 * data is the directions' JSON.
 */
public class VchDcSetEdit extends AbstractFormPlugin {
    private static final String Key_Dc = "dc";
    private static final String DEBIT = "1";

    @Override
    public void initialize() {
        super.initialize();
        // Without registering both keys, click is never called for the two buttons.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String json = (String) getView().getFormShowParameter().getCustomParam("vchdcset");
        if (StringUtils.isNotBlank(json)) {
            VchTplDcs dcs = SerializationUtils.fromJsonString(json, VchTplDcs.class);
            // Only the first direction is used; an empty list or a null direction leaves the field
            // at its default.
            if (!dcs.getItems().isEmpty() && dcs.getItems().get(0).getDc() != null) {
                getModel().setValue(Key_Dc, dcs.getItems().get(0).getDc());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            VchTplDc dc = new VchTplDc();
            dc.setDc((String) getModel().getValue(Key_Dc));
            // Any value other than "1", including null when nothing is chosen, is named credit.
            dc.setDcName(DEBIT.equals(dc.getDc()) ? ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin", new Object[0])
                    : ResManager.loadKDString("贷", "VchDcSetEdit_0", "fi-ai-formplugin", new Object[0]));
            VchTplDcs dcs = new VchTplDcs();
            dcs.getItems().add(dc);
            VchReturnData returnData = new VchReturnData();
            returnData.setStatus(true);
            // The opener's "ai_button_key" parameter is passed back unchanged as the form id.
            returnData.setFormId((String) getView().getFormShowParameter().getCustomParam("ai_button_key"));
            returnData.setDataStr(SerializationUtils.toJsonString(dcs));
            getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        }
    }
}
