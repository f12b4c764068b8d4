// Stand-in for the host platform's permitted-orgs result.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
