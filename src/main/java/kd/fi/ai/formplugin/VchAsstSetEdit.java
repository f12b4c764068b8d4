/*
 * Edits a list of auxiliary-item rows for a voucher template. Each row holds an item id, number
 * and name, plus a filter expression stored as JSON with a readable description. On creation the
 * form copies caller parameters into the page cache and, if a serialized group set was passed for
 * the given index, fills the entry rows from it. Clicking the item cell opens a base-data list,
 * and clicking the description opens a modal condition form; closedCallBack routes both results by
 * action id into the entry's current row. OK collects the rows into a group set, validates it and
 * returns it to the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.CreateFormList;
import kd.fi.ai.util.EntityFieldUtil;

public class VchAsstSetEdit extends AbstractFormPlugin {
    public static final String FormId_VchAsstSet  = "ai_asstset";                              //凭证模板,辅助项分组设置

    /**
     * Prefix of the custom parameter carrying the serialized group set; the caller's index is
     * appended, so index 2 is read from "asstJson2".
     */
    public static final String CacheKey_VchAsstJson = "asstJson";
    private static String Key_VchAsstEntry         = "vchasstentry";

    private static String Key_Asst                 = "asst";
    private static String Key_AsstId               = "asstid";
    private static String Key_AsstNumber           = "asstnumber";

    private static String Key_FFilterDescription   = "ffilterdescription";
    private static String Key_FFilter              = "ffilter";

    private static String Key_btnOK                = "btnok";
    private static String Key_btnCancel            = "btncancel";

    private static final String  NON_FIELDS      = "nonFields";

    @Override
    public void initialize() {
        super.initialize();
        // These three keys and the asst key added in registerListener all reach click, which
        // dispatches on the control key ignoring case.
        addClickListeners(Key_btnOK, Key_btnCancel, Key_FFilterDescription);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(Key_Asst);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds the page cache from the show parameter; showConditionForm later hands the same
        // page cache to CacheBuildTree.setBuildByType.
        CacheBuildTree.setPageCacheByType(this.getView().getFormShowParameter(), getPageCache());
        // Concatenating with "" turns a missing parameter into the text "null" rather than a null
        // entry.
        this.getPageCache().put("booktype", getView().getFormShowParameter().getCustomParam("booktype") + "");
        this.getPageCache().put("orgid", getView().getFormShowParameter().getCustomParam("orgid") + "");
        String index = getView().getFormShowParameter().getCustomParam("index") + "";
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchAsstJson + index);
        // With no serialized set the entry keeps its default rows.
        if (!StringUtils.isEmpty(str)) {
            VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(str, VchTplAgrss.class);
            this.setVchGroupSet(vchTplAgrss);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // The rows are checked by EntityFieldUtil.validateDiffEntry against the button key,
            // bill entity number and cached template value; on success the serialized
            // VchReturnData goes to the parent and the form closes.
            VchTplAgrss vchTplAgrss = this.getVchGroupSet();
            String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");

            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());

            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplAgrss, currentFormId, entitynumber, cacheValue);
            if (returnData.isStatus()){
                getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                getView().close();
            }else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
                getView().showTipNotification(returnData.getMessage());
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            getView().close();
        }
        else if(Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm();
        }
        else if(Key_Asst.equalsIgnoreCase(ctlSource.getKey())) {
            showBaseDataList();
        }
    }
    /**
     * Loads the auxiliary type named by the "assttype" parameter and chooses the list by its value
     * type: "1" lists the entity named by valuesource.number, "2" lists assistant data filtered to
     * that type's group, and any other value opens nothing. The list closes back under the asst
     * key, so closedCallBack fills the current row.
     */
    private void showBaseDataList(){
        final FormShowParameter showParameter;
        String assttypeid = getView().getFormShowParameter().getCustomParams().get("assttype") + "";
         DynamicObject assttype = BusinessDataServiceHelper.loadSingle(assttypeid,"bd_asstacttype");
         String valueType = assttype.getString("valuetype");
         if("1".equals(valueType)){
             String srcEntityNumber = assttype.getString("valuesource.number");
             // Cached before the blank check, so even a blank number replaces one kept from an
             // earlier opening; closedCallBack reads it to reload a record whose list row has no
             // number.
             this.getPageCache().put("srcEntityNumber", srcEntityNumber);
             if(StringUtils.isBlank(srcEntityNumber)){
                 return;
             }
             showParameter = CreateFormList.createShowListForm(srcEntityNumber, this.getPageCache());

         }else if("2".equals(valueType)){
             showParameter = CreateFormList.createShowListForm("bos_assistantdata_detail",this.getPageCache());
             // The cast assumes createShowListForm returns a ListShowParameter, which the filter
             // and caption setters need.
             final ListShowParameter listShowParameter = (ListShowParameter) showParameter;
             final ListFilterParameter filterParam = new ListFilterParameter();
             filterParam.setFilter(new QFilter("group", "=", assttype.getLong("assistanttype.id")));
             // 默认过滤条件
             listShowParameter.setListFilterParameter(filterParam);
             listShowParameter.setCaption(assttype.getString("assistanttype.name"));
         }else{
             return;
         }

        CloseCallBack closeCallBack = new CloseCallBack(this,Key_Asst);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // The condition form returns VchReturnData JSON whose dataStr is the filter JSON; a null
        // return leaves the row unchanged.
        if(Key_FFilterDescription.equalsIgnoreCase(actionId))
        {
            if (closedCallBackEvent.getReturnData() != null) {
                final String returnStr = (String) closedCallBackEvent.getReturnData();
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                this.receiveFilter(retData.getDataStr());
            }
        }
        else if (Key_Asst.equalsIgnoreCase(actionId)) {
            if(closedCallBackEvent.getReturnData()== null)
                return;
            // Only the first selected row is used, written into the entry's current row as id,
            // number and name.
            final ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if(rows == null || rows.size() == 0)
                return;
            int subindex = getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
            getModel().setValue(Key_AsstId, rows.get(0).getPrimaryKeyValue().toString(),subindex);
            getModel().setValue(Key_AsstNumber, rows.get(0).getNumber(), subindex);
            getModel().setValue(Key_Asst, rows.get(0).getName(), subindex);

            // When the list row carries no number, the record is reloaded by primary key from the
            // cached source entity and its number and name overwrite the list values.
            if(StringUtils.isEmpty(rows.get(0).getNumber())){
                String srcEntityNumber = this.getPageCache().get("srcEntityNumber");
                if(StringUtils.isNotEmpty(srcEntityNumber)){
                    DynamicObject one = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue().toString(),srcEntityNumber);
                    if(one != null){
                        getModel().setValue(Key_AsstNumber, one.getString("number"),subindex);
                        getModel().setValue(Key_Asst, one.getString("name"), subindex);
                    }
                }
            }
        }
    }

    /**
     * Grows the entry to at least one row per item, so 2 rows and 5 items adds 3; surplus rows are
     * left as they are. Row i then takes item i, with the filter stored as JSON and its
     * description falling back to exprTran when blank.
     */
    private void setVchGroupSet(VchTplAgrss vchTplAgrss){
        final int rowCount = getModel().getEntryRowCount(Key_VchAsstEntry);
        if (rowCount < vchTplAgrss.getItems().size()) {
            getModel().batchCreateNewEntryRow(Key_VchAsstEntry, (vchTplAgrss.getItems().size() - rowCount));
        }
        for(int i = 0;i<vchTplAgrss.getItems().size();i++){
            VchTplAgrs vchTplAgrs = vchTplAgrss.getItems().get(i);
            VchTplExpression filterObj = vchTplAgrs.getFilterSet();
            getModel().setValue(Key_Asst, vchTplAgrs.getAsstName(), i);
            getModel().setValue(Key_AsstId, vchTplAgrs.getAsstid(), i);
            getModel().setValue(Key_AsstNumber, vchTplAgrs.getAsstNumber(), i);
            getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);
            String dsp  = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            getModel().setValue(Key_FFilterDescription, dsp, i);
        }
    }

    /**
     * Builds a fresh set from every entry row; filter JSON is parsed only when non-blank, and name
     * and number are concatenated with "", so a null value becomes the text "null".
     */
    private VchTplAgrss getVchGroupSet() {
        VchTplAgrss vchTplAgrss = new VchTplAgrss();
        final int rowCount = getModel().getEntryRowCount(Key_VchAsstEntry);
        for (int row = 0; row < rowCount; row++) {
            VchTplAgrs vchTplAgrs = new VchTplAgrs();

            final String filter = (String) getModel().getValue(Key_FFilter, row);
            if (!StringUtils.isBlank(filter)) {
                VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filter,
                        VchTplExpression.class);
                vchTplAgrs.setFilterSet(filterObj);
            }

            // A null value becomes empty text, so such a row is skipped.
            Object asstid = getModel().getValue(Key_AsstId, row);
            String asstidStr = asstid == null ? "" : asstid + "";
            if (StringUtils.isEmpty(asstidStr))
                continue;
            vchTplAgrs.setAsstid(asstidStr);
            String asstName = getModel().getValue(Key_Asst, row) + "";
            String asstNumber = getModel().getValue(Key_AsstNumber, row) + "";
            vchTplAgrs.setAsstName(asstName);
            vchTplAgrs.setAsstNumber(asstNumber);
            vchTplAgrss.getItems().add(vchTplAgrs);
        }
        return vchTplAgrss;
    }

    /**
     * Opens the condition form modally for the current row, passing that row's filter JSON as
     * "formula" along with the caller's bill entity number, tree nodes, button key and template
     * cache key.
     */
    private void showConditionForm() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
        final String conditionJson = (String) getModel().getValue(Key_FFilter, row);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber",getView().getFormShowParameter().getCustomParam("billEntityNumber"));
        showParameter.getCustomParams().put("treenodes",getView().getFormShowParameter().getCustomParam("treenodes"));
        showParameter.setCustomParam("ai_button_key",getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey",getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        // The caller must pass isevent as a Boolean; unboxing a missing value throws a
        // NullPointerException.
        boolean isEvent = (boolean)getView().getFormShowParameter().getCustomParam("isevent");
        showParameter.getCustomParams().put("isevent", isEvent);
        // Function types are serialized once per page and cached: the "event" set when isEvent is
        // true, otherwise "type". Later openings reuse the cached XML even if the flag differs.
        String funcsXML = this.getPageCache().get("functiontypes");
        if(StringUtils.isBlank(funcsXML)){
            FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        CacheBuildTree.setBuildByType(showParameter, getPageCache());
        showParameter.setCloseCallBack(new CloseCallBack(this,Key_FFilterDescription));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    /**
     * A blank filter clears both the JSON and the description of the current row. Otherwise the
     * JSON is stored as received, and the description falls back to exprTran when blank, as in
     * setVchGroupSet.
     */
    private void receiveFilter(final String filterJson) {
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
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
}
