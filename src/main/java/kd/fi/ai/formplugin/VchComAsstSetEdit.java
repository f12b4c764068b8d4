/*
 * Edits a list of assist entries in the "vchasstentry" grid, where each row pairs one piece of
 * assistant data (id, number and name) with a filter expression. On new data the rows are filled
 * from the JSON in the "asstfixed" parameter. Clicking the asst cell opens a list picker, and
 * clicking the filter description opens the "ai_condition" dialog. Each dialog's closedCallBack
 * writes its result into the grid's current row. OK rebuilds the rows into a VchTplAgrss, checks
 * it with EntityFieldUtil.validateDiffEntry and returns the result to the parent. The page cache
 * carries orgid, srcEntityNumber and the function-type XML between these steps.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.CreateFormList;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 核算项目分录界面
 * */
public class VchComAsstSetEdit  extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(VchComAsstSetEdit.class);
    public final static String FormId_VchAsstSet = "ai_comassistset";
    public final static String CacheKey_VchAsstJson = "asstJson";

    /**
     * These keys name the grid and the fields on each of its rows. Click handling compares them
     * ignoring case.
     */
    private static String Key_VchAsstEntry = "vchasstentry";
    private static String Key_Asst = "asst";
    private static String Key_AsstId = "asstid";
    private static String Key_AsstNumber = "asstnumber";
    private static String Key_FFilterDescription = "ffilterdescription";
    private static String Key_FFilter = "ffilter";
    private static String Key_btnOK = "btnok";
    private static String Key_btnCancel = "btncancel";
    private static final String NON_FIELDS = "nonFields";

    @Override
    public void initialize() {
        super.initialize();

        this.addClickListeners(Key_btnOK, Key_btnCancel,Key_FFilterDescription);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks on the asst cell go to showBaseDataList, and its picker reports back through
        // closedCallBack under this same key.
        this.addClickListeners(Key_Asst);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The page cache is seeded from the show parameter first. The same cache is later handed
        // to CreateFormList and CacheBuildTree.setBuildByType.
        CacheBuildTree.setPageCacheByType(this.getView().getFormShowParameter(), this.getPageCache());
        // Because of the concatenation, a missing orgid is stored as the text "null" rather than
        // left out.
        this.getPageCache().put("orgid", this.getView().getFormShowParameter().getCustomParam("orgid") + "");


        //对核算项目进行赋值
        String str = this.getView().getFormShowParameter().getCustomParam("asstfixed") + "";
      // The same concatenation means a missing "asstfixed" parameter arrives as "null", so this
      // guard stops both an empty string and that text.
      if (StringUtils.isEmpty(str) || "null".equals(str)) {
            return;
        }
        //传入对象
        VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(str, VchTplAgrss.class);
        setVchGroupSet(vchTplAgrss);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            VchTplAgrss vchTplAgrss = getVchGroupSet();
            String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            // 此为当前单据
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            // Rows without an asstid are already dropped by getVchGroupSet. The current form id,
            // the bill entity number and the template cache value give the check its context.
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTplAgrss, currentFormId, entitynumber, cacheValue);

            if(returnData.isStatus()) {
                // The whole VchReturnData is sent back as JSON, not only the entries, and the form
                // closes only on success.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            }else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                this.getView().showTipNotification(returnData.getMessage());
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (Key_FFilterDescription.equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm();
        } else if (Key_Asst.equalsIgnoreCase(ctlSource.getKey())) {
            showBaseDataList();
        }
    }

    /**
     * Picks the list to show from the serialized CommonAssistItem. For valuesourcetype "1",
     * valuesource is an entity number and that entity's list is opened. Otherwise the
     * bos_assistantdata_detail list is filtered by group; for example, a valuesource of "1001"
     * gives group = 1001L. A blank valuesource returns without opening anything.
     */
    private void showBaseDataList() {

        Object commonAssistItem =  this.getView().getFormShowParameter().getCustomParam("commonAssistItem");
        this.getView().getFormShowParameter().getCustomParam("comassistsource");

        // This reads "orgId", a different parameter from the "orgid" read at creation. The cached
        // value is replaced only when this one is present.
        Object orgId =  this.getView().getFormShowParameter().getCustomParam("orgId");
        if(orgId != null)
            this.getPageCache().put("orgid",orgId.toString());

        FormShowParameter showParameter = new FormShowParameter();

        if (commonAssistItem != null) {
            CommonAssistItem comAssistItem = SerializationUtils.fromJsonString(commonAssistItem.toString(), CommonAssistItem.class);
            if(comAssistItem.getValuesourcetype().equals("1")){
                Object srcEntityNumber = comAssistItem.getValuesource();
                if(StringUtils.isBlank(srcEntityNumber))
                    return;
                // Cached so that closedCallBack can reload the number and name from this entity
                // when the picker returns none. Only this branch sets it.
                this.getPageCache().put("srcEntityNumber", srcEntityNumber.toString());
                showParameter = CreateFormList.createShowListForm(srcEntityNumber.toString(), this.getPageCache());
            }
            else{
                showParameter = CreateFormList.createShowListForm("bos_assistantdata_detail", this.getPageCache());
                Object srcEntityNumber = comAssistItem.getValuesource();
                if(StringUtils.isBlank(srcEntityNumber))
                    return;
                ListShowParameter listShowParameter = (ListShowParameter)showParameter;
                ListFilterParameter filterParam = new ListFilterParameter();
                // valuesource must hold a numeric text here, since Long.parseLong throws on
                // anything else.
                filterParam.setFilter(new QFilter("group", "=", Long.parseLong(srcEntityNumber.toString())));
                listShowParameter.setListFilterParameter(filterParam);
                listShowParameter.setCaption(comAssistItem.getComassistname());
            }
		}

        CloseCallBack closeCallBack = new CloseCallBack(this, Key_Asst);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (Key_FFilterDescription.equalsIgnoreCase(actionId)) {
            // The condition dialog returns a VchReturnData JSON, and its dataStr holds the filter
            // JSON itself.
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();

                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                this.receiveFilter(retData.getDataStr());
            }
        }else if(Key_Asst.equalsIgnoreCase(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (rows == null || rows.size() == 0)
                    return;
                // Only the first selected row is used, and it is written into whichever grid row
                // is current.
                int subindex = this.getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
                this.getModel().setValue(Key_AsstId, rows.get(0).getPrimaryKeyValue().toString(), subindex);
                this.getModel().setValue(Key_AsstNumber, rows.get(0).getNumber(), subindex);
                this.getModel().setValue(Key_Asst, rows.get(0).getName(), subindex);
                // When the picked row has no number, the record is loaded by its key from the
                // cached srcEntityNumber, and that record's number and name replace the values
                // just written. With no cached entity, the values from the selection stay.
                if(StringUtils.isEmpty(rows.get(0).getNumber())) {
                    String srcEntityNumber = this.getPageCache().get("srcEntityNumber");
                    if (StringUtils.isNotEmpty(srcEntityNumber)) {
                        DynamicObject one = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue().toString(), srcEntityNumber);
                        if (one != null) {
                            this.getModel().setValue(Key_AsstNumber, one.getString("number"), subindex);
                            this.getModel().setValue(Key_Asst, one.getString("name"), subindex);
                        }
                    }
                }
            }
        }
    }


    /**
     * Rows are only added, never removed. For example, with 1 existing row and 3 items, 2 rows are
     * created and rows 0 to 2 are filled; any extra rows beyond the item count keep their values.
     */
    private void setVchGroupSet(VchTplAgrss vchTplAgrss) {
        int iRowCount = this.getModel().getEntryRowCount(Key_VchAsstEntry);
        if (iRowCount < vchTplAgrss.getItems().size())
            this.getModel().batchCreateNewEntryRow(Key_VchAsstEntry, vchTplAgrss.getItems().size() - iRowCount);

        for (int i = 0; i < vchTplAgrss.getItems().size(); i++) {
            VchTplAgrs vchTplAgrs = vchTplAgrss.getItems().get(i);
            VchTplExpression filterObj = vchTplAgrs.getFilterSet();

            this.getModel().setValue(Key_Asst, vchTplAgrs.getAsstName(), i);
            this.getModel().setValue(Key_AsstId, vchTplAgrs.getAsstid(), i);
            this.getModel().setValue(Key_AsstNumber, vchTplAgrs.getAsstNumber(), i);
            // The filter is kept as JSON in a field on the row and parsed back in getVchGroupSet.
            // Each item's filter set is dereferenced here, so items must carry one.
            this.getModel().setValue(Key_FFilter, SerializationUtils.toJsonString(filterObj), i);

            // The shown text falls back to exprTran when the description is blank. receiveFilter
            // applies the same rule.
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            this.getModel().setValue(Key_FFilterDescription, dsp, i);
        }
    }

    /**
     * Rebuilds the entries from the grid rows in order, so the result mirrors what the user sees,
     * except for skipped rows.
     */
    private VchTplAgrss getVchGroupSet() {
        VchTplAgrss vchTplAgrss = new VchTplAgrss();
        int rowCount = this.getModel().getEntryRowCount(Key_VchAsstEntry);
        for (int row = 0; row < rowCount; row++) {
            VchTplAgrs vchTplAgrs = new VchTplAgrs();
            String filter = (String) this.getModel().getValue(Key_FFilter, row);
            // A blank filter leaves the entry's filter set unassigned.
            if (!StringUtils.isBlank(filter)) {
                VchTplExpression filterObj = SerializationUtils.fromJsonString(filter, VchTplExpression.class);
                vchTplAgrs.setFilterSet(filterObj);
            }
            // A row with no assistant data chosen is left out.
            String asstidStr = (String) this.getModel().getValue(Key_AsstId, row);
            if(!StringUtils.isEmpty(asstidStr)) {
                vchTplAgrs.setAsstid(asstidStr);
                // The concatenation turns a null name or number into the text "null".
                String asstName =  this.getModel().getValue(Key_Asst,row) +"";
                String asstNumber =  this.getModel().getValue(Key_AsstNumber,row) +"";
                vchTplAgrs.setAsstName(asstName);
                vchTplAgrs.setAsstNumber(asstNumber);

                vchTplAgrss.getItems().add(vchTplAgrs);
            }
        }
        return vchTplAgrss;
    }

    /**
     * Opens the condition dialog for the current grid row and passes it that row's filter JSON as
     * "formula". The entity number, tree nodes, button key and template cache key come from this
     * form's own parameters. The callback is routed under the filter-description key.
     */
    private void showConditionForm() {
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹出页面的标识
        showParameter.setFormId("ai_condition");

        //设置公式的值
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
        String conditionJson =(String)this.getModel().getValue(Key_FFilter,row);
        showParameter.getCustomParams().put("formula", conditionJson);

        //设置参照字段表达式的实体标识
        showParameter.getCustomParams().put("entitynumber", this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
        showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));

        //传递视图编号参数
        showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
        //传递凭证模板缓存参数
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));


        // The unboxing requires the "isevent" parameter to be present.
        boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        showParameter.getCustomParams().put("isevent", isEvent);

        // The function-type XML is built once per page and then reused. The first build also
        // records the bill entity number under "build" and the event flag under "event", where
        // "true" marks events and "" marks types.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event": "type");
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
            this.getPageCache().put("build", (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber"));
            this.getPageCache().put("event", isEvent ? "true" : "");
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        showParameter.setCustomParam(NON_FIELDS, this.getView().getFormShowParameter().getCustomParam(NON_FIELDS));


        // This runs after the page cache entries above are written, so setBuildByType sees them.
        CacheBuildTree.setBuildByType(showParameter, this.getPageCache());
        //设置回调
        showParameter.setCloseCallBack(new CloseCallBack(this, Key_FFilterDescription));
        //设置弹窗的类型，有Default、Modal、Popup、Lightbox四种类型，默认为Default
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //显示
        this.getView().showForm(showParameter);
    }
    /**
     * A blank result clears both the stored filter and its description on the current row.
     * Otherwise the JSON is stored as is, and the shown text uses the description, or exprTran
     * when that is blank.
     */
    private void receiveFilter(String filterJson){
        int row = this.getModel().getEntryCurrentRowIndex(Key_VchAsstEntry);
        if (StringUtils.isBlank(filterJson)) {
            this.getModel().setValue(Key_FFilter, "", row);
            this.getModel().setValue(Key_FFilterDescription, "", row);
        } else {
            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterJson, VchTplExpression.class);
            this.getModel().setValue(Key_FFilter, filterJson, row);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            this.getModel().setValue(Key_FFilterDescription, dsp, row);
        }
    }
}
