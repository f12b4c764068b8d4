/*
 * Imports the first sheet of a workbook into either flex value-set values or value-map rows, and
 * records the result in the import log under the given batch. The sheet layout read here is: row
 * 0, column 0 holds the type number; row 1 holds one field key per column; data starts at row 3,
 * so row 2 is skipped. uploadDataVal resolves the type, then either imports value sets itself or
 * hands off to uploadValueMap. Both paths collect errors from every row and save nothing unless
 * the error list is empty, so one bad row fails the whole batch. Both paths read cells through
 * cellText and isBlankRow.
 */
package kd.fi.v2.fah.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FahMappingConstant;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.dao.FahImportLogDao;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 弹性域数据引入：按 FahFlexExportUtil 的文件格式引入值集的值或值映射的数据。
 * 值集：同编码的值更新，新编码的值追加在最后。值映射：有流水号的行更新该流水号的数据，没有的行取新流水号
 * （在规则创建组织的分组里，接着当前表和历史表中最大的流水号），每行的变动记入历史表。
 * 任一行有错则整批不引入。结果记在引入日志里。
 */
public class FahUploadDataValUtil {

    /**
     * formId picks the type entity: "fah_valmap_typenew" goes to the value-map import, and any
     * other form id is treated as a value-set type whose values live in fah_flex_valueset.
     */
    public static void uploadDataVal(String formId, Workbook workbook, Long batchId) {
        // An empty workbook, a missing row 0 or a blank first cell all leave typeNumber null,
        // which then takes the not-found log branch below with a null number in the message.
        Sheet sheet = workbook.getNumberOfSheets() == 0 ? null : workbook.getSheetAt(0);
        String typeNumber = sheet == null ? null : cellText(sheet.getRow(0), 0);
        DynamicObject type = typeNumber == null ? null : QueryServiceHelper.queryOne(formId, "id",
                new QFilter[]{new QFilter("number", "=", typeNumber)});
        if (type == null) {
            FahImportLogDao.insertImportLog(batchId, formId, null, ImportLogStatusEnum.FAILED.getCode(),
                    String.format(ResManager.loadKDString("找不到编码为%s的数据类型。", "FahUploadDataValUtil_0",
                            "fi-ai-formplugin", new Object[0]), typeNumber));
            return;
        }
        long typeId = type.getLong("id");
        Row keyRow = sheet.getRow(1);
        List<String> keys = new ArrayList<>();
        // keys holds one entry per column up to getLastCellNum, including null for blank header
        // cells, so column index i always matches keys.get(i); without a header row keys stays
        // empty and every data row counts as blank.
        for (int i = 0; keyRow != null && i < keyRow.getLastCellNum(); i++) {
            keys.add(cellText(keyRow, i));
        }
        if ("fah_valmap_typenew".equals(formId)) {
            uploadValueMap(formId, typeId, sheet, keys, batchId);
            return;
        }
        // Existing values are indexed by number, so a sheet row with a known number updates that
        // object in place instead of creating a second value.
        Map<String, DynamicObject> existing = new HashMap<>();
        int dseq = 0;
        for (DynamicObject value : BusinessDataServiceHelper.load("fah_flex_valueset", allFields("fah_flex_valueset"),
                new QFilter[]{new QFilter("valuesettypeid", "=", typeId)}, "dseq")) {
            existing.put(value.getString("number"), value);
            // dseq ends one past the highest existing sequence, e.g. existing 0, 1 and 4 give 5,
            // so new values follow all current ones in sheet order.
            dseq = Math.max(dseq, value.getInt("dseq") + 1);
        }
        SimpleDateFormat format = new SimpleDateFormat(FahFlexExportUtil.DATE_FORMAT);
        Map<String, DynamicObject> toSave = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        // Rows 0 to 2 are header rows; messages report r + 1 so the row numbers match what a user
        // sees in the spreadsheet.
        for (int r = 3; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            // When there is no "number" column, indexOf gives -1 and cellText returns null, so
            // every non-blank row then fails with the empty-number error.
            String number = cellText(row, keys.indexOf("number"));
            if (row == null || isBlankRow(row, keys.size())) {
                continue;
            }
            if (number == null) {
                errors.add(String.format(ResManager.loadKDString("第%s行：值编码不能为空。", "FahUploadDataValUtil_1",
                        "fi-ai-formplugin", new Object[0]), r + 1));
                continue;
            }
            // toSave is keyed by number, so a second row with the same number is rejected instead
            // of overwriting the first; LinkedHashMap keeps save order equal to sheet order.
            if (toSave.containsKey(number)) {
                errors.add(String.format(ResManager.loadKDString("第%1$s行：值编码%2$s重复。", "FahUploadDataValUtil_2",
                        "fi-ai-formplugin", new Object[0]), r + 1, number));
                continue;
            }
            DynamicObject value = existing.get(number);
            if (value == null) {
                // New values get enable "1" and the default effect and expire dates up front, so a
                // sheet that lacks those columns still yields a complete record.
                value = BusinessDataServiceHelper.newDynamicObject("fah_flex_valueset");
                value.set("valuesettypeid", typeId);
                value.set("dseq", dseq++);
                value.set("enable", "1");
                value.set("effectdate", FahMappingConstant.effectDate);
                value.set("expiredate", FahMappingConstant.expireDate);
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String text = cellText(row, i);
                if ("effectdate".equals(key) || "expiredate".equals(key)) {
                    try {
                        // A blank date cell resolves to the matching default date instead of
                        // clearing the field; a parse failure adds an error and leaves the field
                        // as it was.
                        Date date = text == null ? null : dateOf(row.getCell(i), format, text);
                        value.set(key, date != null ? date
                                : "effectdate".equals(key) ? FahMappingConstant.effectDate : FahMappingConstant.expireDate);
                    } catch (ParseException e) {
                        errors.add(String.format(ResManager.loadKDString("第%1$s行：日期%2$s格式错误，应为yyyy-MM-dd。",
                                "FahUploadDataValUtil_3", "fi-ai-formplugin", new Object[0]), r + 1, text));
                    }
                } else if ("enable".equals(key)) {
                    // Only a blank cell, "1" or "true" in any case means enabled; any other text,
                    // such as "0" or "yes", stores "0".
                    value.set(key, text == null || "1".equals(text) || "true".equalsIgnoreCase(text) ? "1" : "0");
                } else if (key != null && value.containsProperty(key)) {
                    value.set(key, text);
                }
            }
            toSave.put(number, value);
        }
        // Any error rejects the whole batch; all messages go into one FAILED log entry, joined by
        // newlines, so every bad row is reported at once.
        if (!errors.isEmpty()) {
            FahImportLogDao.insertImportLog(batchId, formId, typeId, ImportLogStatusEnum.FAILED.getCode(),
                    String.join("\n", errors));
            return;
        }
        SaveServiceHelper.save(toSave.values().toArray(new DynamicObject[0]));
        // The count is the number of distinct value numbers saved, updates and new values
        // together.
        FahImportLogDao.insertImportLog(batchId, formId, typeId, ImportLogStatusEnum.SUCCEED.getCode(),
                String.format(ResManager.loadKDString("引入%s行。", "FahUploadDataValUtil_4", "fi-ai-formplugin",
                        new Object[0]), toSave.size()));
    }

    /**
     * Cells formatted as dates hold a numeric serial and are read directly; any other cell is
     * parsed from its text, and a mismatch throws ParseException to the caller.
     */
    private static Date dateOf(Cell cell, SimpleDateFormat format, String text) throws ParseException {
        if (cell != null && cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return cell.getDateCellValue();
        }
        return format.parse(text);
    }

    /** The names of all properties of the entity, to load whole objects. */
    public static String allFields(String entity) {
        List<String> names = new ArrayList<>();
        // Property names come from a fresh instance's entity type, so the comma-joined list
        // follows the current metadata and serves as the field list for load.
        for (IDataEntityProperty prop : BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType().getProperties()) {
            names.add(prop.getName());
        }
        return String.join(",", names);
    }

    /**
     * Only the first size columns are checked, so text in columns beyond the header does not make
     * a row non-blank.
     */
    private static boolean isBlankRow(Row row, int size) {
        for (int i = 0; i < size; i++) {
            if (cellText(row, i) != null) {
                return false;
            }
        }
        return true;
    }

    private static String cellText(Row row, int index) {
        if (row == null || index < 0 || row.getCell(index) == null) {
            return null;
        }
        // DataFormatter renders the cell as it is shown in the sheet, so numbers come back as
        // displayed text, and whitespace-only cells become null just like empty ones.
        String text = new DataFormatter().formatCellValue(row.getCell(index)).trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Each serial number is stored as two fah_flex_mapval records, mapvaluetype "1" for the input
     * side and "0" for the output side; each sheet row writes both records and queues a history
     * copy of each.
     */
    private static void uploadValueMap(String formId, long typeId, Sheet sheet, List<String> keys, Long batchId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(typeId, formId);
        // The rule's org is used as the group id, so lookups and new serial numbers are confined
        // to the group of the rule's creating org.
        long groupId = rule.getLong("org");
        Map<String, DynamicObject> fields = new HashMap<>();
        // fields maps each column key (attnum) to its field definition, which tells which side a
        // column belongs to and which physical column (flexfieldnum) receives its value.
        for (DynamicObject field : FahFlexExportUtil.valueMapFields(rule.getDynamicObject("struc").getPkValue())) {
            fields.put(field.getString("attnum"), field);
        }
        Map<String, DynamicObject> existing = new HashMap<>();
        for (DynamicObject value : BusinessDataServiceHelper.load("fah_flex_mapval", allFields("fah_flex_mapval"), new QFilter[]{
                new QFilter("maptypeid", "=", typeId), new QFilter("groupid", "=", groupId)}, "serialnumber")) {
            // The key joins serial and side, e.g. serial 12 on the input side becomes "12_1",
            // matching the lookups built from the sheet's serial text below.
            existing.put(value.getInt("serialnumber") + "_" + value.getString("mapvaluetype"), value);
        }
        // Taking the maximum over both the current and the history table keeps a new serial from
        // reusing one that survives only in history.
        int serialNumber = maxSerialNumber(typeId, groupId);
        SimpleDateFormat format = new SimpleDateFormat(FahFlexExportUtil.DATE_FORMAT);
        Date now = new Date();
        List<DynamicObject> toSave = new ArrayList<>();
        List<DynamicObject> history = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (int r = 3; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || isBlankRow(row, keys.size())) {
                continue;
            }
            String serialText = cellText(row, keys.indexOf("serialnumber"));
            DynamicObject in;
            DynamicObject out;
            String changeType;
            if (serialText == null) {
                // Pre-increment: with a maximum of 7, the first new row gets 8 and the next gets
                // 9.
                int serial = ++serialNumber;
                in = newMapValue(typeId, groupId, serial, "1", now);
                out = newMapValue(typeId, groupId, serial, "0", now);
                changeType = "A";
            } else {
                in = existing.get(serialText + "_1");
                out = existing.get(serialText + "_0");
                if (in == null || out == null) {
                    errors.add(String.format(ResManager.loadKDString("第%1$s行：流水号%2$s不存在。", "FahUploadDataValUtil_5",
                            "fi-ai-formplugin", new Object[0]), r + 1, serialText));
                    continue;
                }
                changeType = "U";
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String text = cellText(row, i);
                DynamicObject field = fields.get(key);
                if (field != null) {
                    // fieldusagetype 1 sends the value to the input record; any other usage sends
                    // it to the output record.
                    DynamicObject target = field.getInt("fieldusagetype") == 1 ? in : out;
                    String column = field.getString("flexfieldnum");
                    try {
                        // Columns whose name starts with fidattr are stored as Long, so
                        // non-numeric text there raises NumberFormatException and is reported;
                        // other columns take the text as is, and a blank cell clears the column.
                        target.set(column, text == null || !column.startsWith("fidattr") ? text : (Object) Long.valueOf(text));
                    } catch (NumberFormatException e) {
                        errors.add(String.format(ResManager.loadKDString("第%1$s行：%2$s应为数据的ID。", "FahUploadDataValUtil_6",
                                "fi-ai-formplugin", new Object[0]), r + 1, field.getString("attname")));
                    }
                } else if ("effectdate".equals(key) || "expiredate".equals(key)) {
                    try {
                        Date date = text == null ? null : dateOf(row.getCell(i), format, text);
                        // Dates and the enable flag are written to both sides so the pair stays
                        // consistent.
                        Date value = date != null ? date
                                : "effectdate".equals(key) ? FahMappingConstant.effectDate : FahMappingConstant.expireDate;
                        in.set(key, value);
                        out.set(key, value);
                    } catch (ParseException e) {
                        errors.add(String.format(ResManager.loadKDString("第%1$s行：日期%2$s格式错误，应为yyyy-MM-dd。",
                                "FahUploadDataValUtil_3", "fi-ai-formplugin", new Object[0]), r + 1, text));
                    }
                } else if ("enable".equals(key)) {
                    // Same enable rule as for value sets, but stored here as a boolean.
                    boolean enable = text == null || "1".equals(text) || "true".equalsIgnoreCase(text);
                    in.set(key, enable);
                    out.set(key, enable);
                }
            }
            // Both records of a pair get the same change type, "A" for rows that got a new serial
            // and "U" for rows that named an existing one.
            for (DynamicObject value : new DynamicObject[]{in, out}) {
                value.set("changetype", changeType);
                value.set("modifier", ContextUtil.getUserId());
                value.set("modifytime", now);
                toSave.add(value);
                // The history copy is taken after every field is set, so it holds the row's final
                // state for this import.
                history.add(historyOf(value));
            }
        }
        if (!errors.isEmpty()) {
            FahImportLogDao.insertImportLog(batchId, formId, typeId, ImportLogStatusEnum.FAILED.getCode(),
                    String.join("\n", errors));
            return;
        }
        // Current records are saved before their history copies, and both saves run only when no
        // row had an error.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(history.toArray(new DynamicObject[0]));
        FahImportLogDao.insertImportLog(batchId, formId, typeId, ImportLogStatusEnum.SUCCEED.getCode(),
                String.format(ResManager.loadKDString("引入%s行。", "FahUploadDataValUtil_4", "fi-ai-formplugin",
                        new Object[0]), toSave.size() / 2));
    }

    /**
     * 规则在分组里用过的最大流水号，当前表和历史表一起算，没有为 0
     */
    private static int maxSerialNumber(long typeId, long groupId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT MAX(fserialnumber) FROM (", new Object[0])
                .append("SELECT fserialnumber FROM t_fah_flex_mapval WHERE fmaptypeid = ? AND fgroupid = ?", new Object[]{typeId, groupId})
                .append("UNION ALL SELECT fserialnumber FROM t_fah_flex_mapval_his WHERE fmaptypeid = ? AND fgroupid = ?", new Object[]{typeId, groupId})
                .append(") t", new Object[0]);
        // MAX over no rows gives SQL NULL, which JDBC getInt reads as 0, so an unused group starts
        // numbering at 1.
        return DB.query(DBRoute.of("ai"), sql.getSQL(), sql.getParams(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static DynamicObject newMapValue(long typeId, long groupId, int serialNumber, String mapValueType, Date now) {
        DynamicObject value = BusinessDataServiceHelper.newDynamicObject("fah_flex_mapval");
        value.set("maptypeid", typeId);
        value.set("groupid", groupId);
        // ownorgid is set to the group id, so imported rows belong to the rule's org group.
        value.set("ownorgid", groupId);
        value.set("serialnumber", serialNumber);
        value.set("mapvaluetype", mapValueType);
        value.set("enable", true);
        value.set("effectdate", FahMappingConstant.effectDate);
        value.set("expiredate", FahMappingConstant.expireDate);
        value.set("creator", ContextUtil.getUserId());
        value.set("createtime", now);
        return value;
    }

    /**
     * Copies every property the history entity shares with the current entity except id, so each
     * history record gets its own key.
     */
    private static DynamicObject historyOf(DynamicObject value) {
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject("fah_flex_mapval_his");
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : his.getDataEntityType().getProperties()) {
            if (!"id".equals(prop.getName()) && value.containsProperty(prop.getName())) {
                his.set(prop.getName(), value.get(prop.getName()));
            }
        }
        return his;
    }
}
