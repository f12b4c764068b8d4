// Stand-in for the host platform's multi-language text as the ORM loads it from the tables.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The Simplified Chinese text. */
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }
}
