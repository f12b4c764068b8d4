/*
 * Tests for the template chooser used before a preview. book saves an account book type. template
 * saves a voucher template whose fxml carries a union type and whose booktype entry lists the
 * given books. open passes all template ids and the bill ids as JSON, along with the entity and
 * the parent page id, then refreshes the list. Picking a template that shares a book type with a
 * selected one drops the earlier one. Affirm returns the page id, the bill ids and the chosen
 * templates, except when a Single template faces several bills.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;

class SelectTemplFormPluginTest {

    private static DynamicObject book(String number) {
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
        book.set("number", number);
        book.set("name", new LocaleString(number));
        SaveServiceHelper.save(new DynamicObject[] {book});
        return book;
    }

    /**
     * The union type goes into the serialized template model held in fxml. The method returns the
     * saved primary key, which is what the returned useTemp list is checked against.
     */
    private static Object template(String number, GLVoucherUnionType unionType, DynamicObject... books) {
        VCHTemplate model = new VCHTemplate();
        model.setUnionType(unionType);
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
        tpl.set("number", number);
        tpl.set("name", new LocaleString(number));
        tpl.set("fxml", model.serializeToString().get("json"));
        for (DynamicObject book : books) {
            tpl.getDynamicObjectCollection("booktype").addNew().set("fbasedataid", book);
        }
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        return tpl.getPkValue();
    }

    /**
     * AllTempIDS sets which templates are listed and selectId which bills are previewed. The list
     * is refreshed so its rows are loaded before the test reads them.
     */
    private static FormView open(List<Object> templates, List<Object> bills) {
        Map<String, Object> tempId = new HashMap<>();
        tempId.put("AllTempIDS", templates);
        tempId.put("selectId", bills);
        Map<String, Object> params = new HashMap<>();
        params.put("tempId", SerializationUtils.toJsonString(tempId));
        params.put("entityname", "ar_busbill");
        params.put("pageId", "parent-page");
        FormView view = Host.open("ai_selecttempl", params);
        ((BillList) view.getControl("billlistap")).refresh();
        return view;
    }

    @Test
    void clashingBookTypesCannotStaySelectedAndTheChoiceIsReturned() {
        DynamicObject main = book("STF-MAIN");
        DynamicObject second = book("STF-SECOND");
        Object a = template("STF-A", GLVoucherUnionType.UnionAll, main);
        Object b = template("STF-B", GLVoucherUnionType.UnionAll, main);
        Object c = template("STF-C", GLVoucherUnionType.UnionAll, second);
        FormView view = open(Arrays.asList(a, b, c), Arrays.asList(11L, 12L));
        BillList list = view.getControl("billlistap");
        // One row for each template id.
        assertEquals(3, list.getRows().size());

        list.clickRow(0);
        list.clickRow(2);
        // A and C have different book types, so both stay selected.
        assertArrayEquals(new int[] {0, 2}, Arrays.stream(list.getSelectedRows().getRowKeys()).sorted().toArray());
        // B shares its book type with A: choosing it drops A and keeps C
        list.clickRow(1);
        assertArrayEquals(new int[] {1, 2}, Arrays.stream(list.getSelectedRows().getRowKeys()).sorted().toArray());

        view.click("affirm");
        assertTrue(view.isClosed());
        JSONObject returned = JSON.parseObject((String) view.getReturnData());
        assertEquals("parent-page", returned.getString("pageId"));
        // sourceid holds the bill ids as a JSON array string.
        assertEquals("[11,12]", returned.getString("sourceid"));
        // souandtemp is itself a JSON string, and its useTemp array holds the chosen template ids.
        List<Object> chosen = JSON.parseObject(returned.getString("souandtemp")).getJSONArray("useTemp");
        assertEquals(2, chosen.size());
        assertTrue(chosen.contains(b) && chosen.contains(c));
    }

    @Test
    void aOneToOneTemplateCannotPreviewSeveralBills() {
        DynamicObject main = book("STF-SINGLE");
        // With a Single union type and two bill ids, affirm gives one message and the form stays
        // open.
        Object single = template("STF-S", GLVoucherUnionType.Single, main);
        FormView view = open(Arrays.asList(single), Arrays.asList(21L, 22L));
        ((BillList) view.getControl("billlistap")).clickRow(0);
        view.click("affirm");
        assertEquals(1, view.getMessages().size());
        assertEquals(false, view.isClosed());
    }
}
