/*
 * Drives the value-mapping forms and lists through the Host harness against real stored data: each
 * test saves its own records with save, opens a form or list with parameters, acts on it as a user
 * would, and checks the model, the messages, the return data or the stored rows. Mapping
 * structures pair input attributes (fieldusagetype 1) with output attributes (fieldusagetype 0),
 * each bound to a flex column such as ftxtattr1. Stored map values repeat that split: a
 * mapvaluetype "1" row and a mapvaluetype "0" row share a serial number. Codes that must be unique
 * get a random suffix through unique, and the tests share no state besides the data store.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

class FahValueMapJobsTest {

    /**
     * Appends the first eight characters of a random UUID, all hex digits, so "MS" becomes
     * something like "MS3f9a1c2b" and repeated runs against the same store do not reuse a code.
     */
    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Builds a new record of the entity, sets fields from values read as name/value pairs, and
     * saves it at once so its primary key can be used by the records saved after it. values needs
     * an even length with a String at each even index; an odd length makes values[i + 1] run past
     * the end and throw.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A mapping structure: input "org" (text, ftxtattr1), output "colour" (value set, ftxtattr2). */
    private static DynamicObject structure(Object valueSetTypeId) {
        // Both attribute rows point at the structure through parentid; the output attribute refers
        // to the given value-set type through reftypeid.
        DynamicObject struc = save("fah_valmap_struc", "number", unique("MS"), "name", "org to colour");
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 1, "attnum", "org", "attname", "Org",
                "attdatatype", "1", "flexfieldnum", "ftxtattr1", "dseq", 0);
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 0, "attnum", "colour", "attname", "Colour",
                "attdatatype", "8", "reftypeid", valueSetTypeId, "flexfieldnum", "ftxtattr2", "dseq", 0);
        return struc;
    }

    /**
     * Two history records share the rule, groupid 1 and serial number 7, one holding the input
     * value (mapvaluetype "1") and one the output (mapvaluetype "0"); the change log is expected
     * to fold them into a single line.
     */
    @Test
    void changeLogListsTheRecordedChangesOfARule() {
        DynamicObject colours = save("fah_valueset_type", "number", unique("VS"), "name", "Colours");
        DynamicObject red = save("fah_flex_valueset", "number", "R", "name", "Red", "valuesettypeid", colours.getPkValue());
        DynamicObject struc = structure(colours.getPkValue());
        DynamicObject rule = save("fah_valmap_typenew", "number", unique("VM"), "name", "Org colours", "struc", struc);
        Date changed = new Date();
        save("fah_flex_mapval_his", "maptypeid", rule.getPkValue(), "groupid", 1L, "serialnumber", 7, "mapvaluetype", "1",
                "ftxtattr1", "ORG01", "changetype", "U", "modifytime", changed, "modifier", 1L, "enable", true);
        save("fah_flex_mapval_his", "maptypeid", rule.getPkValue(), "groupid", 1L, "serialnumber", 7, "mapvaluetype", "0",
                "ftxtattr2", "R", "changetype", "U", "modifytime", changed, "modifier", 1L, "enable", true);

        Map<String, Object> params = new HashMap<>();
        // strucid is passed as a string, while typeid keeps the key in its own type.
        params.put("strucid", String.valueOf(struc.getPkValue()));
        params.put("typeid", rule.getPkValue());
        FormView view = Host.open("fah_valmap_changelog", params);

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("ORG01", view.getModel().getValue("org", 0));
        // The stored output text "R" comes back as the value-set record red, whose number is R,
        // not as plain text.
        assertEquals(red.getPkValue(), ((DynamicObject) view.getModel().getValue("valueset_colour", 0)).getPkValue());
        // The serial number saved as the int 7 is shown as the string "7".
        assertEquals("7", view.getModel().getValue("serialnumber", 0));
        assertEquals("U", view.getModel().getValue("changetype", 0));
    }

    /**
     * Head office's range row is not custom and Branch's is; that flag decides which row can be
     * deleted below.
     */
    @Test
    void organisationRangeIsChangedAndReturned() {
        DynamicObject head = save("bos_org", "number", unique("O"), "name", "Head office");
        DynamicObject branch = save("bos_org", "number", unique("O"), "name", "Branch");
        DynamicObject shop = save("bos_org", "number", unique("O"), "name", "Shop");
        DynamicObject rule = save("fah_valmap_typenew", "number", unique("VM"), "name", "Org range");
        save("fah_valmap_type_org", "maptype", rule.getPkValue(), "ownorg", head.getPkValue(), "orgtype", "10", "iscustom", false);
        save("fah_valmap_type_org", "maptype", rule.getPkValue(), "ownorg", branch.getPkValue(), "orgtype", "10", "iscustom", true);

        Map<String, Object> params = new HashMap<>();
        params.put("typeid", rule.getPkValue());
        params.put("createorg", head.getPkValue());
        params.put("checkstatus", "0");
        // The form is opened for the rule with its creating org and checkstatus "0"; both stored
        // range rows are expected to load, in save order.
        FormView view = Host.open("fah_valmap_type_org_edit", params);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Branch", view.getModel().getValue("name", 1));
        // Row 0 shows repeat "1", and only the custom row 1 has description editable.
        assertEquals("1", view.getModel().getValue("repeat", 0));
        assertFalse(view.isEnabled("description", 0));
        assertTrue(view.isEnabled("description", 1));

        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Deleting the custom Branch row is refused with a message and both rows stay.
        assertFalse(view.invokeOperation("deleteentry").isSuccess());
        assertTrue(view.getMessages().get(0).endsWith("组织已存在个性化设置，无法删除。"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

        // add_row opens an organisation list as a child view; returning Branch and Shop adds only
        // Shop because Branch is already a row, so the count goes from 2 to 3, not 4.
        view.itemClick("advcontoolbarap", "add_row", null);
        ListView picker = (ListView) view.getLastChild();
        picker.selectRows(branch.getPkValue(), shop.getPkValue());
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(shop.getPkValue(), view.getModel().getValue("orgid", 2));

        // btnok returns the rows as a Base64 string of serialized MappingValueTypeOrg objects and
        // closes the form; the added Shop row takes orgtype "10" like the stored rows, and Branch
        // keeps its custom flag.
        view.click("btnok");
        List<MappingValueTypeOrg> orgs = SerializationUtils.deSerializeFromBase64((String) view.getReturnData());
        assertEquals(3, orgs.size());
        assertEquals("Shop", orgs.get(2).getName());
        assertEquals("10", orgs.get(0).getOrgType());
        assertEquals("10", orgs.get(2).getOrgType());
        assertTrue(orgs.get(1).isCustom());
        assertTrue(view.isClosed());
    }

    /**
     * Live rows use serial number 1 and a history row uses 5, so a row added by import is expected
     * to take 6, one past the highest number in either table.
     */
    @Test
    void ruleListFiltersExportsAndImportsMappingRows() throws Exception {
        DynamicObject org = save("bos_org", "number", unique("O"), "name", "Creator org");
        DynamicObject user = save("bos_org", "number", unique("O"), "name", "User org");
        DynamicObject struc = save("fah_valmap_struc", "number", unique("MS"), "name", "org to colour");
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 1, "attnum", "org", "attname", "Org",
                "attdatatype", "1", "flexfieldnum", "ftxtattr1", "dseq", 0);
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 0, "attnum", "colour", "attname", "Colour",
                "attdatatype", "1", "flexfieldnum", "ftxtattr2", "dseq", 0);
        DynamicObject rule = save("fah_valmap_typenew", "number", unique("VM"), "name", "Org colours", "struc", struc,
                "org", org.getPkValue());
        // The rule reaches user only through this range row, so the ownorg.id filter finds it
        // although its own org is a different organisation.
        save("fah_valmap_type_org", "maptype", rule.getPkValue(), "ownorg", user.getPkValue());
        Object[] common = {"maptypeid", rule.getPkValue(), "groupid", org.getPkValue(), "serialnumber", 1, "enable", true};
        save("fah_flex_mapval", concat(common, "mapvaluetype", "1", "ftxtattr1", "ORG01"));
        save("fah_flex_mapval", concat(common, "mapvaluetype", "0", "ftxtattr2", "R"));
        save("fah_flex_mapval_his", "maptypeid", rule.getPkValue(), "groupid", org.getPkValue(), "serialnumber", 5, "mapvaluetype", "1");

        ListView list = Host.openList("fah_valmap_typenew");
        list.filterSearch(Map.of("ownorg.id", user.getPkValue()));
        assertEquals(1, list.getRows().size());
        assertEquals(rule.getPkValue(), list.getRows().get(0).getPkValue());

        list.selectRows(rule.getPkValue());
        list.invokeOperation("export");
        Workbook workbook;
        // The export is read back from the attachment store: attribute keys sit in row 1 (colour
        // in column 2) and the first value row is row 3, input in column 1, output in column 2.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(list.getDownloads().get(0))) {
            workbook = new XSSFWorkbook(in);
        }
        Sheet sheet = workbook.getSheetAt(0);
        assertEquals("colour", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("ORG01", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals("R", sheet.getRow(3).getCell(2).getStringCellValue());

        // Row 3 is changed in place (R to G) and row 4 is appended, so the import must both update
        // serial 1 and create a new serial.
        sheet.getRow(3).getCell(2).setCellValue("G");
        Row added = sheet.createRow(4);
        added.createCell(1).setCellValue("ORG02");
        added.createCell(2).setCellValue("B");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("map.xlsx",
                "/test/" + unique("u") + "/map.xlsx", new ByteArrayInputStream(out.toByteArray())));
        ((Toolbar) list.getControl("toolbarap")).upload(url);
        assertEquals("引入成功。", list.getMessages().get(list.getMessages().size() - 1));

        // Ordered by serialnumber then mapvaluetype, the four rows are serial 1 output (G), serial
        // 1 input (ORG01), serial 6 output (B), serial 6 input (ORG02); changetype is U on the
        // edited row and A on the added one.
        DynamicObjectCollection rows = QueryServiceHelper.query("fah_flex_mapval", "serialnumber,mapvaluetype,ftxtattr1,ftxtattr2,changetype",
                new QFilter[]{new QFilter("maptypeid", "=", rule.getPkValue())}, "serialnumber,mapvaluetype");
        assertEquals(4, rows.size());
        assertEquals("G", rows.get(0).getString("ftxtattr2"));
        assertEquals(6, rows.get(3).getInt("serialnumber"));
        assertEquals("ORG02", rows.get(3).getString("ftxtattr1"));
        assertEquals("U", rows.get(0).getString("changetype"));
        assertEquals("A", rows.get(3).getString("changetype"));
        // The added serial number 6 is also written to the history table.
        assertTrue(QueryServiceHelper.exists("fah_flex_mapval_his", new QFilter[]{
                new QFilter("maptypeid", "=", rule.getPkValue()), new QFilter("serialnumber", "=", 6)}));
    }

    /**
     * Returns a new array with a's elements followed by b's; the eight-element common plus four
     * more gives twelve, and common stays unchanged, so both rows can reuse it.
     */
    private static Object[] concat(Object[] a, Object... b) {
        Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The structure has one input, an organisation reference in fidattr1, and two outputs, a
     * value-set colour and a text note; the batch form is expected to lay out six grid columns for
     * it.
     */
    @Test
    void rowsAreAddedInBatchAndHandedBack() {
        DynamicObject colours = save("fah_valueset_type", "number", unique("VS"), "name", "Colours");
        DynamicObject red = save("fah_flex_valueset", "number", "R", "name", "Red", "valuesettypeid", colours.getPkValue());
        DynamicObject north = save("bos_org", "number", unique("O"), "name", "North");
        DynamicObject south = save("bos_org", "number", unique("O"), "name", "South");
        DynamicObject struc = save("fah_valmap_struc", "number", unique("MS"), "name", "org to colour");
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 1, "attnum", "Org", "attname", "Org",
                "attdatatype", "5", "refentity", "bos_org", "flexfieldnum", "fidattr1", "dseq", 0);
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 0, "attnum", "colour", "attname", "Colour",
                "attdatatype", "8", "reftypeid", colours.getPkValue(), "flexfieldnum", "ftxtattr1", "dseq", 0);
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 0, "attnum", "note", "attname", "Note",
                "attdatatype", "1", "flexfieldnum", "ftxtattr2", "dseq", 1);

        Map<String, Object> params = new HashMap<>();
        params.put("strucid", String.valueOf(struc.getPkValue()));
        params.put("eorg_id", north.getPkValue());
        FormView view = Host.open("fah_batchaddentry", params);
        List<?> columns = (List<?>) view.getControlMetadata("entryentity").get("columns");
        assertEquals(6, columns.size());

        // basedata_org on the new row is a multi-select collection, so each organisation is added
        // as an element whose fbasedataid holds the key.
        view.getModel().createNewEntryRow("entryentity");
        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("basedata_org", 0);
        orgs.addNew().set("fbasedataid", north.getPkValue());
        orgs.addNew().set("fbasedataid", south.getPkValue());
        ((EntryGrid) view.getControl("entryentity")).cellClick("valueset_colour", 0);
        view.getPlugins().forEach(p -> p.registerListener(new java.util.EventObject(view))); // the next request
        BasedataEdit colour = view.getControl("valueset_colour");
        ListShowParameter f7 = (ListShowParameter) colour.select(0, red.getPkValue()).getFormShowParameter();
        assertEquals("valuesettypeid.id", f7.getListFilterParameter().getQFilters().get(0).getProperty());
        view.getModel().setValue("note", "primary", 0);
        // On btnok the rows come back as a Base64 string of serialized maps keyed by field name;
        // enable_en is TRUE although the test never set it.
        view.click("btnok");

        List<Map<String, Object>> rows = SerializationUtils.deSerializeFromBase64((String) view.getReturnData());
        assertEquals(1, rows.size());
        assertEquals(2, ((List<?>) rows.get(0).get("basedata_org")).size());
        assertEquals(red.getPkValue(), ((DynamicObject) rows.get(0).get("valueset_colour")).getPkValue());
        assertEquals("primary", rows.get(0).get("note"));
        assertEquals(Boolean.TRUE, rows.get(0).get("enable_en"));
        assertTrue(view.isClosed());
    }

    /**
     * Serial numbers are not reused: after row 2 is deleted and saved, the next row takes 3, one
     * past the highest number used, rather than 2.
     */
    @Test
    void ruleRowsAreSavedPagedCheckedAndNumberedAcrossHistory() {
        DynamicObject org = save("bos_org", "number", unique("O"), "name", "Rule org");
        DynamicObject parent = save("fah_valmap_type_group", "number", unique("G"), "name", "Usage");
        DynamicObject group = save("fah_valmap_type_group", "number", unique("G"), "name", "Sub group", "parent", parent.getPkValue());
        DynamicObject struc = save("fah_valmap_struc", "number", unique("MS"), "name", "dept to colour");
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 1, "attnum", "dept", "attname", "Dept",
                "attdatatype", "1", "flexfieldnum", "ftxtattr1", "dseq", 0);
        save("fah_flex_struc", "parentid", struc.getPkValue(), "fieldusagetype", 0, "attnum", "colour", "attname", "Colour",
                "attdatatype", "1", "flexfieldnum", "ftxtattr2", "dseq", 0);

        // The rule bill is opened with the org-filtered list as its parent view.
        ListView list = Host.openList("fah_valmap_typenew");
        list.filterSearch(Map.of("org.id", org.getPkValue()));
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("fah_valmap_typenew");
        FormView view = Host.open(p, list);
        view.getModel().setValue("number", unique("VM_"));
        view.getModel().setValue("name", "Dept colours");
        view.getModel().setValue("group", group.getPkValue());
        view.getModel().setValue("struc", struc.getPkValue());
        // Each added row takes the next serial number: D01 gets 1 and D02 gets 2.
        addRow(view, "D01", "RED");
        addRow(view, "D02", "BLUE");
        assertEquals("2", view.getModel().getValue("serialnumber", 1));
        view.invokeOperation("savedonothing");
        assertTrue(view.getMessages().contains("保存成功。"));

        Object id = view.getModel().getValue("id");
        // Each of the two rows stores one input and one output record, so four records exist for
        // the rule.
        assertEquals(4, QueryServiceHelper.query("fah_flex_mapval", "id", new QFilter[]{new QFilter("maptypeid", "=", id)}).size());
        assertEquals("C", view.getModel().getValue("check", 0));

        // the second row is deleted; a new row takes serial number 3, not 2 again
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        view.invokeOperation("deleteentry");
        view.invokeOperation("savedonothing");
        assertEquals(2, QueryServiceHelper.query("fah_flex_mapval", "id", new QFilter[]{new QFilter("maptypeid", "=", id)}).size());
        addRow(view, "D01", "GREEN");
        assertEquals("3", view.getModel().getValue("serialnumber", 1));
        view.getMessages().clear();
        view.invokeOperation("savedonothing");
        // A second D01 row makes the save report duplicates; the stored input rows are still
        // serial 1, with status A, and serial 3.
        assertTrue(view.getMessages().stream().anyMatch(m -> m.startsWith("维护的映射取值中存在重复项")));
        DynamicObjectCollection stored = QueryServiceHelper.query("fah_flex_mapval", "serialnumber,status",
                new QFilter[]{new QFilter("maptypeid", "=", id), new QFilter("mapvaluetype", "=", "1")}, "serialnumber");
        assertEquals("A", stored.get(0).getString("status"));
        assertEquals(3, stored.get(1).getInt("serialnumber"));

        // one row a page: the second page shows serial number 3
        MapValEntryGrid grid = (MapValEntryGrid) view.getControl("entryentity");
        grid.setPageRows(1);
        grid.setPageIndex(2);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("3", view.getModel().getValue("serialnumber", 0));
        assertEquals("GREEN", view.getModel().getValue("colour", 0));

        // Paging is widened back to 100 before the search so the result is not cut to one row;
        // both D01 rows, serials 1 and 3, match.
        grid.setPageRows(100);
        view.itemClick("tbmain", "btnquery", null);
        FormView search = view.getLastChild();
        search.getModel().setValue("dept", "D01", 0);
        // ok closes the search dialog and reloads the grid with only the matching rows.
        search.invokeOperation("ok");
        assertTrue(search.isClosed());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", view.getModel().getValue("serialnumber", 0));
        assertEquals("3", view.getModel().getValue("serialnumber", 1));
    }

    /**
     * Four values get an effect date ten days back: G1 and G2 enabled with no expiry, G9 disabled,
     * G8 expired on that same past date; only G1 and G2 should be offered.
     */
    @Test
    void ruleCellPickerOffersEnabledValuesValidToday() {
        DynamicObject colours = save("fah_valueset_type", "number", unique("VS"), "name", "Colours");
        // 86,400,000 ms is one day, so this is ten days before now.
        Date past = new Date(System.currentTimeMillis() - 86_400_000L * 10);
        for (String g : new String[]{"G1", "G2", "G9", "G8"}) {
            save("fah_flex_valueset", "number", g, "name", g, "valuesettypeid", colours.getPkValue(), "enable", !"G9".equals(g),
                    "effectdate", past, "expiredate", "G8".equals(g) ? past : null);
        }
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("fah_valmap_typenew");
        ListView list = Host.openList("fah_valmap_typenew");
        list.filterSearch(Map.of("org.id", save("bos_org", "number", unique("O"), "name", "Org").getPkValue()));
        FormView view = Host.open(p, list);
        view.getModel().setValue("struc", structure(colours.getPkValue()).getPkValue());
        view.invokeOperation("newentry");
        view.itemClick("advcontoolbarap", "addentryrow", null);
        ((EntryGrid) view.getControl("entryentity")).cellClick("valueset_colour", 0);
        view.getPlugins().forEach(pl -> pl.registerListener(new java.util.EventObject(view))); // the next request
        // select(0, null) builds the picker with no preselected value; its filters are then run
        // straight against fah_flex_valueset to see which values pass.
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("valueset_colour")).select(0, null).getFormShowParameter();

        DynamicObjectCollection offered = QueryServiceHelper.query("fah_flex_valueset", "id,number",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number");
        assertEquals(List.of("G1", "G2"), offered.stream().map(o -> o.getString("number")).collect(java.util.stream.Collectors.toList()));

        // saved with three rows, two a page: a click on the one row of page 2 makes it the current row
        view.getModel().setValue("number", unique("VM_"));
        view.getModel().setValue("name", "Org colours");
        view.getModel().setValue("group", save("fah_valmap_type_group", "number", unique("G"), "name", "Usage").getPkValue());
        // Row 0 already exists from the earlier addentryrow, so only rows 1 and 2 are added; row %
        // 2 sets G1, G2, G1.
        for (int row = 0; row < 3; row++) {
            if (row > 0) {
                view.invokeOperation("newentry");
                view.itemClick("advcontoolbarap", "addentryrow", null);
            }
            view.getModel().setValue("valueset_colour", offered.get(row % 2).get("id"), row);
        }
        view.invokeOperation("savedonothing");
        assertTrue(view.getMessages().contains("保存成功。"));
        MapValEntryGrid grid = (MapValEntryGrid) view.getControl("entryentity");
        // Row 2 is focused on the full page first; with two rows a page, page 2 holds only that
        // row, at local index 0.
        grid.cellClick("valueset_colour", 2);
        grid.setPageRows(2);
        grid.setPageIndex(2);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        grid.cellClick("valueset_colour", 0);
        view.getPlugins().forEach(pl -> pl.registerListener(new java.util.EventObject(view)));
        f7 = (ListShowParameter) ((BasedataEdit) view.getControl("valueset_colour")).select(0, null).getFormShowParameter();
        // The picker built from the paged row still lets both G1 and G2 through.
        assertEquals(2, QueryServiceHelper.query("fah_flex_valueset", "number",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number").size());
    }

    /**
     * Each group node is shown as its name with its number in parentheses under a fixed root id,
     * with Sub as a child of Usage; a rule created after clicking Sub gets Sub as its group.
     */
    @Test
    void ruleListShowsItsGroupsAndNewJoinsTheFocusedGroup() {
        DynamicObject usage = save("fah_valmap_type_group", "number", unique("G"), "name", "Usage");
        DynamicObject sub = save("fah_valmap_type_group", "number", unique("G"), "name", "Sub", "parent", usage.getPkValue());
        ListView list = Host.openList("fah_valmap_typenew");
        TreeView tree = list.getControl("treeview");
        TreeNode usageNode = tree.getNode(String.valueOf(usage.getPkValue()));
        assertEquals("Usage (" + usage.getString("number") + ")", usageNode.getText());
        assertEquals("8609760E-EF83-4775-A9FF-CCDEC7C0B689", usageNode.getParentid());
        assertEquals(String.valueOf(sub.getPkValue()), usageNode.getChildren().get(0).getId());

        list.filterSearch(Map.of("org.id", save("bos_org", "number", unique("O"), "name", "Org").getPkValue()));
        tree.treeNodeClick(usageNode.getId(), String.valueOf(sub.getPkValue()));
        list.invokeOperation("new");
        assertEquals(sub.getPkValue(), ((DynamicObject) list.getLastChild().getModel().getValue("group")).getPkValue());
    }

    /**
     * Adds a row through newentry and the addentryrow toolbar item, then writes dept and colour on
     * the last row, where the new row is expected to land.
     */
    private static void addRow(FormView view, String dept, String colour) {
        view.invokeOperation("newentry");
        view.itemClick("advcontoolbarap", "addentryrow", null);
        int row = view.getModel().getEntryRowCount("entryentity") - 1;
        view.getModel().setValue("dept", dept, row);
        view.getModel().setValue("colour", colour, row);
    }
}
