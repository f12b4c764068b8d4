// Stand-in for the host platform's availability policy of a distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean writeRetry, boolean readRetry) {
    }
}
