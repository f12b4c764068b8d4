// Stand-in for the voucher-building engine's context type: how the vouchers of a template are collected.
package kd.fi.ai.builder;

public enum GLVoucherUnionType {
    Single(0),
    UnionAll(1),
    UnionByFields(2);

    private final int value;

    GLVoucherUnionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
