/*
 * Looks up voucher numbers for a set of business bills of one bill type and returns them as a web
 * API result. Tracker rows in ai_daptracker give the voucher id for each source bill. Vouchers are
 * then read from an entity resolved by a dispatched service, limited to the account book type
 * whose accounttype is "1", and joined back to the tracker rows. A match returns a list of
 * single-entry maps from source bill id to voucher number. No match returns success with a
 * message, any exception returns failure, and every data set that was opened is closed in finally.
 */
package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据单据id和单据类型查询业务单据对应的凭证编号
 */
public class QueryGlVoucherApiService extends AbstractBillWebApiPlugin {

	private static final String SOURCEBILLID = "sourcebillid";
	private static final String BILLTYPE = "billtype";

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// Declared outside try so the finally block can close whichever were opened; ones never
		// assigned stay null and are skipped by closeDataSets.
		DataSet dapDataSet = null;
		DataSet copyDataSet = null;
		DataSet voucherDataSet = null;
		DataSet dataSet = null;
		try {
			String billtype = (String) params.get(BILLTYPE);
			if (StringUtils.isEmpty(billtype)) {
				return ApiResult.fail(ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "QueryGlVoucherApiService_01", "fi-ai-formplugin"));
			}
			@SuppressWarnings("unchecked")
			List<Long> sourcebillList = (List<Long>) params.get(SOURCEBILLID);
			// An empty id list fails before any query; a missing list throws NullPointerException,
			// which the catch below turns into the generic failure.
			if (sourcebillList.isEmpty()) {
				return ApiResult.fail(ResManager.loadKDString("\u5355\u636eid\u4e0d\u80fd\u4e3a\u7a7a\u3002", "QueryGlVoucherApiService_02", "fi-ai-formplugin"));
			}
			// 过滤条件
			QFilter sourcebillFilter = new QFilter(SOURCEBILLID, "in", sourcebillList);
			QFilter billTypeFilter = new QFilter(BILLTYPE, "=", billtype);
			// 查询对应业务单据关联的凭证id
			dapDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker",
					"sourcebillid sourcebillid,voucherid voucherid", new QFilter[] { sourcebillFilter, billTypeFilter },
					null);
			if (!dapDataSet.isEmpty()) {
				// 凭证id
				List<Long> list = new ArrayList<>(8);
				// The ids are read from a copy so that dapDataSet is still available for the join
				// further down.
				copyDataSet = dapDataSet.copy();
				for (Row row : copyDataSet) {
					list.add(row.getLong("voucherid"));
				}
				if (!list.isEmpty()) {
					QFilter voucherFilter = new QFilter("id", "in", list);
					// Only the book type with accounttype "1" is used; if none exists the method
					// falls through to the no-data message.
					DynamicObject bookTypeObject = BusinessDataServiceHelper.loadSingle("bd_accountbookstype", "id",
							new QFilter[] { new QFilter("accounttype", "=", "1") });
					if (bookTypeObject != null) {
						Long bookTypeId = bookTypeObject.getLong("id");
						QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
						// 获取凭证动态实体
						String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai",
								"BuildVoucherService", "getVoucherEntity", new Object[] { list.get(0) });
						voucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
								"id voucherId,billno billno", new QFilter[] { voucherFilter, bookTypeFilter }, null);
						// 组装返回结果
						dataSet = dapDataSet.join(voucherDataSet).on("voucherid", "voucherId")
								.select(new String[] { "sourcebillid", "billno" }).finish();
						if (!dataSet.isEmpty()) {
							List<HashMap<Long, String>> data = new ArrayList<>(8);
							for (Row row : dataSet) {
								// One map per row, so a bill linked to two vouchers gives two
								// maps, e.g. [{101:"V1"},{101:"V2"}], rather than one value
								// overwriting the other.
								HashMap<Long, String> map = new HashMap<>(1);
								map.put(row.getLong("sourcebillid"), row.getString("billno"));
								data.add(map);
							}
							return ApiResult.success(data);
						}
					}
				}
			}
			// Reached when the tracker query, the book type lookup or the join finds nothing; this
			// is still reported as success.
			return ApiResult.success(ResManager.loadKDString("\u67e5\u8be2\u4e0d\u5230\u6570\u636e\u3002", "QueryGlVoucherApiService_03", "fi-ai-formplugin"));
		} catch (Exception e) {
			// Any exception, including a failed cast of either parameter, becomes this generic
			// failure and the cause is not kept.
			return ApiResult.fail(ResManager.loadKDString("\u670d\u52a1\u5f02\u5e38\u3002", "QueryGlVoucherApiService_04", "fi-ai-formplugin"));
		} finally {
			// Closed in reverse order of creation.
			closeDataSets(dataSet, voucherDataSet, copyDataSet, dapDataSet);
		}
	}

	private static void closeDataSets(DataSet... dataSets) {
		for (DataSet ds : dataSets) {
			if (ds != null) {
				ds.close();
			}
		}
	}
}
