/*
 * Builds voucher previews for one voucher template. The form's source bill (or event class) and
 * creating org are used to find matching source record ids, or the user picks a single record from
 * a filtered list. The entity's operation of type "previewvoucher" is then run, with option
 * variables carrying the template id and preview flags. Afterwards the generated voucher JSON is
 * read from the "gl" app cache, keyed by the current page id, and opened in a preview tab. If the
 * operation fails, its errors are shown with bill numbers. The operation must run before the cache
 * is read, and the voucher entry is removed at the end.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;

/**
 * <p>Title: 生成凭证公共配置</p>
 */
public class VchTempletePreVoucher {

    /**
     * Custom parameter set to "true" on the list opened by selectForPreVoucher, so the list form
     * can tell it was opened for template preview.
     */
    public static final String FORM_PARAM_IS_VCH_TEMPLATE_PREVIEW = "isVchTemplatePreView";
    /**
     * Model field holding the template's condition as a serialized VchTplExpression.
     */
    private static final String Key_Condition="condition";

	/**
	 * Finds all candidate source records for the template, runs the preview operation on them in
	 * batches, and opens the first successful result.
	 */
	public static void preViewVoucher(IFormView view,String tempId){
        IDataModel model = view.getModel();
        Object entityName = model.getValue("fsourcebill_id");
        List<Object> pks=null;
        //事件类型支持
        if ("ai_eventclass".equals(entityName)){
        	entityName="ai_event";
            pks = getEventInfo(model,entityName);
        }else{
        	pks = getSourceInfo(model, entityName);
        }

        // A null or empty id list stops here, so the preview operation never runs on nothing.
        if(pks==null||(pks != null && pks.size() == 0)) {
            view.showTipNotification(ResManager.loadKDString("单据没有符合条件数据，无法预览。",
                    "VchTempletePreVoucher_0", "fi-ai-formplugin"));
            return;
        }

        OperateOption create = OperateOption.create();
        // 增加当前页面的id->用于返回
        create.setVariableValue("previewpageid", view.getPageId());
        //获取生成当前事件凭证的操作
        String preKey = getPreVoucherKey(entityName + "");
        // getPreVoucherKey returns an empty string when the entity has no operation of type
        // previewvoucher.
        if(StringUtils.isBlank(preKey)) {
            view.showTipNotification(ResManager.loadKDString("单据上不存在预览操作，请先配置。","VchTempletePreVoucher_1", "fi-ai-formplugin"));
            return;
        }
        OperationResult executeOperate = null;
        // Batches accumulate here; index counts every id seen, so the final partial batch is also
        // flushed.
        Set<Object> sourceIds = new HashSet<>(512);
        int index = 0;
        List<Object> ids = new ArrayList<>(1);
        ids.add(tempId);
        for (Object entid : pks) {
            sourceIds.add(entid);
            index++;
            // 每满500笔或到最后一笔时执行一次预览操作
            if(sourceIds.size()>=500 || index==pks.size()) {
                Map<Object, List<Object>> map = new HashMap<>(1);
                // The template map is keyed only by the id that closed the batch, mapped to the
                // single-template list.
                map.put(entid, ids);
                create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
                // 标识是多模板的分录
                create.setVariableValue("multidap", "true");
                // 忽略模板唯一性
                create.setVariableValue("ignoretemplateunique", "true");
                // 标识为凭证模板预览
                create.setVariableValue("vchtemplateprevoucher", "true");
                // executeOperate keeps only the most recent batch's result, which decides the
                // success or error branch below.
                executeOperate = OperationServiceHelper.executeOperate(preKey, entityName + "", sourceIds.toArray(),create);
                if (executeOperate.isSuccess()) {
                    break;
                }
                sourceIds.clear();
            }
        }
        // 获取操作是否成功
        IAppCache cache = AppCache.get("gl");
        if(executeOperate!= null && executeOperate.isSuccess()) {
            // 获取生成的凭证数据
            String json = (String) cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
            String ename = (String) cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String eid= (String) cache.get("accSys_" + view.getPageId() + "_billid", String.class);
            // With no voucher JSON cached, nothing is shown even though the operation succeeded.
            if (StringUtils.isNotBlank(json)) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId("ai_previewvoucher");
                form.setCustomParam("voucher", json);
                form.setCustomParam("tempId", tempId);
                form.setCustomParam("billId", eid);
                form.setCustomParam("entityname", ename);
                // 增加参数表面是凭证模板预览功能
                form.setCustomParam("vchtemplateprevoucher", "true");
                // Opens in view mode in a new main tab; the flag tells the preview form it came
                // from template preview.
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.setStatus(OperationStatus.VIEW);
                view.showForm(form);
            }
        } else if (null != executeOperate && executeOperate.getAllErrorOrValidateInfo().size() > 0) {
            String billNo;
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
            List<OperateErrorInfo> errors = executeOperate.getAllErrorInfo();
            for (OperateErrorInfo error : errors) {
                billNo = fieldValueReader.getBillNo(error.getPkValue());
                // Errors with no resolvable bill number keep their message; otherwise it becomes
                // "BILLNO: message".
                if (billNo == null) {
                    billNo = "";
                } else {
                    billNo = billNo + ": ";
                }
                error.setMessage(billNo + error.getMessage());
            }
            view.showOperationResult(executeOperate, ResManager.loadKDString("生成凭证","VchTempletePreVoucher_2", "fi-ai-formplugin"));
        }
        // 清空缓存
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
	}

    /**
     * Opens a list of candidate source records. The close callback returns the user's choice to
     * the plugin under actionId, which is then expected to call preViewVoucherUseSelect.
     */
    public static void selectForPreVoucher(AbstractFormPlugin plugin, String actionId) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String entityName = (String) model.getValue("fsourcebill_id");
        List<QFilter> listQf = new LinkedList<>();
        if ("ai_eventclass".equals(entityName)) {
            entityName="ai_event";
        } else if(entityName.startsWith("fah_e_")){
            listQf.add(new QFilter("eventclass.number", QCP.equals, entityName.substring(6)));
            listQf.add(new QFilter("org", QCP.equals, model.getValue("createorg_id")));
            entityName="ai_event";
        }else{
            //获取当前模板所引入的条件
            String condStr = (String)model.getValue(Key_Condition);
            if(StringUtils.isNotBlank(condStr)) {
                VchTplExpression tplExp=SerializationUtils.fromJsonString(condStr, VchTplExpression.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), tplExp.getFilterCondition());
                fb.buildFilter();
                QFilter conditionFilter = fb.getQFilter();
                if(conditionFilter!=null) {
                    listQf.add(conditionFilter);
                }
            }
        }
        String preKey = getPreVoucherKey(entityName);
        if(StringUtils.isBlank(preKey)) {
            view.showTipNotification(ResManager.loadKDString("单据上不存在预览操作，请先配置。","VchTempletePreVoucher_1", "fi-ai-formplugin"));
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityName, false);
        showParameter.setCustomParam(FORM_PARAM_IS_VCH_TEMPLATE_PREVIEW, "true");
        // SQL query mode with the collected filters. No org filter is added in this branch beyond
        // what the condition contains.
        showParameter.setPageMode(2);
        showParameter.setSqlQuery(true);
        showParameter.getListFilterParameter().setQFilters(listQf);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(showParameter);
    }

    /**
     * 选择单据点击预览
     *
     * @param view   视图
     * @param tempId 模板id
     * @param pk     当前单据id
     */
    public static void preViewVoucherUseSelect(IFormView view, String tempId, Object pk) {
        // Single-record variant: it uses the id picked from the list rather than querying, and
        // runs one operation without batching or a blank preKey check.
        String entityName = (String) view.getModel().getValue("fsourcebill_id");
        if ("ai_eventclass".equals(entityName)) {
            entityName = "ai_event";
        }
        String preKey = getPreVoucherKey(entityName);
        OperateOption create = OperateOption.create();
        // 增加当前页面的id->用于返回
        create.setVariableValue("previewpageid", view.getPageId());
        Set<Object> sourceIds = new HashSet<>(1);
        sourceIds.add(pk);
        List<Object> ids = new ArrayList<>(1);
        ids.add(tempId);
        Map<Object, List<Object>> map = new HashMap<>(1);
        // Same option variables as the batch path, with the template map keyed by the chosen id.
        map.put(pk, ids);
        create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
        // 标识是多模板的分录
        create.setVariableValue("multidap", "true");
        // 忽略模板唯一性
        create.setVariableValue("ignoretemplateunique", "true");
        // 标识为凭证模板预览
        create.setVariableValue("vchtemplateprevoucher", "true");
        OperationResult executeOperate = OperationServiceHelper.executeOperate(preKey, entityName
                , sourceIds.toArray(), create);
        sourceIds.clear();
        // 获取操作是否成功
        IAppCache cache = AppCache.get("gl");
        // The result handling below mirrors preViewVoucher: read the page-keyed cache, open the
        // preview, or show errors prefixed by bill number.
        if (executeOperate != null && executeOperate.isSuccess()) {
            // 获取生成的凭证数据
            String json = (String) cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
            String ename = (String) cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String eid = (String) cache.get("accSys_" + view.getPageId() + "_billid", String.class);
            if (StringUtils.isNotBlank(json)) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId("ai_previewvoucher");
                form.setCustomParam("voucher", json);
                form.setCustomParam("tempId", tempId);
                form.setCustomParam("billId", eid);
                form.setCustomParam("entityname", ename);
                // 增加参数表面是凭证模板预览功能
                form.setCustomParam("vchtemplateprevoucher", "true");
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.setStatus(OperationStatus.VIEW);
                view.showForm(form);
            }
        } else if (null != executeOperate && executeOperate.getAllErrorOrValidateInfo().size() > 0) {
            String billNo;
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
            List<OperateErrorInfo> errors = executeOperate.getAllErrorInfo();
            for (OperateErrorInfo error : errors) {
                billNo = fieldValueReader.getBillNo(error.getPkValue());
                if (billNo == null) {
                    billNo = "";
                } else {
                    billNo = billNo + ": ";
                }
                error.setMessage(billNo + error.getMessage());
            }
            view.showOperationResult(executeOperate, ResManager.loadKDString("生成凭证", "VchTempletePreVoucher_2",
                    "fi-ai-formplugin"));
        }
        // 清空缓存
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * Finds accounting systems with an entry whose accounting org equals the given org, and
     * returns the business orgs from those entries as a set.
     */
    private static Set<Object> getAcctOrgsFromAccountingSys(Object bizOrgID) {
        String selectFields="id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter orgqf=new QFilter("bizorgentry.bizacctorg", "=", bizOrgID);
        // Querying with entry fields yields one row per matching entry, so the set removes
        // duplicate business orgs.
        DynamicObjectCollection bizColl = QueryServiceHelper.query( "bd_accountingsys", selectFields, new QFilter[]{orgqf});
        return (Set<Object>)bizColl.stream().map((e) -> {
            return e.get("bizorg");
        }).collect(Collectors.toSet());
    }

    /**
     * Returns primary keys of the source entity matching the org filter, capped at 100000 rows.
     * With no org fields configured the filter is null and an empty list is returned, which
     * preViewVoucher reports as no data.
     */
    private static List<Object> getSourceInfo(IDataModel model, Object entityName) {
        DapConfig cg=DapCache.getDapConfigCache(entityName.toString());
        QFilter qFilter = getQFilterInfo(model, cg, entityName);
        if (null != qFilter) {
            return QueryServiceHelper.queryPrimaryKeys(entityName + "", qFilter.toArray(), null, 100000);
        }
        return new ArrayList<>(1);
    }

    /**
     * Scans the entity's operations for type "previewvoucher" (case-insensitive) and returns that
     * operation's key. If several match, the last one wins; if none match, the empty string is
     * returned.
     */
    private static String getPreVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("previewvoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    /**
     * 获取条件范围内符合条件的事件
     * @param model 模型
     * @param entityName 实体名称
     * @return 事件list
     */
    private static List<Object> getEventInfo(IDataModel model, Object entityName) {
        // Loads the DAP config of the template's event class, then always restricts events to that
        // class. The org filter is ANDed in when present; otherwise the class filter alone is
        // used.
        DapConfig cg=DapCache.getDapConfigCache("ai_eventclass", ((Long)model.getValue("eventclass_id")).longValue());
        QFilter orgQF=getQFilterInfo(model, cg, entityName);
        if(orgQF!=null) {
            orgQF.and(new QFilter("eventclass", QCP.equals, model.getValue("eventclass_id")));
        }else {
            orgQF=new QFilter("eventclass", QCP.equals, model.getValue("eventclass_id"));
        }
        // The 100000 cap also applies to event ids.
        return QueryServiceHelper.queryPrimaryKeys("ai_event",orgQF.toArray(), null, 100000);
    }

    /**
     * The org set is the creating org plus every business org mapped to it as accounting org.
     */
    private static QFilter getQFilterInfo(IDataModel model, DapConfig cg, Object entityName) {
        Object org=model.getValue("createorg_id");
        Set<Object> orgIds=getAcctOrgsFromAccountingSys(org);
        orgIds.add(org);
        List<String> orgFields=cg.getBizOrgFields();
        QFilter orgQF=null;
        // Events are filtered on their own "org" field; the configured business org fields are not
        // used.
        if ("ai_event".equalsIgnoreCase(entityName.toString())){
            orgQF=new QFilter("org", QCP.in, orgIds);
        }else{
            // Each configured org field becomes "field in orgIds", and they are joined with OR.
            // For example, fields [a, b] give a-in-orgs OR b-in-orgs. An empty field list leaves
            // the filter null.
            for(int i=0 ; i < orgFields.size(); i++) {
                if(orgQF==null) {
                    orgQF=new QFilter(orgFields.get(i), QCP.in, orgIds);
                }else {
                    orgQF.or(new QFilter(orgFields.get(i), QCP.in, orgIds));
                }
            }
        }
        return orgQF;
    }
}
