// Stand-in for the voucher-building engine's context type: the order of a voucher's entries.
package kd.fi.ai.builder;

public enum VCHEntryOrder {
    FirstDebit(1),
    TemplateOrder(2),
    OriginalOrder(3);

    private final int value;

    VCHEntryOrder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
