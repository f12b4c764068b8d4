/*
 * Drives a voucher-report list: it hides a data-check button until the client reports the shift+m
 * shortcut, opens a list of one report's detail entries, and turns hyperlink clicks on four
 * columns into views of the report, its general-ledger voucher, its source bill or its voucher
 * template. Each hyperlink branch maps the clicked row index to a primary key through
 * getSelectRowId, reloads the report through BuildReportReader and then opens a form. The voucher
 * and source-bill links go through showBillFormEditForm, which reloads the target and checks view
 * permission in getTipMsg. When that check fails, it throws a business exception. setShortCuts
 * must run in afterCreateNewData before customEvent can receive the shortcut.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;
import kd.fi.ai.formplugin.dao.GlVoucherReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

/**
 *  凭证报告列表
 */
public class AiNewBuildReportList extends LogBillListPlugin {

    private Log logger = LogFactory.getLog(AiNewBuildReportList.class);
    
	private static final String FormKey_GLVOUCHER = "gl_voucher";
    
	private static final String Key_ShowDetail = "showdetail";// 查看明细分录
	
	private static final String Key_Check = "check";// 校验数据
	
	/**
	 * Buttons hidden when the list is created and shown again by the shortcut; afterCreateNewData
	 * and customEvent both use this array, so they act on the same set.
	 */
	private final static String[] hideBtns = { Key_Check };
	
    /**
     * 设置快捷键并隐藏校验按钮
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 调用父类
        super.afterCreateNewData(e);
        
        // 设置快捷键
		setShortCuts();
		
		// 隐藏校验按钮
		getView().setVisible(false, hideBtns);
    }

	/**
	 * 设置快捷键
	 */
	private void setShortCuts() {
		// Builds the client action payload: an outer array holding one array with a single keyUp
		// shift+m spec, sent under the action name setShortCuts; the client reports the key press
		// back through customEvent.
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp");
		// 设置快捷键
		item.put("shortCuts", "shift+m");
		arrayItem.add(item);
		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);

	}
	
    /**
     * 快捷键事件监听
     */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String eventName = e.getEventName();
		// Only the shortcut event is acted on; any other custom event gets just the parent's
		// handling.
		if (eventName.equalsIgnoreCase("shortCuts")) {
			//键盘事件【 shift、m 】key= [16,77]
			String key = e.getEventArgs();
			//按下 同时 抬起
			if("[16,77]".equals(key)) {
				getView().setVisible(true, hideBtns);
			}
		}
	}
	
	/**
	 * Handles two toolbar items: the check item, matched by item key, opens the data-check form
	 * modally; the detail item, matched by operation key, needs exactly one selected report. Zero
	 * selected rows does nothing, more than one shows a tip, and a report with no entries shows a
	 * tip and stops.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getOperationKey();
		ListView view = (ListView) this.getView();
		ListSelectedRowCollection selectedRows = view.getSelectedRows();
		String itemKey = evt.getItemKey();

		if (Key_Check.equals(itemKey)) {
			// 校验数据
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ai_checkdata");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setParentPageId(this.getView().getPageId());
			this.getView().showForm(showParameter);
		} else if (Key_ShowDetail.equals(key) && selectedRows != null) {
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量查看。", "AiNewBuildReportList_01",
						"fi-ai-formplugin", new Object[] {}));
				return;
			} else if (selectedRows.size() == 1) {
				// 获得凭证报告ID
				Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();

				Set<Long> pks = new HashSet<>();

				// Collects the id of every entry whose buildreportheadid equals the selected
				// report id; the set drops any duplicate ids.
				DynamicObjectCollection collection = QueryServiceHelper.query("ai_newbuildreportentry", "id",
						new QFilter[] { new QFilter("buildreportheadid", "=", id) });
				if (collection == null || collection.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("没有明细分录。",
							"AiNewBuildReportList_02", "fi-ai-formplugin", new Object[] {}));
					return;
				}

				for (DynamicObject object : collection) {
					pks.add((Long) object.get("id"));
				}

				ListShowParameter showParameter = new ListShowParameter();

				showParameter.setBillFormId("ai_newbuildreportentry");
				showParameter.setFormId("bos_list");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setShowFilter(true);
				showParameter.setShowQuickFilter(true);

				List<QFilter> list = new ArrayList<>();
				// The id filter restricts the opened list to exactly the entries found above,
				// while the full and quick filters stay available for narrowing further.
				list.add(new QFilter("id", "in", pks));

				showParameter.setListFilterParameter(new ListFilterParameter(list, null));

				view.showForm(showParameter);
			}
		}
	}
	
	
	/**
	 * 列表超链接联查
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Default handling is cancelled before the field is checked, so a click on any field not
		// listed below opens nothing. Any exception raised in a branch, including the business
		// exceptions thrown on purpose, is logged and rethrown as a new KDBizException carrying
		// only the original message.
		try {
			// 取消默认的超链接处理
			args.setCancel(true);
			HyperLinkClickEvent linkClivkEvent = args.getHyperLinkClickEvent();
			String fileldName = linkClivkEvent.getFieldName();// 字段名
			if ("opdate".equals(fileldName)) {
				IFormView view = this.getView();
				BillList billList = view.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				// The clicked row must also be in the selection, because its key is found by
				// matching the row index against selected rows; an empty selection stops here with
				// a prompt.
				if (selectedRows.size() == 0) {
					view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin", new Object[] {}));
					return;
				} else {
					// 下标
					int rowIndex = linkClivkEvent.getRowIndex();
					// A null result means the clicked row isn't selected; a null or zero key leads
					// to the missing-record message instead of a load.
					Long pkValue = getSelectRowId(selectedRows, rowIndex);
					if (null != pkValue && pkValue != 0) {
						// Reloading catches a report deleted since the list was shown; a null load
						// aborts with a business exception.
						DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
						if (null == loadBuildReport) {
							throw new KDBizException(
									ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin", new Object[] {}));
						}
						// 凭证报告动态表单查看
						FormShowParameter showParameter = new FormShowParameter();
						showParameter.setFormId("ai_buildreport_dyn");
						showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						showParameter.getOpenStyle().setTargetKey("_submaintab_");
						showParameter.setParentPageId(this.getView().getPageId());
						// The dynamic report form receives the report id as custom parameter id
						// and opens in the sub main tab target.
						showParameter.setCustomParam("id", pkValue);
						this.getView().showForm(showParameter);
					} else {
						view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin", new Object[] {}));
					}
					return;
				}
			} else if ("glvoucherno".equals(fileldName)) {
				IFormView view = this.getView();
				BillList billList = view.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (selectedRows.size() == 0) {
					view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin", new Object[] {}));
					return;
				} else {
					// 下标
					int rowIndex = linkClivkEvent.getRowIndex();
					Long pkValue = getSelectRowId(selectedRows, rowIndex);
					if (null != pkValue && pkValue != 0) {
						DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
						if (null == loadBuildReport) {
							throw new KDBizException(
									ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin", new Object[] {}));
						}
						// A voucher that no longer exists raises a business exception here, before
						// showBillFormEditForm is reached.
						if (GlVoucherReader.isExist(loadBuildReport.getLong("glvoucher"))) {
							showBillFormEditForm(loadBuildReport.getLong("glvoucher"), FormKey_GLVOUCHER);
						} else {
							throw new KDBizException(
									ResManager.loadKDString("凭证已经不存在。", "AiNewBuildReportList_06", "fi-ai-formplugin", new Object[] {}));
						}
					} else {
						view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin", new Object[] {}));
					}
					return;
				}
			} else if ("sourcebillno".equals(fileldName)) {
				IFormView view = this.getView();
				BillList billList = view.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (selectedRows.size() == 0) {
					view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin", new Object[] {}));
					return;
				} else {
					// 下标
					int rowIndex = linkClivkEvent.getRowIndex();
					Long pkValue = getSelectRowId(selectedRows, rowIndex);
					if (null != pkValue && pkValue != 0) {
						DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
						if (null == loadBuildReport) {
							throw new KDBizException(
									ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin", new Object[] {}));
						}
						// The value of sourcebillnumber is used as the form id, paired with
						// fsourcebillid as the key, to load, permission-check and open the source
						// bill.
						showBillFormEditForm(loadBuildReport.getLong("fsourcebillid"),
								loadBuildReport.getString("sourcebillnumber"));
					} else {
						view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin", new Object[] {}));
					}
					return;
				}
			} else if ("vchtemplateno".equals(fileldName)) {
				// 凭证模板编码跳转到凭证模板查看
				IFormView view = this.getView();
				BillList billList = view.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (selectedRows.size() == 0) {
					view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin", new Object[] {}));
					return;
				} else {
					// 下标
					int rowIndex = linkClivkEvent.getRowIndex();
					Long pkValue = getSelectRowId(selectedRows, rowIndex);
					if (null != pkValue && pkValue != 0) {
						DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
						if (null == loadBuildReport) {
							throw new KDBizException(
									ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin", new Object[] {}));
						}
						// 凭证模板动态表单查看凭证模板
						FormShowParameter showParameter = new FormShowParameter();
						showParameter.setFormId("ai_vchtemplateedit");
						showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						showParameter.getOpenStyle().setTargetKey("_submaintab_");
						showParameter.setParentPageId(this.getView().getPageId());
						// Opens the template editor read-only, flagged as coming from a report and
						// keyed by the report's template id, with number passed as null.
						showParameter.setCustomParam("status", OperationStatus.VIEW);
						showParameter.setCustomParam("isReport", "isReport");
						showParameter.setCustomParam("pkvalue", loadBuildReport.getString("vchtemplateid"));
						showParameter.setCustomParam("number", null);
						this.getView().showForm(showParameter);
					} else {
						view.showMessage(ResManager.loadKDString("凭证报告中无此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin", new Object[] {}));
					}
					return;
				}
			} 
		} catch (Exception e) {
			logger.error("###########  凭证报告联查凭证报错："+e);
			throw new KDBizException(e.getMessage());
		}

	}

	/**
	 * 得到id
	 * 
	 * @param selectedRows
	 * @param rowIndex
	 */
	private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
		// Linear scan comparing each selected row's key, narrowed to int, with the clicked row
		// index; e.g. a click on row 3 with rows keyed 1 and 3 selected returns the primary key of
		// the second entry. The key is converted through its string form, so a key whose text
		// parses as a long works; null is returned when no selected row matches.
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow listSelectedRow = selectedRows.get(i);
			int rowKey = (int) listSelectedRow.getRowKey();
			if (rowIndex == rowKey) {
				return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
			}
		}
		return null;
	}

	/**
	 * 展示单据查看界面
	 * 
	 * @param pk
	 * @param formid
	 */
	private void showBillFormEditForm(Object pk, String formid) {
		// Loads the target by key and form id; a null load only shows a tip and opens nothing.
		DynamicObject one = BusinessDataServiceHelper.loadSingle(pk, formid);
		logger.info("######showBillFormEditForm:"+pk);
		if (one == null) {
			this.getView().showTipNotification(ResManager.loadKDString("对应单据已被删除。", "AiNewBuildReportList_07", "fi-ai-formplugin", new Object[] {}));
		} else {
			String tipMsg = "";
			// Report heads, events and forms whose id starts with fah_e_ skip the permission
			// check; for all others a non-empty message from getTipMsg aborts with a business
			// exception.
			if (!"ai_buildreport".equals(formid) && !"ai_event".equals(formid) && !formid.startsWith("fah_e_") && !"ai_newbuildreporthead".equals(formid)) {
				tipMsg = getTipMsg(one, formid);
			}

			if (!StringUtils.isEmpty(tipMsg)) {
				logger.info(tipMsg);
				throw new KDBizException(tipMsg);
			} else {
				// Vouchers are shown through TraceSingleVoucherUtil with their id and org id;
				// every other form opens read-only as a bill in the sub main tab.
				if (FormKey_GLVOUCHER.equals(formid)) {
					TraceSingleVoucherUtil.showVoucher(one.getLong("id"),one.getLong("org.id"),this.getView());
				}else {
					logger.info("#####");
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(formid);
					showParameter.setPkId(pk);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.getOpenStyle().setTargetKey("_submaintab_");
					showParameter.setBillStatus(BillOperationStatus.VIEW);
					this.getView().showForm(showParameter);
					logger.info("#####showForm-----formid:"+formid+";pk:"+pk);
				}
			}
		}
	}

	/**
	 *校验用户是否有权限查看
	 */
	private String getTipMsg(DynamicObject one, String formid) {
		// Derives the organization for the check: vouchers read org.id directly, other entities
		// read the id of their main-organization property, and entities without one keep org 0.
		// The app id comes from the entity's app metadata, and the permission service is asked
		// whether the current user holds the fixed permission item on that org, app and form.
		MainEntityType bet = EntityMetadataCache.getDataEntityType(formid);
		Long orgId = 0l;
		if(FormKey_GLVOUCHER.equals(formid)) {
			orgId = one.getLong("org.id");
		}else {
			String mainOrg=bet.getMainOrg();
			if(null!=mainOrg) {
				orgId = one.getDynamicObject(mainOrg).getLong("id");
			}
		}
		logger.info("######formid:"+formid+";one:org="+orgId+";billid="+one.getPkValue()+";");
		// 应用编码
		String appId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
		// 校验当前用户的查看权限
		int i = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId, appId, formid,
				"47150e89000000ac");
		String billName = EntityMetadataCache.getDataEntityType(formid).getDisplayName().toString();
		String msg = "";
		// Only a zero result counts as denied; any other value leaves the message empty, which
		// showBillFormEditForm reads as allowed. On denial of a base-data record, its number
		// property value replaces billno in the message, e.g. the display name followed by that
		// number in brackets.
		if (i == 0) {
			// Base-data types show their number property; bills show their bill number.
			String billNo = one.getString("billno");
			if (bet instanceof BasedataEntityType) {
				BasedataEntityType bnt = (BasedataEntityType) bet;
				billNo = one.getString(bnt.getNumberProperty());
			}
			msg = String.format(ResManager.loadKDString("您没有%1$s[%2$s]的查看权限。", "AiNewBuildReportList_08", "fi-ai-formplugin", new Object[] {}),
					billName, billNo);
		}
		return msg;
	}
}
