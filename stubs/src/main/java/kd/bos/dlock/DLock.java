// Stand-in for the host platform's distributed lock: an in-process lock by key.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    /** Takes the lock unless someone holds it. */
    public boolean tryLock() {
        locked = HELD.add(key);
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
