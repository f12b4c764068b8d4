// Stand-in for the accounting-integration extension's cache modules: the regions of its shared caches.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
    GenerateVoucherTaskProcess
}
