// Stand-in for the voucher-building engine's cache helper (kd.fi.ai.mservice.builder, not rebuilt here): only
// the org that the application home keeps for the current user, in process.
package kd.fi.ai.mservice.builder.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class CacheHelper {
    private static final Map<String, String> ORGS = new ConcurrentHashMap<>();

    /** The org id (as text) kept under the key for the current user, or null. */
    public static String getOrg(String key) {
        return ORGS.get(RequestContext.get().getUserId() + "/" + key);
    }

    /** The application home keeps the org the user chose. */
    public static void putOrg(String key, String orgId) {
        ORGS.put(RequestContext.get().getUserId() + "/" + key, orgId);
    }
}
