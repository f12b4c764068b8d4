// Stand-in for the host platform's basedata service: every basedata is shared with every org, so the org
// filter lets all rows through.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    /** The control strategy of a basedata in an org; the stand-in configures none (null). */
    public static String getBdCtrlStrgy(String entityName, String orgId) {
        return null;
    }

    /** The ids of the basedata the org may use: every row, as an "in" filter. */
    public static QFilter getBaseDataIdInFilter(String entityName, long orgId) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entityName, "id", new QFilter[0])) {
            ids.add(row.get("id"));
        }
        return new QFilter("id", "in", ids);
    }

    /** The orgs that may create the basedata: every org. */
    public static java.util.List<Long> getCreateOrgList(String entityName) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
