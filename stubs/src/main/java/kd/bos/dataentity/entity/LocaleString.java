// Stand-in for the host platform's multi-language text: one text per language, the current one by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** A text in one language. */
    public LocaleString(String locale, String value) {
        put(locale, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    public String getLocaleValue() {
        String v = get(DEFAULT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
