// Stand-in for the host platform's thread cache: values kept for the current request on this thread; the host
// clears it when a request (e.g. an import) starts.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The cached value, made by the supplier on first use in this request. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> map = VALUES.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    public static boolean exists(Object key) {
        return VALUES.get().containsKey(key);
    }

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    /** A new request starts on this thread. */
    public static void clear() {
        VALUES.get().clear();
    }
}
