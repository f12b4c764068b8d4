// Stand-in for the host platform's local memory cache: an in-process map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void remove(String key) {
        values.remove(key);
    }
}
