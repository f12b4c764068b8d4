/*
 * Covers three small forms by opening each with serialized custom parameters and reading back its
 * rows or the forms it shows: a warning that opens referencing records, a list of a model's
 * storage tables, and a list of voucher templates that reference model fields. Each test prepares
 * its data before opening, either as saved entities or as a serialized map, because the assertions
 * read the form straight after it opens.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahExtDataDialogsTest {

    @Test
    void warningOpensTheReferencingRecords() {
        // The ids travel as a JSON string under entryIds. No form is shown until btnviewquote is
        // clicked, which opens the relation list modally and linked to exactly these ids.
        Set<Long> ids = new HashSet<>(Set.of(1200000000000000011L, 1200000000000000012L));
        FormView view = Host.open("fah_warring_message", Map.of("entryIds", SerializationUtils.toJsonString(ids)));
        assertEquals(0, view.getShownForms().size());
        view.click("btnviewquote");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("fah_ext_datamodel_rat", list.getBillFormId());
        assertEquals(ShowType.Modal, list.getOpenStyle().getShowType());
        assertEquals(ids, new HashSet<>(list.getLinkQueryPkIdCollection()));
    }

    @Test
    void tableListShowsMainAndEntryGroupTables() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
        model.set("number", "EV01");
        model.set("name", "Sales");
        SaveServiceHelper.save(new DynamicObject[] {model});
        // Each row is group number, group name, table name and group type. Three groups have type
        // 2 and head has type 1. They are saved in mixed order, with entry|b before entry|a.
        Object[][] groups = {{"entry|b", "Lines B", "t_b", "2"}, {"entry", "Entry", "t_e", "2"}, {"entry|a", "Lines A", "t_a", "2"}, {"head", "Head", "t_h", "1"}};
        for (Object[] g : groups) {
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("fah_ext_model_fldgrp");
            group.set("model", model);
            group.set("groupnumber", g[0]);
            group.set("groupname", g[1]);
            group.set("tablename", g[2]);
            group.set("grouptype", g[3]);
            SaveServiceHelper.save(new DynamicObject[] {group});
        }
        FormView view = Host.open("fah_ext_datatable", Map.of("id", model.getPkValue()));
        // Four groups yield three rows. Row 0 is the main table, named from the model number EV01
        // and carrying the model's name. It is followed by entry|a and then entry|b, although b
        // was saved first. The plain entry group and the head group get no rows of their own.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("t_fah_e_EV01", view.getModel().getValue("tablename", 0));
        assertEquals("Sales", view.getModel().getValue("name", 0));
        assertEquals("t_a", view.getModel().getValue("tablename", 1));
        assertEquals("entry|b", view.getModel().getValue("number", 2));
        assertFalse(view.isEnabled("entryentity"));
    }

    @Test
    void templateReferencesShowOneRowPerTemplate() {
        Map<String, Set<String>> refs = new LinkedHashMap<>();
        // Keys join template number and name with a bar. TreeSet keeps the field names ordered, so
        // the message reads amount,org. LinkedHashMap keeps VT01 ahead of VT02, which matches the
        // row order checked below.
        refs.put("VT01|Purchase", new TreeSet<>(Set.of("amount", "org")));
        refs.put("VT02|Sales", new TreeSet<>(Set.of("amount")));
        HashMap<String, Map<String, Set<String>>> map = new HashMap<>();
        map.put("EV01", refs);
        FormView view = Host.open("fah_vchtemplate_fldref", Map.of("map", SerializationUtils.serializeToBase64(map)));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("VT01", view.getModel().getValue("templatenumber", 0));
        assertEquals("Purchase", view.getModel().getValue("templatename", 0));
        assertEquals("数据模型[EV01]的字段[amount,org]被凭证模板引用。", view.getModel().getValue("message", 0));
        assertEquals("VT02", view.getModel().getValue("templatenumber", 1));
    }
}
