/*
 * Turns incoming external JSON entry rows into SimpleDynamicObject entry rows checked against the
 * model's field definitions. parseAppendEntries validates and converts each value, records errors
 * against the data object in the shared save context, and queues base data codes on the context's
 * converter. After the converter has finished collecting, convertBasedata replaces those codes
 * with ids. Errors never stop parsing, so a single pass reports every problem in the payload.
 */
package kd.fi.v2.fah.utils;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * 外部数据包的解析：按模型字段逐个校验并转换接入的数据，错误记入保存上下文
 */
public class ExtDataSdoHelper {

    /**
     * Key under which each row stores its 1-based position in the incoming array, used in later
     * error messages.
     */
    private static final String ROW_INDEX = "rowindex";

    private final ExtDataSaveCtx ctx;

    /** 接口类型为追加分录：只解析分录数据 */
    private boolean appendEntries;

    public ExtDataSdoHelper(ExtDataSaveCtx ctx) {
        this.ctx = ctx;
    }

    public void setApiTypeAppendEntries() {
        this.appendEntries = true;
    }

    public SimpleDynamicObject create(String modelNumber) {
        return new SimpleDynamicObject(modelNumber);
    }

    /**
     * 解析追加的分录行：行号接在已有的 currentEntrySize 行之后；必录字段为空、数据格式不对的记为错误，该字段不取值
     */
    public void parseAppendEntries(SimpleDynamicObject sdo, String entryName, JSONArray rows, int currentEntrySize) {
        DataModelFieldCollection group = ctx.getEntryGroup(entryName);
        // An unknown entry name or a missing rows array leaves the object unchanged.
        if (group == null || rows == null) {
            return;
        }
        // New rows are appended to the object's existing entry list for this name.
        List<SimpleDynamicObject> entryRows = sdo.getEntryRows(entryName);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            SimpleDynamicObject entryRow = new SimpleDynamicObject(entryName);
            // seq continues the existing numbering, e.g. with 3 rows already present the first
            // appended row gets 4, while rowindex restarts at 1 on each call.
            entryRow.set("seq", currentEntrySize + i + 1);
            entryRow.set(ROW_INDEX, i + 1);
            for (DataModelFieldCfg field : group) {
                // A null item in the array is treated as a row with every field empty, so only
                // required-field errors are raised for it.
                Object value = row == null ? null : row.get(field.getNumber());
                // Whitespace-only values count as empty.
                if (value == null || value.toString().trim().isEmpty()) {
                    if (field.isRequired()) {
                        addError(sdo, field, String.format(ResManager.loadKDString("第%1$s行分录[%2$s]的字段[%3$s]不能为空。",
                                "ExtDataSdoHelper_0", "fi-ai-formplugin"), i + 1, entryName, field.getNumber()));
                    }
                    continue;
                }
                // A null result means the format check failed; the field is then left unset on the
                // row.
                Object parsed = parseValue(field, value);
                if (parsed == null) {
                    addError(sdo, field, String.format(ResManager.loadKDString("第%1$s行分录[%2$s]的字段[%3$s]数据格式不正确。",
                            "ExtDataSdoHelper_1", "fi-ai-formplugin"), i + 1, entryName, field.getNumber()));
                    continue;
                }
                if (DataValueTypeEnum.BaseProp == field.getDataType()) {
                    // Base data values stay as codes here; each code is queued under its
                    // referenced type so it can be resolved later.
                    ctx.getConverterHelper().collect(field.getRefBaseProp(), parsed.toString());
                }
                entryRow.set(field.getNumber(), parsed);
            }
            entryRows.add(entryRow);
        }
    }

    /**
     * 分录中基础资料字段的编码转为id（需先 finishCollect），编码不存在的记为错误
     */
    public void convertBasedata(SimpleDynamicObject sdo) {
        for (Map.Entry<String, List<SimpleDynamicObject>> entry : sdo.getEntries().entrySet()) {
            DataModelFieldCollection group = ctx.getEntryGroup(entry.getKey());
            if (group == null) {
                continue;
            }
            for (DataModelFieldCfg field : group) {
                if (DataValueTypeEnum.BaseProp != field.getDataType()) {
                    continue;
                }
                for (SimpleDynamicObject row : entry.getValue()) {
                    Object number = row.get(field.getNumber());
                    // Only String values are converted, so a field that is unset or already holds
                    // an id is left as it is.
                    if (!(number instanceof String)) {
                        continue;
                    }
                    Long id = ctx.getConverterHelper().getId(field.getRefBaseProp(), (String) number);
                    // A code that cannot be resolved is reported, and the field is set to null
                    // rather than keeping the code.
                    if (id == null) {
                        addError(sdo, field, String.format(ResManager.loadKDString("第%1$s行分录[%2$s]的字段[%3$s]的基础资料[%4$s]不存在。",
                                "ExtDataSdoHelper_2", "fi-ai-formplugin"), row.get(ROW_INDEX), entry.getKey(), field.getNumber(), number));
                    }
                    row.set(field.getNumber(), id);
                }
            }
        }
    }

    /**
     * 按字段的数据类型取值，格式不对时为 null
     */
    private static Object parseValue(DataModelFieldCfg field, Object value) {
        DataValueTypeEnum dataType = field.getDataType();
        if (dataType == null) {
            return value.toString();
        }
        switch (dataType) {
            case Decimal:
                try {
                    // new BigDecimal rejects text such as "1,000" or "abc", but accepts exponent
                    // forms like "1e3".
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            case Date:
                if (value instanceof Date) {
                    return value;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // Non-lenient parsing together with the check that the parse position reached the
                // end rejects month 13, a day past the month's end, and any text after the day.
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(value.toString(), position);
                return date != null && position.getIndex() == value.toString().length() ? date : null;
            case Bool:
                if (value instanceof Boolean) {
                    return value;
                }
                String text = value.toString();
                // Only "true" or "false" in any case are accepted; "1" or "yes" fail.
                return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? Boolean.valueOf(text) : null;
            default:
                return value.toString();
        }
    }

    private void addError(SimpleDynamicObject sdo, DataModelFieldCfg field, String msg) {
        Object dataId = sdo.get("id");
        // The message carries the data object's id when it is set and the field's id, tying the
        // error to that field.
        ctx.addErrorMsg(sdo, new MsgInfo(dataId == null ? null : Long.valueOf(dataId.toString()), field.getId(), msg));
    }
}
