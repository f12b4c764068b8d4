/*
 * Opens one saved fah_ext_datatemplate row in view status with showError and modelId set, and
 * checks that the timeline lists the model's field groups together with the row's open errors. The
 * save helper takes alternating field names and values, so the model, its groups, its fields, the
 * row and its error records are each created in one line.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineOption;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahExtDataTemplatePluginTest {

    /**
     * Values must come as name, value pairs. An odd count would read past the end at values[i + 1]
     * and throw.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    void viewedRowShowsTheOpenErrorsOfEachGroup() {
        DynamicObject model = save("fah_ext_datamodel", "number", "errview", "appversion", "1");
        DynamicObject system = save("fah_ext_model_fldgrp", "model", model, "groupnumber", "system", "groupname", "System", "dseq", 0);
        DynamicObject head = save("fah_ext_model_fldgrp", "model", model, "groupnumber", "head", "groupname", "Head", "dseq", 1);
        DynamicObject lines = save("fah_ext_model_fldgrp", "model", model, "groupnumber", "lines", "groupname", "Lines", "dseq", 2);
        DynamicObject sysField = save("fah_ext_dataentry", "model", model, "group", system, "number", "billstatus");
        DynamicObject amount = save("fah_ext_dataentry", "model", model, "group", head, "number", "amount");
        save("fah_ext_dataentry", "model", model, "group", lines, "number", "qty");
        DynamicObject row = save("fah_ext_datatemplate", "billno", "R-1");
        // The status 0 amount error is expected in the timeline, while the status 1 one is not.
        // The error on the system group's field does not appear, since that group gets no timeline
        // entry.
        save("fah_ext_data_err", "dataid", row.getPkValue(), "fieldid", amount.getPkValue(), "msg", "amount is empty", "status", "0");
        save("fah_ext_data_err", "dataid", row.getPkValue(), "fieldid", amount.getPkValue(), "msg", "already fixed", "status", "1");
        save("fah_ext_data_err", "dataid", row.getPkValue(), "fieldid", sysField.getPkValue(), "msg", "system", "status", "0");

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fah_ext_datatemplate");
        parameter.setPkId(row.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("showError", "true");
        parameter.setCustomParam("modelId", model.getPkValue());
        FormView view = Host.open(parameter);

        // advconbaritemap is disabled in this view.
        assertFalse(view.isEnabled("advconbaritemap"));
        List<TimelineOption> options = ((Timeline) view.getControl("timelineap")).getTimelineOptions();
        // There are two options, with the system group left out. Head comes first with status
        // ERROR and its one open message. Lines has no errors, so it ends with FINISH and a green
        // label.
        assertEquals(2, options.size());
        assertEquals("Head", options.get(0).getContent().getTitle().getLocaleValue());
        assertEquals(TimelineOption.Status.ERROR.getValue(), options.get(0).getStatus());
        assertEquals(1, options.get(0).getContent().getTexts().size());
        assertEquals("amount is empty", options.get(0).getContent().getTexts().get(0).getText().getLocaleValue());
        assertEquals("Lines", options.get(1).getContent().getTitle().getLocaleValue());
        assertEquals(TimelineOption.Status.FINISH.getValue(), options.get(1).getStatus());
        assertEquals("green", options.get(1).getLabel().getTitle().getStyle().getColor());
    }
}
