// Stand-in for the voucher-building engine (not rebuilt here): what a build makes.
package kd.fi.ai.builder;

public enum BuildVoucherType {
    GLVoucher, BizVoucher, BizAndGLVoucher
}
