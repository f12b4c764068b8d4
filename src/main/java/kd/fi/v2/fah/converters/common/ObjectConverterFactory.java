/*
 * Converts loosely typed values to boxed Long, String, Character, Byte, Integer or Boolean,
 * mapping null, and for most targets blank text, to null.
 */
package kd.fi.v2.fah.converters.common;

/**
 * 对象类型转换
 */
public class ObjectConverterFactory {

    /**
     * 转为长整数：数值取其值，文本按十进制解析；null 或空文本得 null
     */
    public static Long getLong(Object value) {
        if (value instanceof Number) {
            // Fractions are cut off, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String text = value == null ? null : value.toString().trim();
        // Non-numeric text such as "12a" throws NumberFormatException.
        return text == null || text.isEmpty() ? null : Long.valueOf(text);
    }

    /**
     * 转为文本：null 得 null
     */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 转为字符：取值文本的首个字符，如 (byte) 1 得 '1'；null 或空文本得 null
     */
    public static Character getCharacter(Object value) {
        if (value instanceof Character) {
            return (Character) value;
        }
        String text = value == null ? null : value.toString();
        // Only the first character is kept, so 12 gives '1'; the text is not trimmed, so " x"
        // gives a space.
        return text == null || text.isEmpty() ? null : text.charAt(0);
    }

    /**
     * 转为字节：数值取其值，文本按十进制解析；null 或空文本得 null
     */
    public static Byte getByte(Object value) {
        if (value instanceof Number) {
            // Numbers are narrowed without a range check, so a Long 300 gives 44, whereas the text
            // "300" throws NumberFormatException.
            return ((Number) value).byteValue();
        }
        String text = value == null ? null : value.toString().trim();
        return text == null || text.isEmpty() ? null : Byte.valueOf(text);
    }

    /**
     * 转为整数：数值取其值，文本按十进制解析；null 或空文本得 null
     */
    public static Integer getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? null : value.toString().trim();
        return text == null || text.isEmpty() ? null : Integer.valueOf(text);
    }

    /**
     * 转为布尔：文本 "true" 或 "1" 为真；null 得 null
     */
    public static Boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        // Any other text, such as "yes", "0" or blank text, gives false rather than null.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
