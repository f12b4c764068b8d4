/*
 * Edits the supplementary cash-flow items of a voucher template cash-flow setting, one grid row
 * per item, each with the item reference, a filter stored as JSON and its readable description.
 * The setting arrives as JSON in the vchcashflowset parameter, is spread into rows, and its raw
 * text is kept in the page cache. On OK the rows are gathered back into a VchTplCashflow, the
 * parts not edited here are copied from the cached original, and the result is validated before it
 * is returned. Filters are edited in the modal ai_condition form, whose result comes back through
 * closedCallBack to the row that was current.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplSuppcfitem;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

public class VchSuppcfitemSetEdit extends AbstractFormPlugin {
	public static final String FormId_VchSuppcfitem = "ai_suppcfitem";
	private static String Key_btnOK = "btnok";
	private static String Key_btnCancel = "btncancel";
	private static String Key_VchGrpEntry = "entryentity";
	private static String Key_FFilterDescription = "ffilterdescription";
	private static String Key_FFilter = "ffilter";
	private static String Key_Suppcfitem = "suppcfitem";
	/**
	 * Page cache key for the raw incoming JSON, read back when OK is clicked.
	 */
	private static String CASHFLOWCAHCE = "cashflowcache";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String strObj = (String) customParams.get("vchcashflowset");
		if (StringUtils.isNotBlank(strObj)) {
			VchTplCashflow cashflow = SerializationUtils.fromJsonString(strObj, VchTplCashflow.class);
			setVchCashflow(cashflow);
			this.getPageCache().put(CASHFLOWCAHCE, strObj);
		}
	}

	private void setVchCashflow(VchTplCashflow cashflow) {
		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		// Adds only as many rows as are lacking; rows beyond the item count are left as they are.
		if (rowCount < cashflow.getVchFixSuppcfData().size()) {
			this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry, cashflow.getVchFixSuppcfData().size() - rowCount);
		}

		for (int i = 0; i < cashflow.getVchFixSuppcfData().size(); i++) {
			VchTplSuppcfitem item = cashflow.getVchFixSuppcfData().get(i);
			// Each item is expected to carry a filter set with a description, since both are
			// dereferenced below.
			VchTplExpression filterObj = item.getFilterSet();

			this.getModel().setValue(Key_Suppcfitem, (Long) item.getSuppcfitemId(), i);
			this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);

			// The display text falls back to the translated expression when no description is
			// stored; receiveFilter applies the same rule.
			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}

			this.getModel().setValue(Key_FFilterDescription, dsp, i);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		addClickListeners(new String[] { Key_FFilterDescription, Key_btnOK, Key_btnCancel });
	}

	@SuppressWarnings("unchecked")
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (Key_FFilterDescription.equals(ctlSource.getKey())) {
			showConditionForm();
		} else if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplCashflow vchTplCashflow = getVchGroupSet();
			if (vchTplCashflow != null) {
				// Fixed data and the constant description are not edited on this form, so they are
				// copied from the cached original. Without a cache entry they stay as a new
				// VchTplCashflow holds them.
				if (StringUtils.isNotBlank(this.getPageCache().get(CASHFLOWCAHCE))) {
					String strObj = (String) this.getPageCache().get(CASHFLOWCAHCE);
					VchTplCashflow cashflow = SerializationUtils.fromJsonString(strObj, VchTplCashflow.class);
					vchTplCashflow.setVchFixData(cashflow.getVchFixData());
					vchTplCashflow.setNewconstdesc(cashflow.getNewconstdesc());
				}

				String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber = (String) this.getView().getFormShowParameter()
						.getCustomParam("billEntityNumber");
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
				// The combined setting is validated with the button key, entity number and a cache
				// value taken from the form parameters. The form returns and closes only when the
				// status is true; otherwise it shows the message, if there is one, and stays open.
				VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplCashflow, currentFormId,
						entitynumber, cacheValue);
				if (returnData.isStatus()) {
					this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getView().close();
				} else {
					if (!(returnData.isStatus()) && StringUtils.isNotEmpty(returnData.getMessage())) {
						this.getView().showTipNotification(returnData.getMessage());
					}
				}
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}

	}

	private void showConditionForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_condition");

		// The filter dialog works on the grid's current row, and receiveFilter later writes the
		// result to whatever row is current then.
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
		String conditionJson = (String) this.getModel().getValue(Key_FFilter, row);
		showParameter.getCustomParams().put("formula", conditionJson);

		// isevent must be present as a boolean parameter, since it is unboxed here. It also
		// chooses the "event" or "type" function set and sets "event" to "true" or "".
		boolean isEvent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent"); // 判断是否是事件触发
		String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.getCustomParams().put("isevent", isEvent); // 是否是事件触发
		showParameter.getCustomParams().put("event", isEvent ? "true" : "");// 是否是事件触发
		showParameter.getCustomParams().put("entitynumber", billNumber); // 单据编号
		showParameter.getCustomParams().put("build", billNumber); // 缓存map中的实体编号
		showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes")); // 字段内容

		showParameter.setCustomParam("ai_button_key",
				this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));

		// Function types are serialized once per page and kept in the page cache, and later dialog
		// opens reuse that XML.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@SuppressWarnings("unchecked")
	private VchTplCashflow getVchGroupSet() {
		// Every grid row adds one item, even a row with no cash-flow item or filter, so item
		// positions match row positions.
		VchTplCashflow vchTplCashflow = new VchTplCashflow();

		int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
		StringBuilder sBuilder = new StringBuilder();
		String filter;
		VchTplSuppcfitem item;
		VchTplExpression filterObj;
		for (int row = 0; row < rowCount; row++) {
			item = new VchTplSuppcfitem();

			filter = (String) this.getModel().getValue(Key_FFilter, row);
			if (!StringUtils.isBlank(filter)) {
				filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter, VchTplExpression.class);
				item.setFilterSet(filterObj);
			}

			if (this.getModel().getValue(Key_Suppcfitem, row) != null) {
				Long accountid = ((DynamicObject) this.getModel().getValue(Key_Suppcfitem, row)).getLong("id");
				item.setSuppcfitemId(accountid);
				String accountName = ((DynamicObject) this.getModel().getValue(Key_Suppcfitem, row)).getString("fullname");
				item.setSuppcfitemName(accountName);
				String accountNumber = ((DynamicObject) this.getModel().getValue(Key_Suppcfitem, row)).getString("number");
				item.setSuppcfitemNumber(accountNumber);

				// The description joins number and name for each row that has an item, with '/'
				// before each row after the first. Rows "01" "Cash" and "02" "Bank" give
				// "01Cash/02Bank".
				if (row > 0) {
					sBuilder.append('/');
				}

				sBuilder.append(accountNumber).append(accountName);
			}

			vchTplCashflow.getVchFixSuppcfData().add(item);
		}

		vchTplCashflow.setNewsuppcfitemdesc(sBuilder.toString());

		return vchTplCashflow;
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the filter dialog's callback with return data is handled; a dialog closed without
		// data changes nothing.
		if (Key_FFilterDescription.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			receiveFilter(retData.getDataStr());
		}
	}

	private void receiveFilter(String filterJson) {
		int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);

		// A blank result clears both the filter JSON and the description of the row.
		if (StringUtils.isBlank(filterJson)) {
			this.getModel().setValue(Key_FFilter, "", row);
			this.getModel().setValue(Key_FFilterDescription, "", row);
		} else {
			VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);

			this.getModel().setValue(Key_FFilter, filterJson, row);

			String dsp = filterObj.getDescription().toString();
			if (StringUtils.isBlank(dsp)) {
				dsp = filterObj.getExprTran();
			}

			this.getModel().setValue(Key_FFilterDescription, dsp, row);
		}
	}

	@SuppressWarnings("unchecked")
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();

		int currentRow = data.getRowIndex();

		// Clearing the description by hand also drops that row's filter JSON, so the two fields
		// stay in step.
		if (Key_FFilterDescription.equals(propName)
				&& StringUtils.isBlank((Object) this.getModel().getValue(Key_FFilterDescription, currentRow))) {
			this.getModel().setValue(Key_FFilter, null, currentRow);
		}
	}
}
