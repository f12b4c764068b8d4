/*
 * Groups external data ids by the bill type used to open them, reading each record's model number
 * and app version from ai_event. Null or empty input yields an empty map.
 */
package kd.fi.v2.fah.dao.biz;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * 外部数据查询
 */
public class ExtDataQueryHelper {

    /**
     * 外部数据id按单据类型分组：旧版模型的数据为 ai_event，新版模型的数据为模型的元数据标识
     */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> ids) {
        Map<String, List<Long>> groups = new HashMap<>(4);
        if (ids == null || ids.isEmpty()) {
            return groups;
        }
        // The new-version code 1 is compared as the text "1" against the app version read by the
        // query.
        String newApp = String.valueOf(AppVersionEnum.NEW_APP.getCode());
        for (DynamicObject event : QueryServiceHelper.query("ai_event", "id,eventclass.number modelnumber,eventclass.appversion appversion",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            String billType = newApp.equals(event.getString("appversion"))
                    ? DataModelDaoImpl.getMetaEntityNumber(event.getString("modelnumber")) : "ai_event";
            groups.computeIfAbsent(billType, key -> new LinkedList<>()).add(event.getLong("id"));
        }
        return groups;
    }
}
