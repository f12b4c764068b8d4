/*
 * Resolves which entity supplies the values of an accounting-dimension type, based on its
 * valuetype field.
 */
package kd.fi.ai.constant;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算维度（类型）常量
 */
public class AsstDimConstant {

    /**
     * 核算维度取值的实体：基础资料类型（valuetype 为 "1"）取值来源的编码，辅助资料类型（"2"）为辅助资料明细；
     * 其他类型或没有取值来源时为 null
     */
    public static String getAsstactTypeEntityNumber(DynamicObject asstactType) {
        String valueType = asstactType.getString("valuetype");
        if ("2".equals(valueType)) {
            return "bos_assistantdata_detail";
        }
        // For any valuetype other than "1" or "2", valuesource is never read, so the result is
        // null.
        DynamicObject valueSource = "1".equals(valueType) ? asstactType.getDynamicObject("valuesource") : null;
        return valueSource == null ? null : valueSource.getString("number");
    }
}
