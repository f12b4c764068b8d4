/*
 * Edits a grid of rows, each pairing a base-data reference with a filter expression, and returns
 * the validated rows to the calling form as JSON. On new data it turns the JSON row set from the
 * show parameters into entry rows and limits the reference lookup to the caller's org. Clicking a
 * row's description opens a modal condition form, and closedCallBack writes its result back to the
 * current row. OK rebuilds the rows from the grid, validates them through EntityFieldUtil and
 * closes only on success. Each row keeps the expression JSON and its readable text side by side,
 * so every write updates both.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.EntityFieldUtil;

public class VchGroupSetEdit extends AbstractFormPlugin {
    /**
     * Form id of this editor; the caller passes the JSON row set under CacheKey_VchGroupJson and
     * the org id under CacheKey_OrgID.
     */
    public static final String FormId_VchGroupSet = "ai_vchgroupset";
    
    public static final String CacheKey_VchGroupJson = "vchgroupset";
    
    public static final String CacheKey_OrgID = "orgid";
    
    // 控件标识
    private static String Key_VchGrpEntry = "vchgrpentry";

    private static String Key_FVchGroupID = "fvchgroupid";
    private static String Key_FFilterDescription = "ffilterdescription";
    private static String Key_FFilter = "ffilter";
    private static String Key_btnOK = "btnok";
    private static String Key_btnCancel = "btncancel";
    private static final String NON_FIELDS = "nonFields";

    @Override
    public void initialize() {
        super.initialize();
        // The description field is registered as a click source, so clicking it opens the
        // condition editor rather than editing text.
        this.addClickListeners(Key_btnOK, Key_btnCancel, Key_FFilterDescription);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //凭证分录过滤条件选择
        String vchGroupSetJson = (String) getView().getFormShowParameter().getCustomParam(CacheKey_VchGroupJson);

        // A blank or absent parameter leaves the grid as the model created it.
        if (!StringUtils.isBlank(vchGroupSetJson)) {
            VchTplVoucherTypes vchTempGrps = SerializationUtils.fromJsonString(vchGroupSetJson,
                    VchTplVoucherTypes.class);
            setVchGroupSet(vchTempGrps);
        }
        Object orgIdObj = this.getView().getFormShowParameter().getCustomParam(CacheKey_OrgID);
        if(null!= orgIdObj) {
        	Long orgid = null;
        	// The org id may arrive as any object, so it is parsed from its string form; a
        	// non-numeric value throws NumberFormatException.
        	orgid = Long.parseLong(orgIdObj.toString());
        	//根据组织设置过滤条件 
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgid);
            // getBaseDataFilter may return null, and the lookup then stays unfiltered.
            if (qFilter != null) {
                BasedataEdit acct = ((BasedataEdit) this.getControl(Key_FVchGroupID));
                acct.setQFilter(qFilter);
            }
        }
        // Hands the show parameter and this page cache to CacheBuildTree; showConditionForm later
        // passes the same page cache to CacheBuildTree.setBuild for the child form.
        CacheBuildTree.setPageCache(getView().getFormShowParameter(), getPageCache());
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {

        	//1.校验数据，有差异or标准模板匹配失败，则不允许保存
        	VchTplVoucherTypes vchTempGrps = getVchGroupSet();
            String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            // Validation gets the rows rebuilt from the grid plus the caller's button key, bill
            // entity number and template cache value.
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempGrps,currentFormId,entitynumber,cacheValue);
            // On success the whole VchReturnData is serialized to the parent before closing; on
            // failure a tip appears only if there is a message, and otherwise the form stays open
            // silently.
            if(returnData.isStatus()) {
            	 getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                 getView().close();
            }else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
            	this.getView().showTipNotification(returnData.getMessage());
            }
           
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            getView().close();
        } else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack registered in showConditionForm; null return
        // data leaves the row unchanged.
        if (Key_FFilterDescription.equalsIgnoreCase(actionId) && closedCallBackEvent.getReturnData() != null) {
        	String returnStr = (String) closedCallBackEvent.getReturnData();
        	VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
        	// The condition form wraps the expression JSON in the dataStr of a VchReturnData.
        	receiveFilter(retData.getDataStr());
        }
    }

    private void setVchGroupSet(VchTplVoucherTypes vchTempGrps) {
        // Grows the grid to at least the item count but never shrinks it: with 2 rows and 3 items
        // one row is added, while with 5 rows and 3 items rows 3 and 4 keep their old values.
        int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
        if (rowCount < vchTempGrps.getItems().size()) {
            this.getModel().batchCreateNewEntryRow(Key_VchGrpEntry, vchTempGrps.getItems().size() - rowCount);
        }

        for (int i = 0; i < vchTempGrps.getItems().size(); i++) {
            VchTplVoucherType vchTempGrp = vchTempGrps.getItems().get(i);
            VchTplExpression filterObj = vchTempGrp.getFilterSet();
            getModel().setValue(Key_FVchGroupID, vchTempGrp.getVchGrpId(), i);

            this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);

            // Each item must carry a filter set with a description; the shown text falls back to
            // getExprTran when the description string is blank.
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }

            this.getModel().setValue(Key_FFilterDescription, dsp, i);
        }
    }

    private VchTplVoucherTypes getVchGroupSet() {

        // Every grid row yields an item, including rows with no reference or filter, whose fields
        // then keep the defaults of VchTplVoucherType.
        VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
        int rowCount = this.getModel().getEntryRowCount(Key_VchGrpEntry);
        for (int row = 0; row < rowCount; row++) {
            VchTplVoucherType vchTempGrp = new VchTplVoucherType();

            String filter = ((String) this.getModel().getValue(Key_FFilter, row));
            // A blank filter leaves the item's filter set unassigned instead of holding an empty
            // expression.
            if (!StringUtils.isBlank(filter)) {
                VchTplExpression filterObj = SerializationUtils.fromJsonString(filter, VchTplExpression.class);
                vchTempGrp.setFilterSet(filterObj);
            }

            DynamicObject vchGrpObj = ((DynamicObject) this.getModel().getValue(Key_FVchGroupID, row));
            if (vchGrpObj != null) {
                // The primary key is cast to Long, so the referenced base data must use long keys.
                vchTempGrp.setVchGrpId((Long) vchGrpObj.getPkValue());

                vchTempGrp.setVchGrpNumber(vchGrpObj.getString("number"));
                ILocaleValue<String> name = (ILocaleValue<String>) vchGrpObj.getLocaleString("name");
                if (name != null) {
                    Set<Map.Entry<String, String>> entrys = name.entrySet();
                    // Copies every locale of the multilingual name into the item's name.
                    for (Entry<String, String> entry : entrys) {
                        vchTempGrp.getVchGrpName().setItem(entry.getKey(), entry.getValue());
                    }
                }
            }

            vchTempGrps.getItems().add(vchTempGrp);
        }

        return vchTempGrps;
    }

    private void showConditionForm() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");

        int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);
        // receiveFilter also writes to the current row index, so the result lands on whatever row
        // is current when the child form closes.
        String conditionJson = (String) getModel().getValue(Key_FFilter, row);

        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber",this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
        showParameter.getCustomParams().put("treenodes",this.getView().getFormShowParameter().getCustomParam("treenodes"));
        // The caller must supply isevent, since unboxing a missing value throws
        // NullPointerException.
        boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        showParameter.getCustomParams().put("isevent",isEvent);
        showParameter.setCustomParam("ai_vchtemplatecachekey",EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        showParameter.setCustomParam("ai_button_key","ai_expression-fvchtypedesc");
        String funcsXML = getPageCache().get("functiontypes");
        // The serialized function types are built once per page and cached under "functiontypes";
        // isevent is fixed by the show parameter, so every later call reuses the same event or
        // type set.
        if (StringUtils.isBlank(funcsXML)) {
        	 FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
             funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put("functiontypes",funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        CacheBuildTree.setBuild(showParameter,getPageCache());
        
        // The action id equals the description key, which is what closedCallBack checks.
        showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void receiveFilter(String filterJson) {
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchGrpEntry);

        // A blank result clears both the expression JSON and its description, removing the row's
        // filter.
        if (StringUtils.isBlank(filterJson)) {
            this.getModel().setValue(Key_FFilter, "", row);
            this.getModel().setValue(Key_FFilterDescription, "", row);
        } else {

            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);

            // Stores the JSON exactly as returned, while the parsed object is used only to derive
            // the description.
            this.getModel().setValue(Key_FFilter, filterJson, row);

            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            this.getModel().setValue(Key_FFilterDescription, dsp, row);
        }
    }

}
