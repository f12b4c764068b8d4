// Stand-in for the accounting-integration extension's distributed cache: text values by key.
package kd.bos.ext.fi.ai.dap.cache;

public interface DistributeCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
