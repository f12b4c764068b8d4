/*
 * One search condition on mapping data. The constructor fixes the column, the side (source or
 * target), the column kind and the comparison operator; setters supply the search value. The type
 * constants note which slot each kind reads: value for text and drop-down lists, numbers for
 * codes, ids for ids, and date for dates. Only the identifying parts are final, so one condition
 * can be refilled with new search values.
 */
package kd.fi.v2.fah.sqlbuilder.filter;

import java.io.Serializable;
import java.util.Date;

/**
 * 值映射数据的一个搜索条件：某数据位置（flexFieldNum，或流水号、组织、日期列）按比较符匹配搜索值
 */
public class SimpleQFilterInfo1 implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文本：value 为逗号分隔的多个值，或带 % 的模糊值 */
    public static final String mapColumnType_String = "string";
    /** 编码：numbers 为逗号分隔的编码（值集、科目、现金流量按编码存） */
    public static final String mapColumnType_Number = "number";
    /** ID：ids 为逗号分隔的 id */
    public static final String mapColumnType_Id = "id";
    /** 下拉列表：value 为逗号分隔的选项 */
    public static final String mapColumnType_Downlist = "downlist";
    /** 日期：date */
    public static final String mapColumnType_Date = "date";

    /**
     * The data position searched: a flex column, or one of the serial number, org or date columns.
     */
    private final String flexFieldNum;
    private final String controlNumber;
    /**
     * 1 selects the source rows and 0 the target rows, as with mapvaluetype in the stored mapping
     * rows.
     */
    private final int mapValueType;
    private final String mapColumnType;
    private final String cp;
    /**
     * Comma-separated text; it can also hold a pattern containing % when cp is like.
     */
    private String value;
    /**
     * Comma-separated codes, used for columns stored by code.
     */
    private String numbers;
    private String ids;
    /**
     * Read only for date columns.
     */
    private Date date;

    /**
     * @param mapValueType 1 映射源，0 映射目标
     * @param cp           比较符，见 SimpleQFilter
     */
    public SimpleQFilterInfo1(String flexFieldNum, String controlNumber, int mapValueType, String mapColumnType, String cp) {
        this.flexFieldNum = flexFieldNum;
        this.controlNumber = controlNumber;
        this.mapValueType = mapValueType;
        this.mapColumnType = mapColumnType;
        this.cp = cp;
    }

    public String getFlexFieldNum() {
        return flexFieldNum;
    }

    public String getControlNumber() {
        return controlNumber;
    }

    public int getMapValueType() {
        return mapValueType;
    }

    public String getMapColumnType() {
        return mapColumnType;
    }

    public String getCp() {
        return cp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNumbers() {
        return numbers;
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
