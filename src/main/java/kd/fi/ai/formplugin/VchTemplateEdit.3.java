package kd.fi.ai.formplugin;
import java.util.EventObject;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;

/**
 * Form plugin for editing a voucher template. Clicking a "...desc" control opens a modal dialog,
 * and closedCallBack sends the returned value back to the model by the dialog's action id.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Keys of extension fields on the template head and the voucher entry, without the "desc"
     * suffix, so they compare with the stripped control key. Both are read by click and
     * closedCallBack.
     */
    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        // The extension key sets are tested in the branches below, so they are loaded before any
        // branch runs.
        loadExtFieldInfo();

        String key = ctlSource.getKey();
        DynamicProperty property = this.getModel().getDataEntityType().getProperty(key);
        // A key that resolves to a property of the form's data entity type stores "" here. Any
        // other key, such as an entry column or an unbound control, stores "true".
        getPageCache().put("isvoucherentry", property != null ? "" : "true");

        // This removes every "desc" in the key, not only a trailing one. For example,
        // "fexplanationdesc" becomes "fexplanation".
        String nodescKey = key.replace("desc", "");
        if (ctlSource.getKey().equalsIgnoreCase("foriamountdesc")) {
            showFormulaForm("vchentry", "foriamount", "foriamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("flocalamountdesc")) {
            showFormulaForm("vchentry", "flocalamount", "flocalamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("quantitydesc")) {
            showFormulaForm("vchentry", "quantity", "quantitydesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("pricedesc")) {
            showFormulaForm("vchentry", "price", "pricedesc", "isAmount");
        } else if (extTplHeadFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, (String) getPageCache().get("fdcvalue"));
        } else if (extTplEntryFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, getFieldBySrcType("fdcvalue"));
        } else if (ctlSource.getKey().equalsIgnoreCase("fbillfilterdesc")) {
            showConditionForm("bizgroupentry", "fbillfiltercontext", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fdatascopedesc")) {
            showConditionForm("vchentry", "fdatascope", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("conditiondesc")) {
            showConditionForm(null, "condition", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fexplanationdesc")) {
            showExpressionSetForm("vchentry", "fexplanation", "fexplanationdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbusinessnumdesc")) {
            showExpressionSetForm("vchentry", "fbusinessnum", "fbusinessnumdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("freferencedesc")) {
            showExpressionSetForm("freference", "freferencedesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fmatchfieldname")) {
            showExpressionForMatch("fmatchfieldkey", (String) getPageCache().get("flocalamount"), "fmatchfieldname");
        } else if (ctlSource.getKey().equalsIgnoreCase("expiredatedesc")) {
            showExpireDateSet("expiredate", "expiredatedesc", true);
        } else if (ctlSource.getKey().equalsIgnoreCase("fvoucherdatedesc")) {
            showExpireDateSet("fvoucherdate2", "fvoucherdatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbizDatedesc")) {
            showExpireDateSet("fbizDate2", "fbizDatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fratedesc")) {
            showForm("ai_vchtemplate_rate", "fratenew", "fratedesc");
        } else if (ctlSource.getKey().equalsIgnoreCase("fdcdesc")) {
            showVchDc();
        } else if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) {
            showAcctsSetForm();
        } else if ("recommonfield".contains(nodescKey)) {
            showReCommonField();
        } else if (key.equalsIgnoreCase("fvchtypedesc")) {
            showVchGroupSet();
        } else if (ctlSource.getKey().equalsIgnoreCase("cashflowdesc")) {
            showCashflowForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) {
            showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcreatordesc")) {
            showCreatorForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("mainfasstdesc")) {
            showMainAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("measureunitdesc")) {
            showMeasureUnitForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("entrymergeoptiondesc")) {
            showEnryMergeOption();
        } else if ("commonfield".contains(nodescKey)) {
            this.showCommonField();
        } else if (ctlSource.getKey().equalsIgnoreCase("newsortorderdesc")) {
            showNewSortOption();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcomassistdesc")) {
            showComAssistForm();
        }
    }

    /**
     * Opens the auxiliary assist dialog for the current voucher entry row, passing the row's
     * values, the account table and the creating org.
     */
    private void showComAssistForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_comassist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        Object comassist = this.getModel().getValue("fcomassist", rowIndex);
        Object comassistdesc = this.getModel().getValue("fcomassistdesc", rowIndex);

        showParameter.setCustomParam("fcomassist", comassist);
        showParameter.setCustomParam("fcomassistdesc", comassistdesc);
        showParameter.setCustomParam("accounttableid", this.getModel().getValue("faccttableid_id"));
        showParameter.setCustomParam("orgId", this.getModel().getValue("createorg_id"));
        String id = readSourceBill();
        String stringId = getCurrentryRowEntityName(rowIndex);
        String event = getPageCache().get("event");

        // The "event" marker is handed to this dialog and then removed from the page cache, so
        // only one dialog receives it. The other dialogs read it without removing it.
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            getPageCache().remove("event");

        }
        // The row's own entity name is used only when it is non-blank and differs from the source
        // bill; otherwise the source bill id is used.
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            showParameter.setCustomParam("build", id);
        } else {
            showParameter.setCustomParam("build", stringId);
        }

        // This action id is matched with case-sensitive equals in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_comassist");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Opens a modal dialog for a head field and returns its result under callbackKey. Nothing
     * opens until a source bill is selected; until then the user gets a message instead.
     */
    private void showForm(String formId, String field, String callbackKey) {
        DynamicObject sourcebill = (DynamicObject) getModel().getValue("fsourcebill");
        if (sourcebill == null) {
            getView().showMessage(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", getModel().getValue(field));
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String currency = (String) this.getModel().getValue("foricurrency", rowIndex);
        // The currency holds the "@bookCurrencyID" placeholder when the row uses the book
        // currency. The match ignores case, and a null currency gives false.
        boolean isBookCurrency = "@bookCurrencyID".equalsIgnoreCase(currency);
        showParameter.setCustomParam("isBookCurrency", isBookCurrency);
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        // For example, formId "ai_vchtemplate_rate" with callbackKey "fratedesc" gives
        // "ai_vchtemplate_rate-fratedesc".
        showParameter.setCustomParam("ai_button_key", formId + "-" + callbackKey);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackKey);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }


    /**
     * "分录合并规则"选择函数
     */
    private void showEnryMergeOption() {
        // This parameter is built directly rather than through getFormShowParameter. It only
        // carries the head merge-option value.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_entrymergeoption");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("entrymergeoption");
        showParameter.setCustomParam("entrymergeoption", vchDcJson);
        // closedCallBack matches "entrymergeoptiondesc" with case-sensitive equals.
        CloseCallBack closeCallBack = new CloseCallBack(this, "entrymergeoptiondesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showNewSortOption() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_newsortorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("newsortorder");
        showParameter.setCustomParam("entrynewsortorderoption", vchDcJson);
        // closedCallBack matches "newsortorderdesc" with case-sensitive equals.
        CloseCallBack closeCallBack = new CloseCallBack(this, "newsortorderdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    private void showCashflowForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_cashflowitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchCashflowJson = (String) this.getModel().getValue("cashflowvalue", rowIndex);
        showParameter.setCustomParam("vchcashflowset", vchCashflowJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_cashflowitem" + "-" + "cashflowdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "cashflowdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * The creator is a head setting: it reads no entry row, always uses the source bill id, and
     * flags the dialog with isHead.
     */
    private void showCreatorForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchcreatorset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchMeasureUnitJson = (String) this.getModel().getValue("fcreator");
        showParameter.setCustomParam("vchcreatorset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        showParameter.setCustomParam("isHead", true);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fcreatordesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showMeasureUnitForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchmeasureunit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchMeasureUnitJson = (String) this.getModel().getValue("measureunitvalue", rowIndex);
        showParameter.setCustomParam("vchmeasureunitset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmeasureunit" + "-" + "measureunitdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "measureunitdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the debit/credit setting for the current entry row and passes the row's "fdcvalue"
     * JSON.
     */
    private void showVchDc() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_dcset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchDcJson = (String) this.getModel().getValue("fdcvalue", rowIndex);
        showParameter.setCustomParam("vchdcset", vchDcJson);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_dcset" + "-" + "fdcdesc");
        CloseCallBack closeCallBack = new CloseCallBack(this, "fdcdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Dispatches a closed dialog's result by its action id. Most ids are the clicked "...desc"
     * key, but the condition dialogs report under the data field key ("fbillfiltercontext",
     * "fdatascope", "condition").
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId;
        // The extension key sets are tested in the branches below, so they are loaded here as
        // well.
        loadExtFieldInfo();
        actionId = closedCallBackEvent.getActionId();
        String nodescActionId = actionId.replace("desc", "");
        // 凭证分组
        if ("fvchtypedesc".equalsIgnoreCase(actionId)) {
            receiveVchGroupSet(closedCallBackEvent);
            //单据范围设置
        } else if ("fbillfiltercontext".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "bizgroupentry", "fbillfiltercontext", "fbillfilterdesc");
            // 会计科目
        } else if ("faccountdesc".equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
            //核算维度
        } else if ("fasstdesc".equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
            //外币金额
        } else if ("foriamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "foriamount", "foriamountdesc");
        } else if ("quantitydesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "quantity", "quantitydesc");
        } else if ("pricedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "price", "pricedesc");
            //本位币金额
        } else if ("flocalamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "flocalamount", "flocalamountdesc");
            //摘要
        } else if ("fexplanationdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fexplanation", "fexplanationdesc");
        } else if ("fbusinessnumdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fbusinessnum", "fbusinessnumdesc");
            // 引用
        } else if ("freferencedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "freference", "freferencedesc");
            //分录取数规则
        } else if ("fdatascope".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "vchentry", "fdatascope", "fdatascopedesc");
        } else if ("fdcdesc".equalsIgnoreCase(actionId)) {
            receiveDcSet(closedCallBackEvent);
        } else if ("cashflowdesc".equalsIgnoreCase(actionId)) {
            receiveCashflow(closedCallBackEvent);
        } else if ("measureunitdesc".equalsIgnoreCase(actionId)) {
            receiveMeasureUnit(closedCallBackEvent);
        } else if ("fcreatordesc".equalsIgnoreCase(actionId)) {
            receiveCreator(closedCallBackEvent);
        } else if ("condition".equalsIgnoreCase(actionId)) {
            // Null return data leaves the condition untouched. A blank string clears both the
            // condition and its description.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("condition", "");
                this.getModel().setValue("conditiondesc", "");
            } else {
                // The return is VchReturnData JSON whose dataStr is itself VchTplExpression JSON.
                // The raw dataStr is stored, and its description is shown, falling back to the
                // translated expression when blank.
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue("condition", retData.getDataStr());
                String dsp = filterObj.getDescription().toString();
                if (StringUtils.isBlank(dsp)) {
                    dsp = filterObj.getExprTran();
                }
                this.getModel().setValue("conditiondesc", dsp);
            }
        } else if ("fmatchfieldname".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "fmatchfieldkey", "fmatchfieldname");
        } else if ("entrymergeoptiondesc".equals(actionId)) {
            receiveEntryMergeOption(closedCallBackEvent);
        } else if ("expiredatedesc".equalsIgnoreCase(actionId)) {
            receiveExpireDate(closedCallBackEvent, "expiredate", "expiredatedesc", true);
        } else if ("fvoucherdatedesc".equalsIgnoreCase(actionId)) {
            receiveExpireDate(closedCallBackEvent, "fvoucherdate2", "fvoucherdatedesc", false);
        } else if ("fbizDatedesc".equalsIgnoreCase(actionId)) {
            receiveExpireDate(closedCallBackEvent, "fbizDate2", "fbizDatedesc", false);
        } else if ("mainfasstdesc".equalsIgnoreCase(actionId)) {
            receiveMainAsstsSet(closedCallBackEvent);
        } else if ("fratedesc".equals(actionId)) {
            rateChangeEvent(closedCallBackEvent);
        } else if (extTplHeadFieldKey.contains(nodescActionId)) {
            receiveExpressionSet(closedCallBackEvent, nodescActionId, actionId);
        } else if (extTplEntryFieldKey.contains(nodescActionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", nodescActionId, actionId);
        } else if ("commonfield".contains(nodescActionId)) {
            this.receiveCommonSet(closedCallBackEvent);
        } else if ("recommonfield".contains(nodescActionId)) {
            this.receiveCommonSetcol(closedCallBackEvent);
        } else if ("newsortorderdesc".equals(actionId)) {
            this.receiveNewSortOption(closedCallBackEvent);
        } else if ("ai_comassist".equals(actionId)){
            this.receiveComAssits(closedCallBackEvent);
        }else if (actionId.equals("select_previewbill")) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (data != null) {
                VchTempletePreVoucher.preViewVoucherUseSelect(this.getView(), this.getPageCache().get("cache_pkvalue"), data.getPrimaryKeyValues()[0]);
            }
        }
    }

    /**
     * Null or empty return data leaves both fields unchanged. A non-empty but whitespace-only
     * string clears them. Anything else is parsed as VchTplComAssist JSON, stored raw, and its
     * desc is shown.
     */
    private void receiveComAssits(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcomassistdesc", "");
                this.getModel().setValue("fcomassist", "");
            } else {
                VchTplComAssist vchTplComAssist = (VchTplComAssist) SerializationUtils.fromJsonString(returnStr, VchTplComAssist.class);
                String desc = vchTplComAssist.getDesc();
                this.getModel().setValue("fcomassistdesc", desc);
                this.getModel().setValue("fcomassist", returnStr);
            }
        }
    }

    /**
     * This follows the same pattern: null or empty changes nothing, and whitespace-only clears.
     * Otherwise the VchTplCreator JSON is stored raw, and its description is shown.
     */
    private void receiveCreator(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcreator", "");
                this.getModel().setValue("fcreatordesc", "");
            } else {
                VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(returnStr, VchTplCreator.class);
                String desp = vchTplCreator.getDescription();
                this.getModel().setValue("fcreator", returnStr);
                this.getModel().setValue("fcreatordesc", desp);
            }
        }
    }
}
