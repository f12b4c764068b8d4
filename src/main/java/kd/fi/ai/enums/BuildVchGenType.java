package kd.fi.ai.enums;

/**
 * When the vouchers of receipt and payment bills are made: at once (on the chosen operation) or
 * afterwards.
 */
public enum BuildVchGenType {
    /**
     * The stored values are "1" and "2"; compare with getValue(), not the constant name.
     */
    NOW("1"),
    AFTER("2");

    private final String value;

    BuildVchGenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
