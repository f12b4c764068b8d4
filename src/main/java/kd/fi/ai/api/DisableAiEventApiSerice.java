package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * 外部数据失效-插件
 * 失效规则:1. 外部数据未生成凭证，直接失效
 * 		 2. 外部数据已生成凭证，不能失效
 */
public class DisableAiEventApiSerice extends AbstractBillWebApiPlugin {

	private static final String EVENTCLASS = "eventclass";// 外部数据模型参数名称
	private static final String EVENTIDS = "eventids";// 外部数据编码参数名称

	/**
	 * Rejects the request unless eventclass is non-empty and eventids has at least one entry; only
	 * events of that model with status "1" are loaded, so numbers not matching are silently
	 * ignored.
	 */
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		String eventclass = (String) params.get(EVENTCLASS);
		if (StringUtils.isEmpty(eventclass)) {
			return ApiResult.fail(ResManager.loadKDString("\u5916\u90e8\u6570\u636e\u6a21\u578b\u4e3a\u7a7a", "DisableAiEventApiSerice_0", "fi-ai-formplugin"));
		}
		@SuppressWarnings("unchecked")
		List<String> eventIdList = (List<String>) params.get(EVENTIDS);
		if (eventIdList == null || eventIdList.isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("\u5916\u90e8\u6570\u636e\u7f16\u7801\u4e3a\u7a7a", "DisableAiEventApiSerice_1", "fi-ai-formplugin"));
		}
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("eventclass.number", "=", eventclass));
		qFilters.add(new QFilter("number", "in", eventIdList));
		qFilters.add(new QFilter("status", "=", "1"));
		DynamicObject[] eventDyns = BusinessDataServiceHelper.load("ai_event", "id,number,status,eventclass", qFilters.toArray(new QFilter[0]));
		if (eventDyns == null || eventDyns.length == 0) {
			return ApiResult.fail(ResManager.loadKDString("\u6ca1\u6709\u53ef\u5931\u6548\u7684\u5916\u90e8\u6570\u636e", "DisableAiEventApiSerice_2", "fi-ai-formplugin"));
		}
		// map keys loaded ids to numbers for the messages and the update calls; keys uses model
		// masterid plus number as the mutex key, so the same number under two models locks
		// separately.
		Map<Long, String> map = new HashMap<>(eventDyns.length);
		Map<String, String> keys = new HashMap<>(eventDyns.length);
		for (DynamicObject eventDyn : eventDyns) {
			map.put(eventDyn.getLong("id"), eventDyn.getString("number"));
			keys.put(eventDyn.getString("eventclass.masterid") + eventDyn.getString("number"),
					eventDyn.getString("number"));
		}
		// The whole lock set is released in finally even when some keys were not acquired, so
		// every return path below must stay inside the try.
		Set<Object> lockedIds = MutexRequireUtil.eventRequireMutex("ai_event",
				keys.keySet());
		try {
			// Fewer locks than keys means another operation holds at least one event; only the
			// first unlocked number found is reported.
			if (lockedIds.size() < keys.size()) {
				String unlockDataNumber = "";
				for (Map.Entry<String, String> keyEntry : keys.entrySet()) {
					if (!lockedIds.contains(keyEntry.getKey())) {
						unlockDataNumber = keyEntry.getValue();
						break;
					}
				}
				return ApiResult.fail(String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a[%s]\u7684\u5916\u90e8\u6570\u636e\u6b63\u5728\u8fdb\u884c\u751f\u6210\u51ed\u8bc1\u6216\u91cd\u65b0\u5bfc\u5165\u7b49\u5176\u4ed6\u64cd\u4f5c",
						"DisableAiEventApiSerice_5", "fi-ai-formplugin"), unlockDataNumber));
			}

			// 查询凭证是否存在，存在凭证或被删除过，均不能失效
			Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(map.keySet());
			DynamicObjectCollection daptrackers = AiEventUtil.queryDapRelationByIds(billTypeGroup);
			if (daptrackers != null && !daptrackers.isEmpty()) {
				return ApiResult.fail(String.format(
						ResManager.loadKDString("\u7f16\u7801\u4e3a[%s]\u7684\u5916\u90e8\u6570\u636e\u5df2\u751f\u6210\u51ed\u8bc1,\u4e0d\u80fd\u5931\u6548", "DisableAiEventApiSerice_3", "fi-ai-formplugin"),
						map.get(daptrackers.get(0).getLong("sourcebillid"))));
			}
			// The model kind is read from the first group only, so all ids are assumed to share
			// one bill type.
			boolean isNewExtDataModel = !"ai_event".equals(billTypeGroup.keySet().iterator().next());
			// requiresNew gives the four updates their own transaction; any failure marks it for
			// rollback and rethrows, so no partial expiry is committed.
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					// 失效头
					ExtDataSaveHelper.updateToExpired(map.keySet());
					if (isNewExtDataModel) {
						// 失效旧分录
						ExtDataSaveHelper.updateToExpired(DataModelDaoImpl.getTableName(eventclass), eventIdList);
					}
					// 删除 未生成凭证标识及关联凭证的新影像单据
					ExtDataSaveHelper.deleteBlock(map.keySet());
					// 删除 影像单据 分录数据
					ExtDataSaveHelper.deleteUnfinishedEntryData(map.keySet(), eventclass, isNewExtDataModel);
				} catch (Exception e) {
					txHandle.markRollback();
					throw e;
				}
			}
			return ApiResult.success(ResManager.loadKDString("\u5931\u6548\u6210\u529f", "DisableAiEventApiSerice_4", "fi-ai-formplugin"));
		} finally {
			MutexRequireUtil.batchReleaseForScheme(lockedIds, "ai_event");
		}
	}
}
