package kd.fi.ai.util;

import java.util.Arrays;

import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Data rule permission of voucher templates.
 */
public class VchTempDataRulePermUtil {

    /**
     * Whether the templates the filters select pass the user's data rule: the rule refuses only the templates it
     * leaves out, so nothing selected passes.
     */
    public static boolean checkOptDataRule(String permItemId, QFilter[] filters) {
        // The data rule is looked up under the app "iep" for the form "ai_vchtemplate".
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        // copyOf leaves the caller's array as it is and adds one empty slot at the end for the
        // rule filter.
        QFilter[] inRule = Arrays.copyOf(filters, filters.length + 1);
        inRule[filters.length] = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), appId, "ai_vchtemplate");
        // The result is true only if the rule removes none of the selected rows. Five selected and
        // five left gives true; five and four gives false. An empty selection gives 0 == 0, which
        // is true.
        return QueryServiceHelper.query("ai_vchtemplate", "id", filters).size()
                == QueryServiceHelper.query("ai_vchtemplate", "id", inRule).size();
    }
}
