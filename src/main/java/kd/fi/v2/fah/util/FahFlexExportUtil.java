/*
 * Builds an xlsx workbook for a value set type or a value-mapping rule, either as an empty import
 * template or with data. It uploads the workbook to attachment file storage and returns the
 * upload's result. export dispatches on form id. Value sets read their fixed columns plus the
 * structure's flex columns through the ORM, while value maps join source and target rows in SQL.
 * Both write the same three header rows through writeRow, which turns every cell into text.
 */
package kd.fi.v2.fah.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 弹性域数据导出：值集类型或值映射的引入模板，或连同其值一起导出。
 * <p>
 * 文件格式（FahUploadDataValUtil 按此引入）：第 1 行为类型编码和名称，第 2 行为字段标识，第 3 行为字段名称，
 * 第 4 行起每行一个值；日期为 yyyy-MM-dd，启用为 1/0。
 * 值集的字段标识为值的字段和结构属性的数据位置；值映射的字段标识为流水号、映射结构各属性的编码（先映射源后映射目标）、
 * 开始日期、结束日期和启用，一行为同一流水号的一对映射源、映射目标数据。
 */
public class FahFlexExportUtil {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 导出（withData 为 true）或下载引入模板，返回文件的 url
     */
    public static String export(Long id, String formId, boolean withData) {
        if ("fah_valmap_typenew".equals(formId)) {
            return exportValueMap(id, withData);
        }
        // Any form other than these two is rejected with a business exception.
        if (!"fah_valueset_type".equals(formId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持导出：%s", "FahFlexExportUtil_0",
                    "fi-ai-formplugin", new Object[0]), formId));
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingle(id, formId);
        List<String> keys = new ArrayList<>(valueSetKeys());
        List<String> captions = new ArrayList<>(valueSetCaptions());
        // Without a structure, only the six fixed columns are exported.
        DynamicObject struc = type.getDynamicObject("struc");
        if (struc != null) {
            for (DynamicObject field : struc.getDynamicObjectCollection("entryentity")) {
                // Structure columns are keyed by their data position, which is also the name used
                // to query them.
                keys.add(field.getString("flexfieldnum"));
                captions.add(field.getString("attname"));
            }
        }
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(type.getString("number"));
            writeRow(sheet.createRow(0), new Object[]{type.getString("number"), type.getString("name")});
            writeRow(sheet.createRow(1), keys.toArray());
            writeRow(sheet.createRow(2), captions.toArray());
            if (withData) {
                // The keys serve as both the query field list and the column order; rows come back
                // in dseq order.
                DynamicObjectCollection values = QueryServiceHelper.query("fah_flex_valueset", String.join(",", keys),
                        new QFilter[]{new QFilter("valuesettypeid", "=", id)}, "dseq");
                // Data starts at row index 3, after the type row, the key row and the caption row.
                int rowIndex = 3;
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                for (DynamicObject value : values) {
                    Object[] cells = new Object[keys.size()];
                    for (int i = 0; i < keys.size(); i++) {
                        Object cell = value.get(keys.get(i));
                        // Dates become yyyy-MM-dd and booleans become 1/0, matching the documented
                        // import format.
                        if (cell instanceof Date) {
                            cell = format.format((Date) cell);
                        } else if (cell instanceof Boolean) {
                            cell = (Boolean) cell ? "1" : "0";
                        }
                        cells[i] = cell;
                    }
                    writeRow(sheet.createRow(rowIndex++), cells);
                }
            }
            // A template gets the _template suffix: code VS01 gives VS01_template.xlsx, while a
            // data export gives VS01.xlsx.
            return upload(workbook, type.getString("number") + (withData ? "" : "_template") + ".xlsx");
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 值映射：映射结构的属性为列，t_fah_flex_mapval 中同一流水号、同一组织分组的映射源（fmapvaluetype 1）
     * 和映射目标（fmapvaluetype 0）两行为一行
     */
    private static String exportValueMap(Long id, boolean withData) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(id, "fah_valmap_typenew");
        DynamicObjectCollection fields = valueMapFields(rule.getDynamicObject("struc").getPkValue());
        List<String> keys = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        keys.add("serialnumber");
        captions.add(ResManager.loadKDString("流水号", "FahFlexExportUtil_7", "fi-ai-formplugin", new Object[0]));
        SqlBuilder sql = new SqlBuilder();
        // Columns are aliased c0, c1 and so on in the same order as keys, so reading by index
        // lines up with the headers: c0 is the serial number, then one column per structure field,
        // then the three trailing columns.
        sql.append("SELECT mapvalin.fserialnumber c0", new Object[0]);
        int i = 1;
        for (DynamicObject field : fields) {
            keys.add(field.getString("attnum"));
            captions.add(field.getString("attname"));
            // Fields with fieldusagetype 1 are read from the source alias; all others are read
            // from the target alias.
            String table = field.getInt("fieldusagetype") == 1 ? "mapvalin." : "mapvalout.";
            sql.append(", " + table + field.getString("flexfieldnum") + " c" + i++, new Object[0]);
        }
        // Dates and the enable flag come from the source row only.
        sql.append(", mapvalin.feffectdate c" + i++ + ", mapvalin.fexpiredate c" + i++ + ", mapvalin.fenable c" + i, new Object[0]);
        keys.add("effectdate");
        keys.add("expiredate");
        keys.add("enable");
        List<String> fixed = valueSetCaptions();
        // Reuses captions at indexes 3 to 5 of the value set list (start date, end date, enable),
        // which relies on valueSetCaptions keeping that order.
        captions.addAll(fixed.subList(3, 6));
        // The self-join pairs source and target rows with the same serial number and group, so a
        // serial that lacks either side is left out. Ordering is by serial number alone, so rows
        // from different groups that share a serial number can sit side by side.
        sql.append(" FROM t_fah_flex_mapval mapvalin, t_fah_flex_mapval mapvalout", new Object[0])
                .append(" WHERE mapvalin.fmaptypeid = ? AND mapvalout.fmaptypeid = ?", new Object[]{id, id})
                .append(" AND mapvalin.fserialnumber = mapvalout.fserialnumber AND mapvalin.fgroupid = mapvalout.fgroupid", new Object[0])
                .append(" AND mapvalin.fmapvaluetype = '1' AND mapvalout.fmapvaluetype = '0'", new Object[0])
                .append(" ORDER BY mapvalin.fserialnumber", new Object[0]);
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(rule.getString("number"));
            writeRow(sheet.createRow(0), new Object[]{rule.getString("number"), rule.getString("name")});
            writeRow(sheet.createRow(1), keys.toArray());
            writeRow(sheet.createRow(2), captions.toArray());
            if (withData) {
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                int rowIndex = 3;
                try (DataSet rows = DB.queryDataSet("FahFlexExportUtil", DBRoute.of("ai"), sql)) {
                    for (Row row : rows) {
                        Object[] cells = new Object[keys.size()];
                        for (int c = 0; c < keys.size(); c++) {
                            // Cells are read by position. The enable value is not converted here,
                            // unlike in value sets, so it is written as the database returns it.
                            Object cell = row.get(c);
                            if (cell instanceof Date) {
                                cell = format.format((Date) cell);
                            }
                            cells[c] = cell;
                        }
                        writeRow(sheet.createRow(rowIndex++), cells);
                    }
                }
            }
            return upload(workbook, rule.getString("number") + (withData ? "" : "_template") + ".xlsx");
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 映射结构的属性：先映射源（fieldusagetype 1）后映射目标，各按 dseq
     */
    static DynamicObjectCollection valueMapFields(Object strucId) {
        // Sorting fieldusagetype descending puts 1 (source) before 0 (target), with dseq ordering
        // fields within each side.
        return QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC, "attnum,attname,fieldusagetype,flexfieldnum",
                new QFilter[]{new QFilter("parentid", "=", strucId)}, "fieldusagetype desc,dseq");
    }

    private static String upload(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // A millisecond folder keeps exports with the same file name, made at different times,
        // apart.
        String path = "/fah/export/" + System.currentTimeMillis() + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(fileName, path, new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * 值集的固定列
     */
    static List<String> valueSetKeys() {
        // The order matters, because export writes columns in this order and the captions must
        // match index by index.
        List<String> keys = new ArrayList<>(6);
        keys.add("number");
        keys.add("name");
        keys.add("description");
        keys.add("effectdate");
        keys.add("expiredate");
        keys.add("enable");
        return keys;
    }

    private static List<String> valueSetCaptions() {
        List<String> captions = new ArrayList<>(6);
        captions.add(ResManager.loadKDString("值编码", "FahFlexExportUtil_1", "fi-ai-formplugin", new Object[0]));
        captions.add(ResManager.loadKDString("值名称", "FahFlexExportUtil_2", "fi-ai-formplugin", new Object[0]));
        captions.add(ResManager.loadKDString("描述", "FahFlexExportUtil_3", "fi-ai-formplugin", new Object[0]));
        captions.add(ResManager.loadKDString("开始日期", "FahFlexExportUtil_4", "fi-ai-formplugin", new Object[0]));
        captions.add(ResManager.loadKDString("结束日期", "FahFlexExportUtil_5", "fi-ai-formplugin", new Object[0]));
        captions.add(ResManager.loadKDString("启用", "FahFlexExportUtil_6", "fi-ai-formplugin", new Object[0]));
        return captions;
    }

    private static void writeRow(org.apache.poi.ss.usermodel.Row row, Object[] cells) {
        for (int i = 0; i < cells.length; i++) {
            // Every cell is written as text, with null becoming an empty string, so numbers appear
            // as text in the sheet.
            row.createCell(i).setCellValue(cells[i] == null ? "" : cells[i].toString());
        }
    }
}
