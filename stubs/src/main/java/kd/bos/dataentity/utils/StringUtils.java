// Stand-in for the host platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The texts of the items joined by the separator; null items are left out. */
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (item != null) {
                sb.append(sb.length() == 0 ? "" : separator).append(item);
            }
        }
        return sb.toString();
    }

    /** The parts of the text between the separator's characters, empty parts left out. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(s, separatorChars);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }
}
