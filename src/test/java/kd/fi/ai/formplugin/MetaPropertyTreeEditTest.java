/*
 * Tests for the property picker "ai_meta_property_tree". registerTheEntity makes sure a
 * bos_entityobject record for ai_h5_srcbill exists before any test runs. open passes that entity
 * id and a Base64 list of properties picked earlier. The form shows a tree headed by the entity
 * name and a grid of properties with number, data type and group. Clicking an entry node narrows
 * the grid and a search colours matching rows. OK returns the earlier picks plus the ticked rows
 * as JSON AiBillStructure objects.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.AiBillStructure;

class MetaPropertyTreeEditTest {

    @BeforeAll
    static void registerTheEntity() {
        // The record is saved only when it is missing, so running the class again adds no
        // duplicate.
        if (BusinessDataServiceHelper.loadSingle("ai_h5_srcbill", "bos_entityobject") == null) {
            DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            meta.set("id", "ai_h5_srcbill");
            meta.set("number", "ai_h5_srcbill");
            meta.set("name", new LocaleString("Expense bill"));
            SaveServiceHelper.save(new DynamicObject[] {meta});
        }
    }

    /**
     * Each picked number becomes an AiBillStructure with only its number set. With no arguments
     * the mapping list is empty.
     */
    private static FormView open(String... picked) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", "ai_h5_srcbill");
        List<AiBillStructure> mapping = new ArrayList<>();
        for (String number : picked) {
            AiBillStructure s = new AiBillStructure();
            s.setNumber(number);
            mapping.add(s);
        }
        params.put("relation_mapping", SerializationUtils.serializeToBase64(mapping));
        return Host.open("ai_meta_property_tree", params);
    }

    /**
     * Reads the number column in row order, so indexOf gives grid row indexes.
     */
    private static List<String> numbers(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void picksPropertiesOfAnEntryAndKeepsThosePickedBefore() {
        FormView view = open("amount");
        TreeView tree = view.getControl("treeviewap");
        assertEquals("Expense bill", tree.getNodes().get(0).getText());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        List<String> numbers = numbers(rows);
        // At the root the grid lists header fields, entry fields and the entry keys themselves
        // together.
        assertEquals(Set.of("billno", "amount", "bizdate", "qty", "remark", "entryentity", "cost", "costentry"), Set.copyOf(numbers));
        assertEquals("number", rows.get(numbers.indexOf("amount")).getString("data_type"));
        // An entry field carries its entry key as groupnumber, while an entry row itself has
        // data_type "entry".
        assertEquals("entryentity", rows.get(numbers.indexOf("qty")).getString("groupnumber"));
        assertEquals("entry", rows.get(numbers.indexOf("entryentity")).getString("data_type"));
        EntryGrid grid = view.getControl("entryentity");
        // A property picked earlier is preselected in the grid.
        assertEquals(numbers.indexOf("amount"), grid.getSelectRows()[0]);

        // Clicking an entry node leaves only that entry's fields plus the entry row.
        tree.treeNodeClick("ai_h5_srcbill", "entryentity");
        numbers = numbers(view.getModel().getEntryEntity("entryentity"));
        assertEquals(Set.of("qty", "remark", "entryentity"), Set.copyOf(numbers));
        ((Search) view.getControl("searchap")).search("rem");
        // Searching "rem" colours the remark row #eff3fd. Rows are highlighted, not filtered out.
        assertEquals("#eff3fd", grid.getRowBackcolors().get(numbers.indexOf("remark")));

        grid.selectRows(numbers.indexOf("qty"));
        view.click("btn_ok");
        assertTrue(view.isClosed());
        List<AiBillStructure> back = SerializationUtils.fromJsonStringToList((String) view.getReturnData(), AiBillStructure.class);
        // The earlier pick amount stays first and is still returned, although the narrowed grid no
        // longer shows it. The newly ticked qty follows.
        assertEquals(List.of("amount", "qty"), back.stream().map(AiBillStructure::getNumber).collect(Collectors.toList()));
        assertEquals("entryentity", back.get(1).getGroupNumber());
        // Returned items keep the groupnumber and data_type of their grid rows.
        assertEquals("number", back.get(1).getData_type());
    }

    @Test
    void onTheRootOnlyTheTickedRowsGoBack() {
        FormView view = open();
        List<String> numbers = numbers(view.getModel().getEntryEntity("entryentity"));
        EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(numbers.indexOf("billno"), numbers.indexOf("bizdate"));
        view.click("btn_ok");
        List<AiBillStructure> back = SerializationUtils.fromJsonStringToList((String) view.getReturnData(), AiBillStructure.class);
        // With no earlier picks, only the ticked rows come back: billno as text and bizdate as a
        // date.
        assertEquals(List.of("billno", "bizdate"), back.stream().map(AiBillStructure::getNumber).sorted().collect(Collectors.toList()));
        assertEquals("txt", back.get(0).getData_type());
        assertEquals("date", back.get(1).getData_type());
    }
}
