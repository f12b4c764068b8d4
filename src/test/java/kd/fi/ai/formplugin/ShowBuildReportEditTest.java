/*
 * Tests for reading build reports. The first test saves a report head with an org and two check
 * rows that point to the head's id. It opens ai_buildreport_dyn with that id and checks the head
 * fields and rows, then checks BuildReportReader for a found id, a missing id, and a form opened
 * with id 0. The second test reads an older ai_buildreport bill and its entry through the reader.
 * The third only checks that ai_clearreport is served by ClearReportFormPlugin.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;

class ShowBuildReportEditTest {

    @Test
    void opensAStoredReportWithItsCheckRows() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-1");
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreporthead");
        head.set("glvoucherno", "GL-7");
        head.set("sourcebillno", "AP-7");
        head.set("isexceptionreport", true);
        head.set("org", org);
        head.set("vchtemplateid", 77L);
        // The org and head are saved in one call. The rows are saved afterwards, because each
        // needs the head's primary key.
        SaveServiceHelper.save(new DynamicObject[] {org, head});
        for (String item : new String[] {"account", "amount"}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreportentry");
            // Rows point to their head through buildreportheadid instead of sitting in a child
            // collection.
            row.set("buildreportheadid", head.getPkValue());
            row.set("checkitem", item);
            row.set("message", item + " ok");
            SaveServiceHelper.save(new DynamicObject[] {row});
        }

        FormView view = Host.open("ai_buildreport_dyn", Map.of("id", head.getPkValue()));
        assertEquals("GL-7", view.getModel().getValue("glvoucherno"));
        assertEquals(true, view.getModel().getValue("isexceptionreport"));
        assertEquals("ORG-1", ((DynamicObject) view.getModel().getValue("org")).getString("number"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Rows follow save order, so index 1 is the "amount" row.
        assertEquals("amount ok", view.getModel().getValue("message", 1));

        assertEquals(77L, BuildReportReader.loadBuildNewReportById((Long) head.getPkValue()).getLong("vchtemplateid"));
        // An id with no record gives null rather than an exception.
        assertNull(BuildReportReader.loadBuildNewReportById(-1L));

        // Id 0 opens an empty form with no head values and no rows.
        FormView blank = Host.open("ai_buildreport_dyn", Map.of("id", 0L));
        assertNull(blank.getModel().getValue("glvoucherno"));
        assertTrue(blank.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void readsAnOldReportBillById() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
        bill.set("billno", "OLD-1");
        bill.getDynamicObjectCollection("entryentity").addNew().set("message", "done");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // Older report bills keep their messages in an entryentity collection on the bill itself.
        DynamicObject read = BuildReportReader.loadBuildReportById((Long) bill.getPkValue());
        assertEquals("OLD-1", read.getString("billno"));
        assertEquals("done", read.getDynamicObjectCollection("entryentity").get(0).getString("message"));
    }

    @Test
    void clearReportFormOpens() {
        FormView view = Host.open("ai_clearreport");
        assertTrue(view.getPlugins().get(0) instanceof ClearReportFormPlugin);
    }
}
