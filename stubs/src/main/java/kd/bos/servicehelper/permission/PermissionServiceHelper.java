// Stand-in for the host platform's permission service: everything is permitted.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** Whether the user has a permission item on an entity in an org: 1 (permitted). */
    public static int checkPermission(long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    /** Whether the user holds the permission item in the org: always (1). */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return true;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return new ArrayList<>();
            }
        };
    }

    /** The data rule of the user on the entity: the stand-in has none, so it lets every row through. */
    public static kd.bos.orm.query.QFilter getDataPermission(long userId, String appId, String entityNum) {
        return new kd.bos.orm.query.QFilter("1", "=", 1);
    }
}
