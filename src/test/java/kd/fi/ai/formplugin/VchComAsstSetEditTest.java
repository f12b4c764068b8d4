/*
 * Drives the common assistant setting dialog ai_comassistset through Host, using the parameters
 * from dialogParams and a fixed set holding one preset row built by fixed. The first test saves an
 * assistant data group with one member plus an unrelated detail. It picks the member for a new
 * row, confirms, and checks that the serialized VchReturnData carries both rows. The second test
 * uses a filter that touches two entries and checks that confirming is refused with a message
 * naming both.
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
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;

class VchComAsstSetEditTest {

    /** The parameters the common assistant dialog's showComAssistSetForm passes for its row 0. */
    private static Map<String, Object> dialogParams(VchTplAgrss fixed, Object groupId, String rowCache) {
        // The item's caption is Region, and the group id goes in as the value source. In the first
        // test the picker then lists only that group's single member.
        CommonAssistItem item = new CommonAssistItem();
        item.setComassistname("Region");
        item.setValuesourcetype("2");
        item.setValuesource(groupId);
        Map<String, Object> p = new HashMap<>();
        p.put("billEntityNumber", "ai_h7_srcbill");
        p.put("entitynumber", "ai_h7_srcbill");
        p.put("sourcebill", "ai_h7_srcbill");
        // The fixed set and the item are passed serialized to JSON strings rather than as objects.
        p.put("asstfixed", SerializationUtils.toJsonString(fixed));
        p.put("orgId", 100L);
        p.put("commonAssistItem", SerializationUtils.toJsonString(item));
        // Both tests use index 0 and a null ai_vchtemplatecachekey, and every entity key names the
        // same source bill.
        p.put("index", 0);
        p.put("isevent", false);
        p.put("build", "ai_h7_srcbill");
        p.put("ai_button_key", "ai_comassist-fcomassistdesc");
        p.put("ai_vchtemplatecachekey", rowCache);
        return p;
    }

    /**
     * The single row, North, uses the given expression both as its expression and as its
     * translated text, which is what the dialog shows in ffilterdescription.
     */
    private static VchTplAgrss fixed(String expression) {
        VchTplExpression filter = new VchTplExpression();
        filter.setExpression(expression);
        filter.setExprTran(expression);
        VchTplAgrs north = new VchTplAgrs();
        north.setAsstid("11");
        north.setAsstNumber("N");
        north.setAsstName("North");
        north.setFilterSet(filter);
        VchTplAgrss set = new VchTplAgrss();
        set.getItems().add(north);
        return set;
    }

    @Test
    void assistantDataOfTheItemsGroupIsPickedAndReturned() {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_assistantdatagroup");
        group.set("number", "REGION");
        DynamicObject south = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
        south.set("number", "S");
        south.set("name", new LocaleString("South"));
        south.set("group", group);
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
        other.set("number", "X");
        SaveServiceHelper.save(new DynamicObject[] {group, south, other});

        // Row 0 is filled from the fixed set, so it shows North and the raw filter expression.
        FormView view = Host.open("ai_comassistset", dialogParams(fixed("entryentity.material = 'A'"), group.getPkValue(), null));
        assertEquals("North", view.getModel().getValue("asst", 0));
        assertEquals("entryentity.material = 'A'", view.getModel().getValue("ffilterdescription", 0));

        // A second row is created and made current, so the asst click fills row 1 instead of
        // overwriting North.
        view.getModel().createNewEntryRow("vchasstentry");
        view.getModel().setEntryCurrentRowIndex("vchasstentry", 1);
        view.click("asst");
        ListView list = (ListView) view.getLastChild();
        // The picker caption is the item's name. Of the two saved details only south belongs to
        // the group, so only one row is listed.
        assertEquals("Region", list.getFormShowParameter().getCaption());
        assertEquals(1, list.getRows().size());
        list.selectRows(south.getPkValue());
        // Returning the selected rows fills row 1 with South, and closing the list hands control
        // back to the dialog.
        list.returnDataToParent(list.getBillList().getSelectedRows());
        list.close();
        // A third row is left blank; the two-item check below shows that blank rows are not
        // returned.
        view.getModel().createNewEntryRow("vchasstentry");

        view.click("btnok");
        VchReturnData ret = SerializationUtils.fromJsonString((String) view.getReturnData(), VchReturnData.class);
        assertTrue(ret.isStatus());
        // The entry name matches the entryentity prefix used in the filter expression.
        assertEquals("entryentity", ret.getEntryName());
        VchTplAgrss back = SerializationUtils.fromJsonString(ret.getDataStr(), VchTplAgrss.class);
        assertEquals(2, back.getItems().size());
        assertEquals("South", back.getItems().get(1).getAsstName());
        assertEquals("S", back.getItems().get(1).getAsstNumber());
    }

    @Test
    void conditionsOnTwoEntriesAreRefused() {
        // The expression refers to both entryentity and costentry, so confirmation is refused
        // before any data is returned.
        FormView view = Host.open("ai_comassistset", dialogParams(fixed("entryentity.material = 'A' and costentry.cost > 0"), 1L, null));
        view.click("btnok");
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
        // The refusal names the entries in the order costentry,entryentity, and the full message
        // list serves as the failure text.
        assertTrue(view.getMessages().get(0).contains("costentry,entryentity"), view.getMessages().toString());
    }
}
