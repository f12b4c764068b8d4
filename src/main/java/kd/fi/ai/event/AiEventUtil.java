/*
 * Reads the voucher links of external data from ai_daptracker. For each matching row it returns
 * the source bill id, the voucher id and the org.
 */
package kd.fi.ai.event;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;

/**
 * 会计事件（外部数据）与凭证的关联
 */
public class AiEventUtil {

    private static final String SELECT = "sourcebillid,voucherid,org";

    /**
     * 一条外部数据的凭证关联（ai_daptracker）
     */
    public static DynamicObjectCollection queryDapRelationById(Long id) {
        // A single id is first grouped by its bill type and then handled by the multi-group query.
        return queryDapRelationByIds(ExtDataQueryHelper.groupByBillType(Collections.singletonList(id)));
    }

    /**
     * 按单据类型分组的外部数据的凭证关联，各组的结果依次合并
     */
    public static DynamicObjectCollection queryDapRelationByIds(Map<String, List<Long>> billTypeGroup) {
        // Stays null when the map is empty, so callers get null rather than an empty collection
        // when there are no groups.
        DynamicObjectCollection result = null;
        for (Map.Entry<String, List<Long>> group : billTypeGroup.entrySet()) {
            // Runs one query per bill type, filtered on that type and the group's ids, so N groups
            // cost N queries.
            DynamicObjectCollection rows = QueryServiceHelper.query("ai_daptracker", SELECT,
                    new QFilter[]{new QFilter("billtype", "=", group.getKey()), new QFilter("sourcebillid", "in", group.getValue())});
            if (result == null) {
                result = rows;
            } else {
                // The rows of later groups are appended to the first group's collection, which
                // grows in place.
                result.addAll(rows);
            }
        }
        return result;
    }
}
