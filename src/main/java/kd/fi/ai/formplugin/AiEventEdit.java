/*
 * Checks and reshapes each row of an event import before the platform saves it. beforeImportData
 * validates the required fields, the external data model (it must exist and be enabled, and needs
 * a license when its appversion is "1") and the business unit, cancelling the row at the first
 * failure. It then replaces the model and org numbers with id or number maps, adds the entry count
 * and paging status, and moves the data payload into a JSON string under data_tag. Model, org and
 * license lookups go through ThreadCache, so rows handled in one thread share the results.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * 导入事件前，预先把基础数据查询出来（线程内缓存），后续直接拼接
 */
public class AiEventEdit extends AbstractBillPlugIn {

    /**
     * Key of the per-thread HashMap that holds looked-up org and model rows; entries are prefixed
     * "org_" or "eventclass_", so both kinds share one map without clashing.
     */
    private static final String CACHE_KEY = "AiEventEdit.cacheKey";

    private static final String EVENTCLASS = "eventclass";

    private static final String ORG = "org";

    private static final String EVENTDATA = "data";

    private static final String EVENT_NUMBER = "number";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> eventClassData = e.getSourceData();
        String eventClassNumber = (String)eventClassData.get(EVENTCLASS);
        String orgNumber = (String)eventClassData.get(ORG);
        // 外部数据编码
        String eventNumber = (String)eventClassData.get(EVENT_NUMBER);
        // Each check sets a localized message and cancels the row, then returns, so a row reports
        // only its first failing reason.
        if (StringUtils.isEmpty(eventClassNumber)) {
            e.setCancelMessage(ResManager.loadKDString("外部数据模型不能为空", "AiEventEdit_0", "fi-ai-formplugin",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(orgNumber)) {
            e.setCancelMessage(ResManager.loadKDString("业务单元不能为空", "AiEventEdit_2", "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(eventNumber)) {
            e.setCancelMessage(ResManager.loadKDString("外部数据编码不能为空", "AiEventEdit_4", "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Object eventData = eventClassData.get(EVENTDATA);
        // The payload must be a non-empty Map; a list, string or empty object is rejected the same
        // as a missing one.
        if (null == eventData || !(eventData instanceof Map) || ((Map)eventData).isEmpty()) {
            e.setCancelMessage(ResManager.loadKDString("没有录入数据", "AiEventEdit_5", "fi-ai-formplugin",
                    new Object[0]));
            e.setCancel(true);
            return;
        }

        // 长度校验
        if (eventNumber.length() > 80) {
            e.setCancelMessage(ResManager.loadKDString("外部数据编码长度超过80", "AiEventEdit_6", "fi-ai-formplugin",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject eventClassdDyn = getEventClass(eventClassNumber);
        if (eventClassdDyn == null) {
            e.setCancelMessage(String.format(ResManager.loadKDString("不存在编码为[%s]的外部数据模型", "AiEventEdit_1", "fi-ai-formplugin", new Object[0]), eventClassNumber));
            e.setCancel(true);
            return;
        }
        // 判断外部数据模型是否启用,未启用不支持接入数据
        boolean enable = eventClassdDyn.getBoolean("enable");
        if (!enable) {
            e.setCancelMessage(String.format(ResManager.loadKDString("外部数据模型【%s】已禁用，请启用后再接入数据",
                    "AiEventEdit_8", "fi-ai-formplugin", new Object[0]), eventClassNumber));
            e.setCancel(true);
            return;
        }

        // appversion 为 1 的模型需校验会计事件库许可
        if ("1".equals(eventClassdDyn.getString("appversion")) && !getLicense()) {
            e.setCancelMessage(String.format(ResManager.loadKDString(
                    "没有会计事件库模块许可，请先购买许可", "AiEventEdit_7", "fi-ai-formplugin", new Object[0]),
                    eventClassNumber));
            e.setCancel(true);
            return;
        }

        DynamicObject orgDyn = getOrg(orgNumber);
        if (orgDyn == null) {
            e.setCancelMessage(String.format(ResManager.loadKDString("不存在编码为[%s]的业务单元", "AiEventEdit_3", "fi-ai-formplugin", new Object[0]), orgNumber));
            e.setCancel(true);
            return;
        }
        // The number strings are swapped for maps so the import binds the model by its id and the
        // org by its number.
        Map<String, Object> eventClassMap = new HashMap();
        eventClassMap.put("id", eventClassdDyn.getLong("id"));
        e.getSourceData().put(EVENTCLASS, eventClassMap);
        e.getSourceData().put("versionnum", eventClassdDyn.getInt("versionnum"));
        Map<String, Object> orgMap = new HashMap();
        orgMap.put("number", orgNumber);
        e.getSourceData().put(ORG, orgMap);
        // Counted before the data field is cleared below; both use the same map object.
        int maxEntrySize = getMaxEntrySize((Map<String, Object>)eventData, eventClassdDyn);
        e.getSourceData().put("entrycount", maxEntrySize);
        // The raw payload is removed from the import source, and its content is kept only as the
        // data_tag JSON.
        e.getSourceData().put(EVENTDATA, null);
        Object paging = eventClassData.get("paging");
        // A value that parses as true, or exactly "uncommit", gives the not-committed status; a
        // missing value, "false" or anything else gives committed. For example, "TRUE" gives
        // NO_COMMIT and "yes" gives COMMIT.
        if (paging != null
                && (Boolean.parseBoolean(paging.toString()) || "uncommit".equals(paging.toString()))) {
            e.getSourceData().put("paging", EventPagingEnum.NO_COMMIT.getStatus());
        } else {
            e.getSourceData().put("paging", EventPagingEnum.COMMIT.getStatus());
        }
        // 是否保存默认值
        Object saveDefault = eventClassData.get("savedefault");
        // The flag is written into the payload map itself, so it ends up inside the data_tag JSON
        // rather than as its own source field.
        if (saveDefault != null) {
            ((Map)eventData).put("savedefault", Boolean.parseBoolean(saveDefault.toString()));
        }

        e.getSourceData().put("data_tag", SerializationUtils.toJsonString(eventData));
    }

    private DynamicObject getOrg(String orgNumber) {
        String cacheKey = "org_" + orgNumber;
        // Only the id column is queried; the key argument is ignored because the lambda captures
        // orgNumber.
        Function<String, DynamicObject> queryFunction = k -> QueryServiceHelper.queryOne("bos_org",
                "id", new QFilter("number", "=", orgNumber).toArray());
        return getOrgOrModelFromCache(cacheKey, queryFunction);
    }

    private DynamicObject getEventClass(String eventClassNumber) {
        String cacheKey = "eventclass_" + eventClassNumber;
        Function<String, DynamicObject> queryFunction = k -> DataModelDaoImpl.queryDataModelByNumberCommon(eventClassNumber);
        return getOrgOrModelFromCache(cacheKey, queryFunction);
    }

    private boolean getLicense() {
        String cacheKey = "license_fah";
        // While the entry stays in ThreadCache, the license service is called at most once per
        // thread.
        return (Boolean)ThreadCache.get(cacheKey, LicenseUtil::hasFahLicense);
    }

    private DynamicObject getOrgOrModelFromCache(String cacheKey,
        Function<String, DynamicObject> queryFunction) {
        // HashMap.computeIfAbsent does not store a null result, so a number with no matching org
        // or model is queried again for every row that names it.
        HashMap<String, DynamicObject> orgOrModelCache = (HashMap)ThreadCache.get(CACHE_KEY,
            HashMap::new);
        return orgOrModelCache.computeIfAbsent(cacheKey, queryFunction);
    }

    /**
     * 取最多的分录数
     */
    private int getMaxEntrySize(Map<String, Object> data, DynamicObject eventClassdDyn) {
        // The result is 0 unless the model row's fieldtype is "entry". In that case it is the size
        // of the list stored under the model's fieldname. For example, fieldname "items" with data
        // {"items":[a,b,c]} gives 3, and a missing or empty list gives 0.
        int size = 0;
        List<String> entryNames = new ArrayList();
        if ("entry".equals(eventClassdDyn.getString("fieldtype"))) {
            entryNames.add(eventClassdDyn.getString("fieldname"));
        }
        if (entryNames.isEmpty()) {
            return size;
        }
        for (String entryName : entryNames) {
            if (data != null && data.containsKey(entryName)) {
                List<Object> list = (List)data.get(entryName);
                if (list != null && !list.isEmpty()) {
                    size = size > list.size() ? size : list.size();
                }
            }
        }
        return size;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
}
