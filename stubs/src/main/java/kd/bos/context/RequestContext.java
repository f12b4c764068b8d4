// Stand-in for the host platform's request context: the current user and org, from the system properties
// kd.user.id, kd.user.name and kd.org.id.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserName() {
        return System.getProperty("kd.user.name", "administrator");
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("kd.org.id", "1"));
    }

    public static RequestContext getOrCreate() {
        return get();
    }
}
