/*
 * Exercises the flex-structure, value-set and mapping-structure forms through the Host harness:
 * each test saves its own records, opens a form or list, acts on it, and checks the model, the
 * messages and the stored rows. A flex structure type defines attributes bound to flex columns
 * such as ftxtattr1; a value-set type points at such a structure through struc, and each of its
 * values keeps attribute data in those columns, shown on the form as generated columns such as
 * string_1 or valueset_1. Codes that must be unique get a random suffix through unique.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahValueSetJobsTest {

    /**
     * Adds eight random hex digits so numbers stay distinct across runs.
     */
    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A flex structure type with one text attribute stored in ftxtattr1. */
    private static DynamicObject textStructure() {
        // Saved through the service helpers without opening a form, with attdatatype "1" for text;
        // value-set types in the tests use it as their struc.
        DynamicObject struc = BusinessDataServiceHelper.newDynamicObject("fah_flex_struc_type");
        struc.set("number", unique("ST"));
        struc.set("name", "colour code");
        DynamicObject field = struc.getDynamicObjectCollection("entryentity").addNew();
        field.set("attnum", "code");
        field.set("attname", "Code");
        field.set("attdatatype", "1");
        field.set("flexfieldnum", "ftxtattr1");
        SaveServiceHelper.save(new DynamicObject[]{struc});
        return struc;
    }

    /**
     * A value-set attribute gets its reference through the refentityname dialog, which opens with
     * fieldtype taken from the row's attdatatype "8"; its btnok writes refentity and the display
     * name back, and the save stores the chosen type's key as reftypeid.
     */
    @Test
    void structureTypeTakesAValueSetReferenceAndSaves() {
        DynamicObject colours = BusinessDataServiceHelper.newDynamicObject("fah_valueset_type");
        colours.set("number", unique("VS"));
        colours.set("name", "Colours");
        SaveServiceHelper.save(new DynamicObject[]{colours});

        String number = unique("ST");
        FormView view = Host.open("fah_flex_struc_type");
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", "with value set");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("attnum", "colour", 0);
        view.getModel().setValue("attdatatype", "8", 0);
        view.getModel().setValue("flexfieldnum", "ftxtattr2", 0);
        view.click("refentityname");
        FormView imput = view.getLastChild();
        assertEquals("8", imput.getModel().getValue("fieldtype"));
        imput.getModel().setValue("fahdatavalset", colours.getPkValue());
        imput.click("btnok");
        assertTrue(imput.isClosed());
        assertEquals("fah_valueset_type", view.getModel().getValue("refentity", 0));
        assertEquals("Colours", view.getModel().getValue("refentityname", 0));
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = QueryServiceHelper.queryOne("fah_flex_struc_type", "entryentity.reftypeid reftypeid",
                new QFilter[]{new QFilter("number", "=", number)});
        assertEquals(colours.getPkValue(), stored.getLong("reftypeid"));

        // A second form reusing the saved number must fail to save with the duplicate-number
        // message.
        FormView again = Host.open("fah_flex_struc_type");
        again.getModel().setValue("number", number);
        assertFalse(again.invokeOperation("save").isSuccess());
        assertEquals("编码已存在，请重新输入。", again.getMessages().get(0));
    }

    /**
     * With fieldtype "11", choosing the bill ai_accountmaptype is expected to fill combofield with
     * ctrlstrategy without a user choice.
     */
    @Test
    void aDropDownListReferenceTakesTheBillsOnlyComboField() {
        FormView imput = Host.open("fah_flex_struc_imput", Collections.singletonMap("fieldtype", "11"));
        imput.getModel().setValue("billtype", "ai_accountmaptype");
        assertEquals("ctrlstrategy", imput.getModel().getValue("combofield"));
    }

    /**
     * The form is expected to lay out seven grid columns for the one-attribute structure; string_1
     * lands in ftxtattr1, and enable, dseq 0 and an effect date are filled though the test set
     * none of them.
     */
    @Test
    void valueSetIsSavedWithItsValuesReopenedAndGuarded() {
        DynamicObject struc = textStructure();
        String number = unique("VS");
        FormView view = Host.open("fah_valueset_type");
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", "Colours");
        view.getModel().setValue("struc", struc.getPkValue());
        List<?> columns = (List<?>) view.getControlMetadata("entryentity").get("columns");
        assertEquals(7, columns.size());
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("number_en", "R", 0);
        view.getModel().setValue("name_en", "Red", 0);
        view.getModel().setValue("string_1", "FF0000", 0);
        view.invokeOperation("savedonothing");

        Object id = view.getModel().getValue("id");
        DynamicObject value = QueryServiceHelper.queryOne("fah_flex_valueset", "number,name,ftxtattr1,enable,dseq,effectdate",
                new QFilter[]{new QFilter("valuesettypeid", "=", id)});
        assertEquals("Red", value.getString("name"));
        assertEquals("FF0000", value.getString("ftxtattr1"));
        assertTrue(value.getBoolean("enable"));
        assertEquals(0, value.getInt("dseq"));
        assertNotNull(value.getDate("effectdate"));
        // Once saved, the value's number is locked.
        assertFalse(view.isEnabled("number_en", 0));

        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("fah_valueset_type");
        edit.setPkId(id);
        edit.setStatus(OperationStatus.EDIT);
        FormView reopened = Host.open(edit);
        assertEquals(1, reopened.getModel().getEntryRowCount("entryentity"));
        assertEquals("FF0000", reopened.getModel().getValue("string_1", 0));
        // Reopened in edit status, the row shows no effect date although one is stored, and the
        // structure can no longer be changed.
        assertNull(reopened.getModel().getValue("effectdate", 0));
        assertFalse(reopened.isEnabled("struc"));

        ((EntryGrid) reopened.getControl("entryentity")).selectRows(0);
        assertFalse(reopened.invokeOperation("deleteentry").isSuccess());
        assertEquals("第1行已经保存了，不允许删除。", reopened.getMessages().get(0));
        assertEquals(1, reopened.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void valueSetListExportsAndImportsValues() throws Exception {
        DynamicObject struc = textStructure();
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fah_valueset_type");
        type.set("number", unique("VS"));
        type.set("name", "Sizes");
        type.set("struc", struc);
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject small = BusinessDataServiceHelper.newDynamicObject("fah_flex_valueset");
        small.set("number", "S");
        small.set("name", "Small");
        small.set("valuesettypeid", type.getPkValue());
        small.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{small});

        ListView list = Host.openList("fah_valueset_type");
        // With nothing selected, export posts exactly one message and produces no file.
        list.invokeOperation("export");
        assertEquals(List.of("只能选择一条数据执行。"), list.getMessages());
        list.selectRows(type.getPkValue());
        list.invokeOperation("export");
        String url = list.getDownloads().get(0);
        Workbook workbook;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            workbook = new XSSFWorkbook(in);
        }
        Sheet sheet = workbook.getSheetAt(0);
        // Row 0 cell 0 holds the type number, row 1 holds column keys with ftxtattr1 in column 6,
        // and values start at row 3 with the name in column 1.
        assertEquals(type.getString("number"), sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("ftxtattr1", sheet.getRow(1).getCell(6).getStringCellValue());
        assertEquals("Small", sheet.getRow(3).getCell(1).getStringCellValue());

        sheet.getRow(3).getCell(1).setCellValue("Smaller");
        Row medium = sheet.createRow(4);
        // The seven cells follow the sheet's column order, so index 6, M1, is the ftxtattr1 value.
        String[] cells = {"M", "Medium", "", "2024-01-01", "", "1", "M1"};
        for (int i = 0; i < cells.length; i++) {
            medium.createCell(i).setCellValue(cells[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String upload = FileServiceFactory.getAttachmentFileService().upload(new FileItem("sizes.xlsx",
                "/test/" + unique("u") + "/sizes.xlsx", new ByteArrayInputStream(out.toByteArray())));
        ((Toolbar) list.getControl("toolbarap")).upload(upload);
        assertEquals("引入成功。", list.getMessages().get(list.getMessages().size() - 1));

        // Ordered by dseq: the edited Small, now Smaller, keeps dseq 0, and Medium is added after
        // it with dseq 1.
        DynamicObjectCollection values = QueryServiceHelper.query("fah_flex_valueset", "number,name,ftxtattr1,dseq",
                new QFilter[]{new QFilter("valuesettypeid", "=", type.getPkValue())}, "dseq");
        assertEquals(2, values.size());
        assertEquals("Smaller", values.get(0).getString("name"));
        assertEquals("M1", values.get(1).getString("ftxtattr1"));
        assertEquals(1, values.get(1).getInt("dseq"));

        // The import log list shows a single entry for this type, with status "1".
        list.itemClick("toolbarap", "btnviewimportlog", null);
        ListView logs = (ListView) list.getLastChild();
        assertEquals(1, logs.getRows().size());
        assertEquals("1", logs.getRows().get(0).getString("status"));
        assertEquals("fah_valueset_type", logs.getRows().get(0).getString("sourcetype"));
    }

    /**
     * The input grid (entryentity) and output grid (entryentity1) share one code space; codes are
     * lowercased, so "ORG" in the output grid clashes with "org" in row 1 of the input grid and is
     * cleared with a message.
     */
    @Test
    void mappingStructureKeepsCodesAndPositionsUniqueAndSaves() {
        FormView view = Host.open("fah_valmap_struc");
        assertEquals(8, ((ComboEdit) view.getControl("flexfieldnum")).getComboItems().size());
        String number = unique("MS");
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", "org to account");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("attnum", "Org", 0);
        assertEquals("org", view.getModel().getValue("attnum", 0));
        view.getModel().setValue("attdatatype", "1", 0);
        // fidattr1 is refused for a text attribute (attdatatype "1") and the cell stays empty,
        // while ftxtattr1 is accepted.
        view.getModel().setValue("flexfieldnum", "fidattr1", 0);
        assertNull(view.getModel().getValue("flexfieldnum", 0));
        view.getModel().setValue("flexfieldnum", "ftxtattr1", 0);

        view.getModel().createNewEntryRow("entryentity1");
        view.getModel().setValue("attnum1", "ORG", 0);
        assertEquals("输入的编码和映射源第1行编码重复，请重新输入。", view.getMessages().get(view.getMessages().size() - 1));
        assertNull(view.getModel().getValue("attnum1", 0));
        view.getModel().setValue("attnum1", "acct", 0);
        view.getModel().setValue("attdatatype1", "1", 0);
        view.getModel().setValue("flexfieldnum1", "ftxtattr1", 0);
        view.invokeOperation("savedonothing");

        Object id = view.getModel().getValue("id");
        // fieldusagetype desc puts the input row (1) before the output row (0); input and output
        // both use ftxtattr1, so the column only has to be unique within each grid.
        DynamicObjectCollection rows = QueryServiceHelper.query("fah_flex_struc", "attnum,fieldusagetype,flexfieldnum",
                new QFilter[]{new QFilter("parentid", "=", id)}, "fieldusagetype desc");
        assertEquals(2, rows.size());
        assertEquals("org", rows.get(0).getString("attnum"));
        assertEquals("acct", rows.get(1).getString("attnum"));

        FormView reopened = Host.openBill("fah_valmap_struc", id);
        assertEquals("org", reopened.getModel().getValue("attnum", 0));
        assertEquals("acct", reopened.getModel().getValue("attnum1", 0));
        assertEquals("ftxtattr1", reopened.getModel().getValue("flexfieldnum1", 0));
    }

    /**
     * paints uses a structure whose single attribute is a value-set reference to colours, and
     * paint stores the text "R" in ftxtattr1; reopening paints is expected to show that as the red
     * record, whose number is R, in valueset_1.
     */
    @Test
    void valueSetReopensItsValueSetColumn() {
        DynamicObject colours = BusinessDataServiceHelper.newDynamicObject("fah_valueset_type");
        colours.set("number", unique("VS"));
        SaveServiceHelper.save(new DynamicObject[]{colours});
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("fah_flex_valueset");
        red.set("number", "R");
        red.set("valuesettypeid", colours.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{red});
        DynamicObject struc = BusinessDataServiceHelper.newDynamicObject("fah_flex_struc_type");
        struc.set("number", unique("ST"));
        DynamicObject field = struc.getDynamicObjectCollection("entryentity").addNew();
        field.set("attnum", "colour");
        field.set("attdatatype", "8");
        field.set("reftypeid", colours.getPkValue());
        field.set("flexfieldnum", "ftxtattr1");
        SaveServiceHelper.save(new DynamicObject[]{struc});
        DynamicObject paints = BusinessDataServiceHelper.newDynamicObject("fah_valueset_type");
        paints.set("number", unique("VS"));
        paints.set("struc", struc);
        SaveServiceHelper.save(new DynamicObject[]{paints});
        DynamicObject paint = BusinessDataServiceHelper.newDynamicObject("fah_flex_valueset");
        paint.set("number", "P1");
        paint.set("valuesettypeid", paints.getPkValue());
        paint.set("ftxtattr1", "R");
        SaveServiceHelper.save(new DynamicObject[]{paint});

        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("fah_valueset_type");
        edit.setPkId(paints.getPkValue());
        edit.setStatus(OperationStatus.EDIT);
        FormView reopened = Host.open(edit);
        assertEquals(red.getPkValue(), ((DynamicObject) reopened.getModel().getValue("valueset_1", 0)).getPkValue());
    }
}
