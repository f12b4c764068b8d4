/*
 * Drives the event list view. Tests save data models, events, vouchers and tracker rows, open the
 * "ai_event" list, and check which rows a model filter keeps, which voucher numbers are shown and
 * what each hyperlink column opens. Forms opened and messages raised pile up in the list view, so
 * assertions read the last shown form or compare a message count taken before the click. Numbers
 * end with a per-instance nanosecond key so that the cleanup removes only this test's event
 * models.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

class AiEventListTest {
    private final String key = String.valueOf(System.nanoTime());

    /** Old-version models left behind would tell other code that this client still has old models. */
    @AfterEach
    void dropModels() {
        DeleteServiceHelper.delete("ai_eventclass", new QFilter("number", "like", "%-" + key).toArray());
    }

    /**
     * Saves a new object of the given entity from alternating field-name and value arguments; an
     * odd argument count indexes past the end of the array.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Primary keys of the list's current rows, in display order.
     */
    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        list.getRows().forEach(r -> pks.add(r.getPkValue()));
        return pks;
    }

    /**
     * Display index of the event's row, or -1 if the list does not show it.
     */
    private static int row(ListView list, DynamicObject event) {
        return pks(list).indexOf(event.getPkValue());
    }

    @Test
    void listFiltersByEveryVersionOfAModelAndShowsVoucherNumbers() {
        String number = "NM-" + key;
        // v1 and v2 share one number and v2 is the latest version; the model with appversion "0"
        // stands for an old model.
        DynamicObject v1 = save("fah_ext_datamodel", "number", number, "appversion", "1", "latestversion", "0");
        DynamicObject v2 = save("fah_ext_datamodel", "number", number, "appversion", "1", "latestversion", "1");
        DynamicObject old = save("fah_ext_datamodel", "number", "OM-" + key, "appversion", "0");
        DynamicObject e1 = save("ai_event", "number", "E1-" + key, "eventclass", v1.getPkValue(), "paging", "0");
        DynamicObject e2 = save("ai_event", "number", "E2-" + key, "eventclass", v2.getPkValue(), "paging", "0");
        // e3 differs from e2 only in paging "1", and the filtered list must not show it.
        DynamicObject e3 = save("ai_event", "number", "E3-" + key, "eventclass", v2.getPkValue(), "paging", "1");
        DynamicObject type = save("gl_vouchertype", "number", "PZ", "name", "PZ");
        DynamicObject g1 = save("gl_voucher", "billno", "A-" + key, "vouchertype", type);
        DynamicObject g2 = save("gl_voucher", "billno", "B-" + key, "vouchertype", type);
        // Both trackers use the bill type "fah_e_" plus the model number and point at e1, so e1's
        // voucher cell joins two voucher numbers. Each number is the voucher type number followed
        // by the billno, giving "PZA-" plus key and "PZB-" plus key.
        save("ai_daptracker", "billtype", "fah_e_" + number, "sourcebillid", e1.getPkValue(), "voucherid", g1.getPkValue());
        save("ai_daptracker", "billtype", "fah_e_" + number, "sourcebillid", e1.getPkValue(), "voucherid", g2.getPkValue());
        // a tracker row of another bill type with the same source id is not this event's voucher
        save("ai_daptracker", "billtype", "ai_event", "sourcebillid", e2.getPkValue(), "voucherid", g1.getPkValue());

        ListView list = Host.openList("ai_event");
        for (FilterColumn column : list.getFilterColumns()) {
            if ("org.name".equals(column.getFieldName())) {
                // The org filter defaults to the current request's org id, given as a string.
                assertEquals(List.of(String.valueOf(RequestContext.get().getOrgId())), column.getDefaultValues());
            }
        }
        // Filtering on v1 also returns e2, which belongs to v2, so the filter covers every version
        // that shares the model number.
        list.filterSearch(Map.of("eventclass.id", v1.getPkValue()));
        assertEquals(List.of(e1.getPkValue(), e2.getPkValue()), pks(list));
        assertFalse(pks(list).contains(e3.getPkValue()));
        assertEquals("PZA-" + key + ",PZB-" + key, list.getRows().get(row(list, e1)).getString("vounchernumber"));
        assertNull(list.getRows().get(row(list, e2)).getString("vounchernumber"));

        // two vouchers open in the voucher list
        list.hyperLinkClick("vounchernumber", row(list, e1));
        // With more than one voucher, the link opens the voucher list limited to those voucher ids
        // instead of a single bill.
        ListShowParameter vouchers = (ListShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("gl_voucher", vouchers.getBillFormId());
        assertEquals(2, vouchers.getLinkQueryPkIdCollection().size());
        assertTrue(vouchers.getLinkQueryPkIdCollection().contains(g2.getPkValue()));

        List<Object> offered = new ArrayList<>();
        // The model picker on the filter offers the latest version and the old model, but not the
        // superseded v1.
        list.filterColumnF7("eventclass.number").forEach(r -> offered.add(r.getPkValue()));
        assertTrue(offered.contains(v2.getPkValue()));
        assertTrue(offered.contains(old.getPkValue()));
        assertFalse(offered.contains(v1.getPkValue()));
    }

    @Test
    void linksOpenVouchersAndModelsAndDeleteRefreshesTheList() {
        // One event belongs to a latest-version data model. The other belongs to an old
        // "ai_eventclass" model and alone has a voucher, linked by an "ai_event" tracker, plus a
        // business voucher.
        DynamicObject newModel = save("fah_ext_datamodel", "number", "LN-" + key, "appversion", "1", "latestversion", "1");
        DynamicObject oldModel = save("ai_eventclass", "number", "LO-" + key, "appversion", "0");
        DynamicObject fresh = save("ai_event", "number", "F-" + key, "eventclass", newModel.getPkValue(), "paging", "0");
        DynamicObject booked = save("ai_event", "number", "K-" + key, "eventclass", oldModel.getPkValue(), "paging", "0");
        DynamicObject voucher = save("gl_voucher", "billno", "V-" + key);
        save("ai_daptracker", "billtype", "ai_event", "sourcebillid", booked.getPkValue(), "voucherid", voucher.getPkValue());
        DynamicObject biz = save("ai_bizvoucher", "fsourcebill", "ai_event", "sourcebillid", booked.getPkValue());

        ListView list = Host.openList("ai_event");
        // With exactly one voucher, the link opens that voucher bill directly by its primary key.
        list.hyperLinkClick("vounchernumber", row(list, booked));
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("gl_voucher", shown.getFormId());
        assertEquals(voucher.getPkValue(), shown.getPkId());

        // The count is taken first so that each refused click can be checked by growth: the event
        // with no voucher adds one message.
        int messages = list.getMessages().size();
        list.hyperLinkClick("vounchernumber", row(list, fresh));
        assertEquals(messages + 1, list.getMessages().size());

        list.hyperLinkClick("bizvoucherid", row(list, booked));
        shown = (BillShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("ai_bizvoucher", shown.getFormId());
        assertEquals(biz.getPkValue(), shown.getPkId());

        // the new model's own form needs the event library licence, which is refused
        int forms = list.getShownForms().size();
        // The number link on the new-model event opens nothing and only adds a message.
        list.hyperLinkClick("number", row(list, fresh));
        assertEquals(forms, list.getShownForms().size());
        assertEquals(messages + 2, list.getMessages().size());

        // The version link on an old-model event opens the model bill; a second click brings back
        // the same page id instead of opening another one.
        list.hyperLinkClick("versionnum", row(list, booked));
        FormShowParameter model = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("ai_eventclass", model.getFormId());
        assertEquals(oldModel.getPkValue(), ((BillShowParameter) model).getPkId());
        list.hyperLinkClick("versionnum", row(list, booked));
        assertEquals(model.getPageId(), list.getShownForms().get(list.getShownForms().size() - 1).getPageId());

        // Deleting refreshes the list, removes the row from both the view and the database, and
        // adds one more message.
        list.selectRows(booked.getPkValue());
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertFalse(pks(list).contains(booked.getPkValue()));
        assertFalse(QueryServiceHelper.exists("ai_event", new QFilter("id", "=", booked.getPkValue()).toArray()));
        assertEquals(messages + 3, list.getMessages().size());
    }
}
