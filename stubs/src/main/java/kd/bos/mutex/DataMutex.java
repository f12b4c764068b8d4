// Stand-in for the host platform's data mutex: in-process locks on (entity, data id, operation group).
package kd.bos.mutex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements AutoCloseable {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String lockKey(String dataObjId, String entityKey, String groupId) {
        return entityKey + "/" + groupId + "/" + dataObjId;
    }

    /** Takes the lock; false when someone holds it already. */
    public boolean require(String dataObjId, String entityKey, String groupId) {
        return LOCKS.add(lockKey(dataObjId, entityKey, groupId));
    }

    public boolean release(String dataObjId, String entityKey, String groupId) {
        return LOCKS.remove(lockKey(dataObjId, entityKey, groupId));
    }

    @Override
    public void close() {
    }
}
