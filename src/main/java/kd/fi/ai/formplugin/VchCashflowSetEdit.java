/*
 * Edits cash-flow item rows for a voucher template, each pairing a cash-flow item with a filter
 * expression kept as JSON and a readable description. A serialized set passed in "vchcashflowset"
 * fills the rows and is also kept in the page cache. OK rebuilds the fixed-data rows from the
 * entry, copies the supplementary data from that cached original, validates the result and returns
 * it as JSON. Clicking a description opens a modal condition form whose result closedCallBack
 * writes into the current row; blanking a description also clears that row's filter.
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
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

public class VchCashflowSetEdit extends AbstractFormPlugin {
    public static final String FormId_VchCashSet    = "ai_cashflowconst";                                //凭证模板,现金流量分组设置

    private static String Key_btnOK                = "btnok";
    private static String Key_btnCancel            = "btncancel";

    private static String Key_VchGrpEntry          = "entryentity";                                    //凭证模板分录分组设置分录key

    private static String Key_FFilterDescription   = "ffilterdescription";                                //条件设置key
    private static String Key_FFilter              = "ffilter";                                        //过滤条件key
    private static String Key_CashFlow             = "cashflow";
    /**
     * Page-cache key for the JSON the form opened with, so OK can carry over supplementary data
     * this form does not edit.
     */
    private static String CASHFLOWCAHCE       = "cashflowcache";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        final String strObj = (String) customParams.get("vchcashflowset");
        if (StringUtils.isNotBlank(strObj)) {
            final VchTplCashflow cashflow = (VchTplCashflow) SerializationUtils.fromJsonString(strObj, VchTplCashflow.class);
            setVchCashflow(cashflow);
            // Cached only when a set was passed; without it OK returns no supplementary data.
            getPageCache().put(CASHFLOWCAHCE,strObj);
        }
    }

    private void setVchCashflow(final VchTplCashflow cashflow) {
        final int rowCount = getModel().getEntryRowCount(Key_VchGrpEntry);
        // Adds rows so there is one per fixed item, e.g. 1 row and 3 items adds 2; extra rows
        // remain.
        if (rowCount < cashflow.getVchFixData().size()) {
            getModel().batchCreateNewEntryRow(Key_VchGrpEntry, (cashflow.getVchFixData().size() - rowCount));
        }
        for (int i = 0; i < cashflow.getVchFixData().size(); i++) {
            final VchTplCashflowConst vchTplCashflowConst = cashflow.getVchFixData().get(i);
            final VchTplExpression filterObj = vchTplCashflowConst.getFilterSet();
            // Only the id is written; getVchGroupSet later reads the field back as a DynamicObject
            // for its id, full name and number.
            getModel().setValue(Key_CashFlow, vchTplCashflowConst.getCashflowConstId(), i);
            getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            getModel().setValue(Key_FFilterDescription, dsp, i);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(Key_FFilterDescription, Key_btnOK, Key_btnCancel);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control ctlSource = (Control) evt.getSource();
        if(Key_FFilterDescription.equals(ctlSource.getKey()))
        {
            this.showConditionForm();
        }
        else if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            VchTplCashflow vchTplCashflow = getVchGroupSet();
            if(vchTplCashflow!=null){
                // The rebuilt set holds only fixed rows, so the supplementary items and their
                // description are copied from the original JSON.
                if(StringUtils.isNotBlank(this.getPageCache().get(CASHFLOWCAHCE))) {
                    String strObj = this.getPageCache().get(CASHFLOWCAHCE);
                    VchTplCashflow cashflow = (VchTplCashflow) SerializationUtils.fromJsonString(strObj, VchTplCashflow.class);
                    vchTplCashflow.setVchFixSuppcfData(cashflow.getVchFixSuppcfData());
                    vchTplCashflow.setNewsuppcfitemdesc(cashflow.getNewsuppcfitemdesc());
                }

                String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
                String entitynumber = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
                String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
                VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplCashflow, currentFormId, entitynumber, cacheValue);

                // On success the serialized VchReturnData goes to the parent and the form closes;
                // a failure without a message leaves it open silently.
                if (returnData.isStatus()){
                    getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                    getView().close();
                }else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
                    getView().showTipNotification(returnData.getMessage());
                }
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            getView().close();
        }
    }
    private void showConditionForm() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
        final String conditionJson = (String) getModel().getValue(Key_FFilter, row);
        showParameter.getCustomParams().put("formula", conditionJson);

        // The caller must pass isevent as a Boolean; it is forwarded both as a boolean and as
        // "event" text, "true" or empty. The bill number goes out as both "entitynumber" and
        // "build".
        boolean isevent = (boolean) getView().getFormShowParameter().getCustomParam("isevent");
        String billNumber = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
        showParameter.getCustomParams().put("isevent", isevent);
        showParameter.getCustomParams().put("event", isevent ? "true" : "");
        showParameter.getCustomParams().put("entitynumber", billNumber);
        showParameter.getCustomParams().put("build", billNumber);
        showParameter.getCustomParams().put("treenodes",getView().getFormShowParameter().getCustomParam("treenodes"));
        showParameter.setCustomParam("ai_button_key",getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey",getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        // Function types are serialized once per page, the "event" set when isevent is true and
        // otherwise "type", then reused from the cache.
        String funcsXML = this.getPageCache().get("functiontypes");
        if(StringUtils.isBlank(funcsXML)){
            FunctionTypes functionTypes = DapFunctionTypes.get(isevent ? "event" : "type");
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this,Key_FFilterDescription));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if(Key_FFilterDescription.equalsIgnoreCase(actionId))
        {
            // A null return leaves the row unchanged; otherwise the dataStr of the returned
            // VchReturnData is the filter JSON.
            if (closedCallBackEvent.getReturnData() != null) {
                final String returnStr = (String) closedCallBackEvent.getReturnData();
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                this.receiveFilter(retData.getDataStr());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is examined. When the description becomes blank, the
        // filter JSON is set to null so the row keeps no condition it no longer shows.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();
        if (Key_FFilterDescription.equals(propName)) {
            if (StringUtils.isBlank(this.getModel().getValue(Key_FFilterDescription, currentRow))) {
                this.getModel().setValue(Key_FFilter, null, currentRow);
            }
        }
    }
    /**
     * A blank filter clears JSON and description on the current row; otherwise the JSON is stored
     * as received and the description falls back to exprTran when blank.
     */
    private void receiveFilter(final String filterJson) {
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
        if (StringUtils.isBlank(filterJson)) {
            this.getModel().setValue(Key_FFilter, "", row);
            this.getModel().setValue(Key_FFilterDescription, "", row);
        } else {
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterJson,
                    VchTplExpression.class);
            getModel().setValue(Key_FFilter, filterJson, row);
            String dsp  = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }

            this.getModel().setValue(Key_FFilterDescription, dsp, row);
        }
    }
    /**
     * Every row is added, including rows with no cash-flow item. Rows that have one contribute
     * number plus full name to the combined description, with '/' before every row after the
     * first, so "1101" "Sales" and "1102" "Tax" give "1101Sales/1102Tax".
     */
    private VchTplCashflow getVchGroupSet() {
        VchTplCashflow vchTplCashflow = new VchTplCashflow();
        final int rowCount = getModel().getEntryRowCount(Key_VchGrpEntry);
        StringBuilder sBuilder = new StringBuilder();
        for (int row = 0; row < rowCount; row++) {
            VchTplCashflowConst VchTplCashflowConst1 = new VchTplCashflowConst();

            final String filter = (String) getModel().getValue(Key_FFilter, row);
            if (!StringUtils.isBlank(filter)) {
                VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter,
                        VchTplExpression.class);
                VchTplCashflowConst1.setFilterSet(filterObj);
            }
            if(getModel().getValue(Key_CashFlow, row)!=null){
                Long accountid = ((DynamicObject)getModel().getValue(Key_CashFlow, row)).getLong("id");
                VchTplCashflowConst1.setCashflowConstId(accountid);
                String accountName = ((DynamicObject)getModel().getValue(Key_CashFlow, row)).getString("fullname");
                VchTplCashflowConst1.setCashflowConstName(accountName);
                String accountNumber = ((DynamicObject)getModel().getValue(Key_CashFlow, row)).getString("number");
                VchTplCashflowConst1.setCashflowConstNumber(accountNumber);
                if (row > 0)
                    sBuilder.append('/');
                sBuilder.append(accountNumber).append(accountName);
            }
            vchTplCashflow.getVchFixData().add(VchTplCashflowConst1);
        }
        vchTplCashflow.setNewconstdesc(sBuilder.toString());
        return vchTplCashflow;
    }
}
