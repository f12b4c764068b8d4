// Stand-in for the finance base data's exchange rate types: direct or indirect quotation.
package kd.fi.bd.rate;

public enum RateType {
    DIRECT_RATE("0"), INDIRECT_RATE("1");

    private final String strValue;

    RateType(String strValue) {
        this.strValue = strValue;
    }

    public String getStrValue() {
        return strValue;
    }
}
