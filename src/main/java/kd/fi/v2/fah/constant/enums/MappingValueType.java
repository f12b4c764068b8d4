/*
 * Gives the stored integer for each mapping data direction: 0 for output targets, 1 for input
 * sources.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 映射数据的类型：映射目标（输出）或映射源（输入），code 为 t_fah_flex_mapval.fmapvaluetype 和结构属性的 fieldusagetype
 */
public enum MappingValueType {
    OUTPUT(0),
    INPUT(1);

    private final int code;

    MappingValueType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
