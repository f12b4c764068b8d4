// Stand-in for part of the voucher-building engine's micro-service (not rebuilt here): the entity that
// holds a voucher. The stand-in knows one voucher entity, gl_voucher.
package kd.fi.ai.mservice;

public class BuildVoucherServiceImpl {
    public String getVoucherEntity(Object voucherId) {
        return "gl_voucher";
    }
}
