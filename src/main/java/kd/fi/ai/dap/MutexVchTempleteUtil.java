package kd.fi.ai.dap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Edit locks of voucher templates: one user at a time edits a template; the holder of each lock is
 * kept so that others can be told who edits it.
 */
public class MutexVchTempleteUtil {
    private static final String GROUP_ID = "modify";
    /**
     * Holders are kept only in this process's memory, so a lock taken in another process shows no
     * holder here.
     */
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    /**
     * For example, ("tpl", 42) gives "tpl#42".
     */
    private static String holderKey(String entityNumber, Object pk) {
        return entityNumber + "#" + pk;
    }

    /** Locks the templates for the current user; returns the ids locked. */
    public static Set<Long> requireMutex(String entityNumber, Set<Long> ids, int timeoutSeconds) {
        Set<Long> locked = new HashSet<>(ids.size());
        String userId = RequestContext.get().getUserId();
        try (DataMutex mutex = DataMutex.create()) {
            for (Long id : ids) {
                if (mutex.require(String.valueOf(id), entityNumber, GROUP_ID)) {
                    // The holder is recorded only when the lock is won, so an id that was refused
                    // keeps its earlier holder.
                    HOLDERS.put(holderKey(entityNumber, id), userId);
                    locked.add(id);
                }
            }
        }
        return locked;
    }

    public static void batchRelease(String entityNumber, Set<Long> ids) {
        try (DataMutex mutex = DataMutex.create()) {
            for (Long id : ids) {
                mutex.release(String.valueOf(id), entityNumber, GROUP_ID);
                // The holder entry is dropped whether or not the release succeeded.
                HOLDERS.remove(holderKey(entityNumber, id));
            }
        }
    }

    /** The id and name of the user who holds the template's lock; empty when nobody holds it. */
    public static HashMap<String, String> getPseron(String entityNumber, Long id) {
        HashMap<String, String> person = new HashMap<>(2);
        String userId = HOLDERS.get(holderKey(entityNumber, id));
        if (userId == null) {
            return person;
        }
        person.put("id", userId);
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name",
                new QFilter("id", "=", Long.valueOf(userId)).toArray());
        // A user that no longer exists gives an empty name, not null.
        person.put("name", user == null ? "" : user.getString("name"));
        return person;
    }
}
