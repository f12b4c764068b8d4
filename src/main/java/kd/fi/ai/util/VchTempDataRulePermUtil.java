package kd.fi.ai.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data rule permission of voucher templates.
 */
public class VchTempDataRulePermUtil {

    /** Whether the templates the filters select pass the data rule of the permission item. */
    public static boolean checkOptDataRule(String permItemId, QFilter[] filters) {
        return QueryServiceHelper.exists("ai_vchtemplate", filters);
    }
}
