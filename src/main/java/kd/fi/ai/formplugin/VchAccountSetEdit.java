/*
 * Edits a list of account rows for a voucher template and hands them back to the calling form.
 * Each row holds either a picked account or a typed account number, plus a filter expression. On
 * new data it reads the accttableid, orgid and handinput parameters, chooses which of the two
 * account fields is visible, and fills rows from a serialized VchTplAcccounts if one was passed.
 * Clicking a row's filter description opens the ai_condition form modally, and its close callback
 * writes the returned expression into the current row. On OK the rows are gathered, checked by
 * EntityFieldUtil.validateDiffEntry, and returned as JSON only when that check passes.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.formplugin.service.AccountMapTypeService;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 会计科目单据插件类
 * 
 */
public class VchAccountSetEdit  extends AbstractFormPlugin implements BeforeF7SelectListener {

	// 单据标识
	public static final String FormId_VchDcSet = "ai_accountset";

	// 缓存中的JSON KEY
	public static final String CacheKey_VchAcctJson = "vchacctset";
	
	// 单据的实体KEY

	// 科目关联分录
	private static String Key_VchGrpEntry = "vchgrpentry";
	// 会计科目
	private static String Key_Accout = "account";
	// 科目编码
	private static String Key_AccoutNumber = "accountnumber";
	// 筛选条件描述
	private static String Key_FFilterDescription = "ffilterdescription";
	// 筛选条件存放的地方
	private static String Key_FFilter = "ffilter";

	// 确定按钮
	private static String Key_btnOK = "btnok";
	// 取消按钮
	private static String Key_btnCancel = "btncancel";

	/**
	 * Registers clicks for OK, Cancel and the filter description, and makes this plugin the
	 * before-lookup listener of the account field so that beforeF7Select can narrow its list.
	 */
	@Override
	public void initialize() {
		super.initialize();

		// 添加按钮监听事件
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel, Key_FFilterDescription });
		BasedataEdit accttableEdit = this.getControl(Key_Accout);
		accttableEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 缓存分录数据
		CacheBuildTree.setPageCacheByType(this.getView().getFormShowParameter(), this.getPageCache());

		// The accttableid and orgid parameters must be present and numeric; a missing value fails
		// on toString and non-numeric text fails in parseLong, before any row is filled.
		Long accttableid = Long
				.parseLong(this.getView().getFormShowParameter().getCustomParam("accttableid").toString());
		Long orgid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgid").toString());
		//标识录入科目还是选择科目，true：是录入，false：选择
		boolean isHandInput = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("handinput"));

		//选择科目才需要设置过滤条件
		if(!isHandInput) {
			// Only the picker needs the table, leaf and permission filter; typed numbers are
			// checked later in getVchGroupSet.
			setAccountFilter(accttableid, orgid);
		}
		
		//设置界面科目录入或选择的显示与非显示
		this.getView().setVisible(isHandInput, new String[] {Key_AccoutNumber});
		this.getView().setVisible(!isHandInput, new String[] {Key_Accout});
		
		String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchAcctJson);

		// Without a serialized account set, the entry keeps whatever rows the new model already
		// has.
		if (StringUtils.isEmpty(str))
			return;

		VchTplAcccounts vchTplAcccounts = (VchTplAcccounts) SerializationUtils.fromJsonString(str, VchTplAcccounts.class);

		this.setVchGroupSet(vchTplAcccounts, isHandInput);
	}

	/**
	 * 预设会计科目的过滤条件，只显示会计科目表的末级科目
	 * 
	 * @param accttableid   科目表id
	 * @param orgid   组织id
	 */
	private void setAccountFilter(Long accttableid, Long orgid) {
		// Joins three conditions with and: same account table, leaf accounts only, and the
		// base-data permission filter of bd_accountview for the org; beforeF7Select adds account
		// type conditions when the lookup opens.
		QFilter qFilter;
		qFilter = new QFilter("accounttable", "=", accttableid);
		qFilter = qFilter.and(new QFilter("isleaf", "=", true));

		// 增加基础资料权限过滤
		qFilter = qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid));

		BasedataEdit acct = this.getControl("account");
		acct.setQFilter(qFilter);
	}

	// 单据的监听事件
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The event source is cast to Control, and its key is compared case-insensitively against
		// the three registered keys.
		Control ctlSource = (Control) evt.getSource();

		// 确定按钮
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			// 关闭窗体前，将分录集合对象返回
			VchTplAcccounts vchTplAcccounts = this.getVchGroupSet();
			// getVchGroupSet returns null after showing its own tip when a typed number is
			// missing, unknown or not a leaf; the form then stays open and nothing is returned.
			if (vchTplAcccounts != null) {
				String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
				
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
				
				// The check gets the rows, the calling button key, the bill entity number and a
				// cache value read from the form parameters; only a result with status true is
				// serialized whole, sent to the parent and followed by closing.
				VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplAcccounts, currentFormId, entitynumber, cacheValue);
				if(returnData.isStatus()) {
					this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getView().close();
				}
				else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
					// A failing result with an empty message leaves the form open without any tip.
					this.getView().showTipNotification(returnData.getMessage());
				}
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			// 关闭界面
			this.getView().close();
		} else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
			// 当条件描述被点击时，显示条件窗体
			showConditionForm();
		}
	}

	/**
	 * 子窗体关闭后的回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		// Only the callback tagged with the filter description key in showConditionForm is
		// handled, and null return data leaves the row unchanged.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId)) {
			// 接收条件窗体返回的条件公式
			if (closedCallBackEvent.getReturnData() != null) {
				String returnStr = (String) closedCallBackEvent.getReturnData();
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				// The data string of the returned VchReturnData carries the expression JSON; a
				// blank string clears the row's filter in receiveFilter.
				this.receiveFilter(retData.getDataStr());
			}
		}
	}
	
	/**
	 * 设置对象到相应的表格
	 * 
	 * @param vchTplAcccounts
	 */
	private void setVchGroupSet(VchTplAcccounts vchTplAcccounts, boolean isHandInput) {
		// Rows are only added, never removed: with 2 existing rows and 5 items, 3 rows are
		// created; with 5 rows and 2 items, rows 3 to 5 keep their current values.
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);

		// 不足的行数，添加新行
		if (rowCount < vchTplAcccounts.getItems().size()) {
			this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry, vchTplAcccounts.getItems().size() - rowCount);
		}

		for (int i = 0; i < vchTplAcccounts.getItems().size(); i++) {
			VchTplAccount vchTplAccount = vchTplAcccounts.getItems().get(i);
			VchTplExpression filterObj = vchTplAccount.getFilterSet();

			// Fills either the typed number or the account id, depending on the mode; the other
			// field is left untouched.
			if(isHandInput) {
				this.getModel().setValue(Key_AccoutNumber, vchTplAccount.getAccountNumber(), i);
			}
			else {
				this.getModel().setValue(Key_Accout, vchTplAccount.getAccountid(), i);

			}
			// The filter is stored as JSON in ffilter so that getVchGroupSet and showConditionForm
			// can read it back from the row.
			this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);

			// A null filter set or description would throw here, so every item needs both; a blank
			// description falls back to the translated expression text.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp))
				dsp = filterObj.getExprTran();

			this.getModel().setValue(Key_FFilterDescription, dsp, i);
		}
	}

	/**
	 * 得到会计科目集合
	 * 
	 * @return 会计科目集合
	 * 这个方法主要是为了将表格中的数据集中到一个对象
	 */
	private VchTplAcccounts getVchGroupSet() {
		// Builds one VchTplAccount per entry row, in row order. In pick mode a row with no account
		// is still added with only its filter, while in typed mode the first invalid row stops the
		// walk and the whole result is null.
		VchTplAcccounts vchTplAccounts = new VchTplAcccounts();
		//标识录入科目还是选择科目，true：是录入，false：选择
		boolean isHandInput = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("handinput"));
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		for (int row = 0; row < rowCount; row++) {
			VchTplAccount vchTplAccount = new VchTplAccount();

			// 将字符形式的表达式保存起来
			String filter = (String) this.getModel().getValue(Key_FFilter, row);
			// A blank filter leaves the item's filter set unset.
			if (!StringUtils.isBlank(filter)) {
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				vchTplAccount.setFilterSet(filterObj);
			}
			
			if(isHandInput) {
				//只处理录入科目编码的情况
				Object accountNumberValue = this.getModel().getValue(Key_AccoutNumber, row);
				// A null cell becomes an empty string so that it fails the check below; the tip
				// shows the 1-based row number, so row index 0 is reported as row 1.
				String accountNumber = accountNumberValue == null ? "" : accountNumberValue + "";
				
				if(StringUtils.isEmpty(accountNumber)) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行请输入科目编码。", "VchAccountSetEdit_0", "fi-ai-formplugin", new Object[0]), row + 1  + ""));
					return null;
				}
				
				QFilter numberFilter = new QFilter("number", "=", accountNumber);
				// The org id comes from the same orgid parameter that limits the picker, and
				// queryOne yields one matching bd_accountview record or null.
				Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgid") + "");
				//增加权限
				numberFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
				//增加启用的过滤
				numberFilter.and(new QFilter("enable", "=", 1));
				
				//查找是否存在科目编码
				DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id,name,number,isleaf,fullname", numberFilter.toArray());
				// An unknown number and a non-leaf account each stop the walk with their own tip;
				// isleaf is compared as the string "true".
				if(dyn == null) {
					this.getView().showTipNotification(ResManager.loadKDString("该组织下不存在该科目编码。", "VchAccountSetEdit_1", "fi-ai-formplugin", new Object[0]));
					return null;
				}
				else if(!"true".equals(dyn.getString("isleaf"))) {
					this.getView().showTipNotification(ResManager.loadKDString("该科目编码不是叶子科目。", "VchAccountSetEdit_2", "fi-ai-formplugin", new Object[0]));
					return null;
				}
				
				// In typed mode only the number and the full name are set, and the account id
				// stays unset.
				vchTplAccount.setAccountNumber(accountNumber);
				vchTplAccount.setAcctName(dyn.getString("fullname"));
			}
			else {
				//只处理选择科目的情况
				if (this.getModel().getValue(Key_Accout, row) != null)
				{
					// In pick mode the id, full name and number all come from the selected account
					// object.
					Long accountid = ((DynamicObject) this.getModel().getValue(Key_Accout, row)).getLong("id");
					vchTplAccount.setAccountid(accountid);
	
					String accountName = ((DynamicObject) this.getModel().getValue(Key_Accout, row)).getString("fullname");
					vchTplAccount.setAcctName(accountName);
					
					String accountNumber = ((DynamicObject) this.getModel().getValue(Key_Accout, row)).getString("number");
					vchTplAccount.setAccountNumber(accountNumber);
				}
			}
			vchTplAccounts.getItems().add(vchTplAccount);
		}
		return vchTplAccounts;
	}

	/**
	 * 显示条件树表窗体
	 */
	private void showConditionForm() {
		// Opens ai_condition for the current row, passing that row's filter JSON as formula
		// together with the event flag, bill entity number, tree nodes, button key and template
		// cache key taken from this form's own parameters.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");

		// receiveFilter reads the current row index again when the result comes back, so the row
		// written is whichever row is current at that moment.
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		String conditionJson = (String) this.getModel().getValue(Key_FFilter, row);

		showParameter.getCustomParams().put("formula", conditionJson);
		// isevent is unboxed directly, so it must be present as a Boolean; a missing value throws
		// here.
		boolean isEvent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		showParameter.getCustomParams().put("isevent", isEvent);

		showParameter.getCustomParams().put("entitynumber", this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));

		// 传递表达式树节点参数
		showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
		showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		
		// The serialized function types are built once per page and reused from the page cache, so
		// the event or type set chosen on the first open is kept for later opens.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}

		// 将拼接的函数放入自定义参数中
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		// 缓存数据
		CacheBuildTree.setBuildByType(showParameter, this.getPageCache());

		// The action id set here is the filter description key, which closedCallBack matches to
		// route the result to receiveFilter.
		CloseCallBack callback = new CloseCallBack(this, Key_FFilterDescription);
		showParameter.setCloseCallBack(callback);
		
		// 弹出窗口方式
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 设置过滤条件表达式的相关数据
	 * 
	 * @param filterJson 过滤条件表达式的JSON字符串
	 */
	private void receiveFilter(String filterJson) {
		// A blank result clears both the stored filter and its description; otherwise the JSON is
		// stored as received and the description, or the translated expression if the description
		// is blank, is shown.
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		if (StringUtils.isBlank(filterJson)) {
			this.getModel().setValue(Key_FFilter, "", row);
			this.getModel().setValue(Key_FFilterDescription, "", row);
		} else {
			VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson,
					VchTplExpression.class);

			this.getModel().setValue(Key_FFilter, filterJson, row);
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp))
				dsp = filterObj.getExprTran();

			this.getModel().setValue(Key_FFilterDescription, dsp, row);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		Control sourceCtl = (Control) source;

		String key = sourceCtl.getKey();
		// Any control whose key starts with account gets two conditions: the tree filter excludes
		// the types from getAccountType, and the list filter keeps only the types mapped for the
		// account table id.
		if (key != null && key.startsWith(Key_Accout)) {
			// 设置会计科目的过滤对象，按科目类型筛选
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
			
			AccountMapTypeService typeService = new AccountMapTypeService();
			//排除指定的科目类型
			param.getTreeFilterParameter().getQFilters().add(new QFilter("accounttype", "not in", typeService.getAccountType()));
			
			//只获取映射的科目类型
			Long acctTableId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("accttableid").toString());
			List<QFilter> customQFilters = event.getCustomQFilters();
			customQFilters.add(new QFilter("accounttype", "in", typeService.getAccountTypeIds(acctTableId)));			
		}
	}
}
