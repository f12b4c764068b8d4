// Stand-in for the voucher-building engine's result (not rebuilt here): an entry of a built voucher.
package kd.fi.ai.mservice.builder.buildresult;

public interface IVoucherEntry {
    long getAccountId();

    void setAccountId(long accountId);

    long getAssgrpId();

    void setAssgrpId(long assgrpId);
}
