/*
 * Acquires and releases data-mutex locks on external-data keys of one entity. All locks share one
 * group, so the different event operations exclude each other.
 */
package kd.fi.ai.dap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.mutex.DataMutex;

/**
 * 外部数据（事件）互斥锁：生成凭证、重新导入、失效等操作共用同一把锁
 */
public class MutexRequireUtil {

    /** 锁的操作分组，生成凭证与其他事件操作互斥 */
    private static final String GROUP_ID = "dap_event";

    /**
     * 逐个申请锁，返回申请成功的key；未申请到的key不在返回结果中
     */
    public static Set<Object> eventRequireMutex(String entityNumber, Collection<String> keys) {
        Set<Object> locked = new HashSet<>(keys.size());
        // A new DataMutex is created for each call and closed by try-with-resources. A key whose
        // require returns false is left out, so callers must act only on the returned set and
        // release only those keys.
        try (DataMutex mutex = DataMutex.create()) {
            for (String key : keys) {
                if (mutex.require(key, entityNumber, GROUP_ID)) {
                    locked.add(key);
                }
            }
        }
        return locked;
    }

    /**
     * 释放申请到的锁
     */
    public static void batchReleaseForScheme(Collection<?> keys, String entityNumber) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            for (Object key : keys) {
                // Keys are turned into text with String.valueOf, which matches the String keys
                // locked by eventRequireMutex.
                mutex.release(String.valueOf(key), entityNumber, GROUP_ID);
            }
        }
    }
}
