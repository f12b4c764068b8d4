package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Opens ai_expression for the current row of entityKey. The row's expression and description
     * go in as a Formula-type VchTplExpression in JSON, together with that row's page-cache entry.
     * fieldNodes is not read.
     */
    private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(descFldKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        // The key is built from the row index, so it matches the key receiveExpressionSet writes
        // for the same row.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(rowIndex));//获取当前分录Key
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        showParameter.setCustomParam("expression", filterJson);
        String stringId = getCurrentryRowEntityName(rowIndex);
        // readSourceBill puts "event"="true" into the page cache for an event source, so it has to
        // run before the flag is read on the next line.
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");

        //如果分录行有所属核算维度
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            // 事件编号
            setShowParameter(showParameter, isEvent, id, null);
        }

        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
        // The callback id is the description field key, so the closed handler must route by that
        // key.
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Header-field variant. It reads values without a row index, always binds to the source bill,
     * adds entitynumber when fsourcebill is set, and passes the cache entry of fixed row -1.
     */
    private void showExpressionSetForm(String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String)this.getModel().getValue(expressionFldKey);
        String descFldValue = (String)this.getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", filterJson);
        // Must stay before the "event" read below, because readSourceBill is what sets that flag.
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, null);
        DynamicObject bill = (DynamicObject)this.getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }
        // 表头字段使用固定的缓存行号
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(-1));
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens ai_formula either for an entry row (entityKey not null) or for a header field
     * (entityKey null). For a header field rowIndex stays -3, so its cache key is built from -3
     * and the row-entity lookup is skipped. The flag "formulaForm" is passed only when fieldNodes
     * equals "isAmount".
     */
    private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_formula");
        String expression = null;
        String descFldValue = null;
        String flag = null;
        String cacheKey;
        int rowIndex = -3;
        if (entityKey != null) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
            expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey, rowIndex);
        } else {
            expression = (String)this.getModel().getValue(expressionFldKey);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey);
        }
        if (("isAmount").equals(fieldNodes)) {
            flag = "formulaForm";
        }
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(rowIndex));
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + sourceCtrlKey);
        showParameter.getCustomParams().put("formula", formulaJson);
        String stringId = "";//获取当前行的实体
        // Only a real row, index 0 or more, has an owning entity. For a header field stringId
        // stays "" and the source bill id is used.
        if (rowIndex >= 0) {
            stringId = getCurrentryRowEntityName(rowIndex);
        }
        String id = readSourceBill();

        //判断是否是事件
        String isEvent = getPageCache().get("event");

        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, flag);
        } else {
            // 事件编号
            setShowParameter(showParameter, isEvent, id, flag);
        }

        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Writes the dialog result back into the current row of entityKey. Null return data leaves the
     * row untouched, and a blank data string clears both fields. A non-empty description is
     * written and the row's cache entry stored. An empty one falls back to getExprTran and the
     * cache entry is cleared.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(retData.getDataStr())) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
                String desp = filterObj.getDescription().toString();
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(row));
                if (StringUtils.isNotEmpty(desp)) {
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                } else {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                }
                this.getModel().setValue(descFldKey, desp, row);
            }

        }
    }

    /**
     * Header variant. A blank return string clears both fields. The cache row is -1 for
     * freferencedesc and -4 for every other header field.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();

            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(expressionFldKey, "");
                this.getModel().setValue(descFldKey, "");
            } else {
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                int row = -4;
                if ("freferencedesc".equals(descFldKey)) {
                    row = -1;
                }
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(row));
                if (StringUtils.isNotEmpty(desp)) {
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                } else {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                }
                this.getModel().setValue(descFldKey, desp);
            }
        }
    }



    /**
     * For an event source the entity type comes from AiEventMetaUtil by the bill's long id.
     * Otherwise the pk value is a form number looked up in EntityMetadataCache. Returns null when
     * no source bill is set.
     */
    private MainEntityType readSrcMainET() {
        MainEntityType srcMainET = null;
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceTuple.item1) {
            if (sourceBill != null) {
                srcMainET = AiEventMetaUtil.getEntityType(sourceBill.getLong("id"));
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            srcMainET = (MainEntityType) EntityMetadataCache.getDataEntityType(srcFormNumber);
        }
        return srcMainET;
    }

    /**
     * Returns the event id as text for an event source, the form number for a bill source, and
     * null when no source is set. For an event source it also sets the page-cache flag "event" to
     * "true"; nothing here ever removes that flag.
     */
    private String readSourceBill() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceTuple.item1) {
            if (sourceBill != null) {
                getPageCache().put("event", "true");
                return String.valueOf(sourceBill.getLong("id"));
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            return srcFormNumber;
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if ("fvchentrytypeid".equals(key)) {
            DynamicObject acctTable = (DynamicObject)this.getModel().getValue("faccttableid");
            if(acctTable == null ){
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
            }
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");// 核算组织
            if(null == createorg) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择核算组织。", "VchTemplateEdit_28", "fi-ai-formplugin", new Object[0]));
                return;
            }
            List<QFilter> qFilters = new ArrayList<>();
            Long orgId;
            // A createorg with no pk value is treated as org id 0.
            if (createorg.getPkValue() == null) {
                orgId = 0L;
            } else {
                orgId = (Long) createorg.getPkValue();
            }
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_vchentrytype", orgId);
            if (null != baseDataFilter) {
                qFilters.add(baseDataFilter);
            }
            Set<Long> orgIds = new HashSet<>();
            orgIds.add(orgId);
            getParentData(orgId, orgIds);
            // orgIds always holds orgId, so the acctorg filter is always added.
            if (orgIds.size() > 0) {
                qFilters.add(new QFilter("acctorg", "in", orgIds));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        } else if ("createorg".equals(key)) {
        }
        if ("relationbills".equals(key)){//关联单据
            List<String> notEntityBillId = AiCommonFieldUtils.getNotEntityBillId(true);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number","not in",notEntityBillId));
            filterParam.getQFilters().addAll(qFilters);
        }
    }

    /**
     * Adds to idArr every ancestor of org id, following only org-structure rows whose
     * view.treetype is "10". Each level is read twice, once from the cache map and once by
     * loadSingle, and both results go into the same set, so an id reached twice is kept once. The
     * method recurses once per level.
     */
    private void getParentData(Long id, Set<Long> idArr) {
        QFilter idFilter = new QFilter("org", "=", id);
        QFilter[] filters = { idFilter };
        Map<Object, DynamicObject> bosOrgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                "parent, view.treetype", filters);
        Iterator<Map.Entry<Object, DynamicObject>> entries = bosOrgStructureMap.entrySet()
                .iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = entries.next();
            DynamicObject orgInfo = entry.getValue();
            if (orgInfo != null) {
                String viewType = orgInfo.getString("view.treetype");
                if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                    // An org without a parent returns at once, so the loadSingle lookup below is
                    // skipped for it.
                    if (null == orgInfo.get("parent")) {
                        return;
                    }
                    DynamicObject parent = (DynamicObject) orgInfo.get("parent");
                    Long parentPkValue = (Long) parent.getPkValue();
                    idArr.add(parentPkValue);
                    getParentData(parentPkValue, idArr);
                }
            }
        }
        DynamicObject bosOrgStructure = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent, view.treetype", filters);

        if (bosOrgStructure != null) {
            String viewType = bosOrgStructure.getString("view.treetype");
            if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                idArr.add(bosOrgStructure.getLong("parent"));
                getParentData(bosOrgStructure.getLong("parent"), idArr);

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId.equals("closeCurrentPage")) {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                getView().close();
            }
        } else if (callBackId.equals("switchmainorg")) {
            if (event.getResult() == MessageBoxResult.No) {
                IDataModel model = getModel();
                // A fresh object supplies the default values. createorg is taken from the
                // page-cache entry newOrg.
                DynamicObject newData = ORM.create().newDynamicObject(model.getDataEntityType());
                Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
                if (sourceTuple.item1) {// 是否事件
                    newData.set("eventclass", model.getValue("eventclass"));
                    newData.set("isevent", true);
                }
                newData.set("fsourcebill", model.getValue("fsourcebill"));// 凭证来源单据默认带入当前单据标识
                newData.set("createorg", getPageCache().get("newOrg"));
                newData.set("attachment", "auto"); // 单据附件默认：自动携带
                newData.set("buildvchgen", "2");
                newData.set("voucherstatus", "1"); // 凭证状态默认：新保存
                newData.set("funiontype", "0");
                newData.set("fentryorder", "1");
                DataEntityPropertyCollection properties = newData.getDynamicObjectType().getProperties();
                String status = (String) getView().getFormShowParameter().getCustomParam("status");
                // In COPY status only number, fdescription, fvchtypedesc and fvchtype are reset,
                // and vchentry rows are kept. Otherwise every property whose name contains neither
                // createorg nor bizgroupentry is reset, and all vchentry rows are deleted.
                if ("COPY".equals(status)) {
                    List<String> list = new ArrayList<>();
                    list.add("number");
                    list.add("fdescription");
                    list.add("fvchtypedesc");
                    list.add("fvchtype");
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            if (list.contains(prop.getName()))
                                model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                } else {
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                    int count = getModel().getEntryRowCount("vchentry");
                    // Rows are deleted from last to first, so the indexes still to be deleted do
                    // not shift.
                    for (int i = count - 1; i >= 0; i--) {
                        getModel().deleteEntryRow("vchentry", i);
                    }
                }

                loadBookType();
                model.beginInit();
                model.endInit();
                model.updateCache();
            } else if (event.getResult() == MessageBoxResult.Yes){
                IDataModel model = getModel();
                //不需要更改核算组织，只清除凭证编号，描述
                model.setValue("number",null);
                model.setValue("fdescription",null);
                clearRelationInfo();

            }
            // 取消操作，主组织设置成初始值
            else {
                resetOrg(getPageCache().get("oldOrg"));
            }
        } else if ("acctable".equals(callBackId)) {
            // newacctableId must be cached before this box is shown. Long.parseLong throws on null
            // for both No and Yes.
            String newTableId = getPageCache().get("newacctableId");
            if (event.getResult() == MessageBoxResult.No) {
                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                visableComassistField(Long.parseLong(newTableId));
            }else if (event.getResult() == MessageBoxResult.Yes) {
                //这里需要清除凭证编号，描述
                getModel().setValue("number",null);
                getModel().setValue("fdescription",null);
                clearRelationInfo();
                visableComassistField(Long.parseLong(newTableId));
            } else {
                // Cancel restores the old account table only when oldacctable was cached.
                String oldTable = getPageCache().get("oldacctable");
                if(oldTable != null){
                    getModel().setValue("faccttableid", oldTable);
                }
            }
        } else if ("switchbooktype".equals(callBackId)) {
            if(event.getResult() == MessageBoxResult.No){

                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                getModel().setValue("faccttableid", null);
            } else if (event.getResult() == MessageBoxResult.Yes){
                clearRelationInfo();
                getModel().setValue("faccttableid", null);
            }else {
                List<Long> oldTypes = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("pagebooktype"), List.class);
                // bookTypeCaching is present only while the old book types are written back.
                getPageCache().put("bookTypeCaching","true");
                getModel().setValue("booktype",oldTypes.toArray());
                getPageCache().remove("bookTypeCaching");
            }

        } else if ("viewTemplete".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
            }
        }
    }

    /**
     * fcomassistdesc is shown and enabled only when the account table has at least one common
     * assist item.
     */
    private void visableComassistField(Long accttableId) {
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accttableId);
        if (comAssist.isEmpty()) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "fcomassistdesc" });
            this.getView().setVisible(false, new String[] {"fcomassistdesc"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[] { "fcomassistdesc" });
            this.getView().setVisible(true, new String[] {"fcomassistdesc"});
        }
    }

    /**
     * Writes the assist selection into the current vchentry row. fassts gets the raw data string
     * and fasstdesc its description. An empty item map clears both fields and the row's cache
     * entry.
     */
    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fassts","",row);
                this.getModel().setValue("fasstdesc","",row);
            } else {
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = (VchTplAsst)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(row));
                if (vchTempAsst.getItemClassMaps().isEmpty()) { //选择界面中，取消了某个核算的选择
                    this.getModel().setValue("fassts", "", row);
                    this.getModel().setValue("fasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                } else {    //选择界面中，选择了某个核算的选择
                    this.getModel().setValue("fassts",retData.getDataStr(), row);
                    this.getModel().setValue("fasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                }
            }
        }
    }

}
