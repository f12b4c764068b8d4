/*
 * Small null-tolerant string helpers for emptiness, equality, taking the first or last segment,
 * and joining.
 */
package kd.fi.v2.fah.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 为null，或转成字符串后为空串
     */
    public static boolean isEmpty(Object value) {
        // Any object counts, judged by toString, so an object whose toString is empty is also
        // empty.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * 两个字符串相同（都为 null 也算相同）
     */
    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 按分隔符取首段（header 为 true）或末段；没有分隔符时为原串
     */
    public static String getHeaderOrTailWord(String value, char separator, boolean header) {
        if (value == null) {
            return null;
        }
        int index = header ? value.indexOf(separator) : value.lastIndexOf(separator);
        if (index < 0) {
            return value;
        }
        // For "a.b.c" with '.', the header is "a" and the tail is "c"; a trailing separator gives
        // an empty tail.
        return header ? value.substring(0, index) : value.substring(index + 1);
    }

    /**
     * 以分隔符连接各项，null 项为空串
     */
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives an empty string, and no separator precedes the first item.
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i] == null ? "" : items[i]);
        }
        return sb.toString();
    }
}
