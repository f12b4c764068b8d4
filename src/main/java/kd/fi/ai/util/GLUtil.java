/*
 * Passes objects through form parameters as Base64 text, and classifies accounts by their type
 * code and cash flags. A null object gives null text, and null or empty text gives back null.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 总账通用工具
 */
public class GLUtil {

    /**
     * 序列化对象（Base64），用于在表单参数中传递
     */
    public static String toSerializedString(Object obj) {
        return obj == null ? null : SerializationUtils.serializeToBase64(obj);
    }

    /**
     * 还原表单参数中传递的序列化对象（Base64）
     */
    public static Object fromSerializedString(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(str);
    }

    /**
     * 是否损益类科目：科目类型为损益（6）
     */
    public static boolean isPLAcct(kd.bos.dataentity.entity.DynamicObject account) {
        return "6".equals(account.getString("accounttype.accounttype"));
    }

    /**
     * 是否现金类科目：现金、银行或现金等价物科目
     */
    public static boolean isCashAcct(kd.bos.dataentity.entity.DynamicObject account) {
        // Any one of the three flags makes the account count as cash.
        return account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent");
    }
}
