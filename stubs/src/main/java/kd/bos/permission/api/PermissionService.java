// Stand-in for the host platform's permission service: every permission is granted.
package kd.bos.permission.api;

public class PermissionService {
    public int checkPermission(long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        return 1;
    }
}
