/*
 * Customizes the ai_event list: its filters, its data provider and its hyperlinks. The filter
 * hooks limit model choices to appversion "0" models and to latest-version "1" models. They
 * default the org filter to an org the user may view, rewrite conditions on eventclass.id into
 * conditions on eventclass.number, and hide events whose paging status is not committed. Link
 * clicks open the related vouchers, the business voucher, the event in its model's form, or the
 * model itself. Two page-cache entries tie this together: "orglist", which getOrgComboItems writes
 * and filterContainerInit reads, and "pageid", a serialized map from model id to the page last
 * opened for that model.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class AiEventList extends AbstractListPlugin {

    /**
     * Page-cache key for the Base64-serialized map from model id to the page id of the model form
     * opened from the versionnum link.
     */
    private static final String PAGEID = "pageid";

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // For any field starting with "eventclass", every appversion "0" model is allowed, while
        // appversion "1" models are allowed only on rows whose latestversion is "1".
        if (null != args.getFieldName() && args.getFieldName().startsWith("eventclass")) {
            QFilter qf = new QFilter("appversion", "=", "0");
            qf.or(new QFilter("appversion", "=", "1").and("latestversion", "=", "1"));
            args.addCustomQFilter(qf);

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // A lookup opened with isVchTemplatePreView set to "true" keeps the platform's filter
        // defaults untouched.
        if (showParameter.isLookUp()) {
            if ("true".equals(showParameter.getCustomParam("isVchTemplatePreView"))) {
                return;
            }
        }
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Every common filter column is cast to CommonFilterColumn without a type check.
            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    // Starts from the user's current org. For example, with current org 100 and
                    // permitted orgs [200, 300], 100 is not in orglist, so the default becomes the
                    // first item, 200. A null list (permission on all orgs) keeps 100, and an
                    // empty list gives 0.
                    long bussOrg = RequestContext.get().getOrgId();
                    List<ComboItem> comboItems = this.getOrgComboItems();
                    if (comboItems != null && comboItems.size() > 0) {
                        commFilter.setComboItems(this.getOrgComboItems());
                        // "orglist" was written by the getOrgComboItems call above, because that
                        // method writes it whenever it returns a non-null list.
                        List<Long> orgIds = (List)SerializationUtils.fromJsonString(this.getPageCache().get("orglist"), List.class);
                        if (!containsOrgId(orgIds, bussOrg)) {
                            bussOrg = Long.parseLong(comboItems.get(0).getValue());
                        }
                    } else if (comboItems != null && comboItems.size() == 0) {
                        bussOrg = 0;
                    }
                    commFilter.setDefaultValue(String.valueOf(bussOrg));
                    break;
                case "eventclass.number":
                    // When the model filter offers any choices, the first one becomes the default.
                    if (commFilter.getComboItems() != null && !commFilter.getComboItems().isEmpty()) {
                        commFilter.setDefaultValue(((ComboItem)commFilter.getComboItems().get(0)).getValue());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        // Both each filter's nested conditions and the filter itself are checked. Each condition
        // on eventclass.id becomes one on eventclass.number, with the operator and values mapped
        // to match. For example, eventclass.id = 5 becomes eventclass.number in the numbers looked
        // up for id 5.
        for(QFilter qFilter : qFilters) {
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for(QFilter.QFilterNest next : nests) {
                QFilter filter1 = next.getFilter();
                if("eventclass.id".equals(filter1.getProperty())){
                    filter1.__setProperty("eventclass.number");
                    filter1.__setCP(transCP(filter1.getCP()));
                    filter1.__setValue(transValue(filter1.getValue()));
                }
            }
            if("eventclass.id".equals(qFilter.getProperty())){
                qFilter.__setProperty("eventclass.number");
                qFilter.__setCP(transCP(qFilter.getCP()));
                qFilter.__setValue(transValue(qFilter.getValue()));
            }
        }
        // 不展示未提交（分页中）的事件
        e.getQFilters().add(new QFilter("paging", "!=", EventPagingEnum.NO_COMMIT.getStatus()));
    }

    private Object transValue(Object value) {
        // A single Long, a collection or an array of ids is sent through one number lookup. The
        // array form is cast to Long[]. Any other value, including null, is passed through
        // unchanged.
        if(value instanceof Long){
          return DataModelDaoImpl.queryDataModelNumberCommon(Collections.singletonList(value));
        }else if (value instanceof Collection){
            return DataModelDaoImpl.queryDataModelNumberCommon((Collection<Object>)value);
        }else if (value != null && value.getClass().isArray()){
            return DataModelDaoImpl.queryDataModelNumberCommon( Arrays.asList((Long[])value));
        }
        return value;
    }

    /**
     * Compares through Number.longValue, so an id matches whichever Number type JSON
     * deserialization produced; entries that are not numbers never match.
     */
    private static boolean containsOrgId(List<?> ids, long orgId) {
        for (Object id : ids) {
            if (id instanceof Number && ((Number)id).longValue() == orgId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once the value is a list of numbers, equality must become set membership: "=" becomes "in",
     * and "!=" or "<>" becomes "not in". Any other operator, such as "in", is kept.
     */
    private String transCP(String cp) {
        String newCp;
        switch (cp) {
            case "=":
                newCp = "in";
                break;
            case "!=":
            case "<>":
                newCp = "not in";
                break;
            default:
                newCp = cp;
                break;
        }
        return newCp;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Rows for this list are supplied by AiEventListProvider instead of the default provider.
        args.setListDataProvider(new AiEventListProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList)this.getControl("BillListAp");
        // The primary key of the selected row in BillListAp is read before the field is checked,
        // and it is treated as the event id in every branch.
        Object primaryKey =
            billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        if ("vounchernumber".equals(hyperClick.getFieldName())) {
            // Cancelling stops the platform's default hyperlink handling for this field.
            args.setCancel(true);
            // 查询凭证
            DynamicObjectCollection dyns = AiEventUtil.queryDapRelationById(((Long)primaryKey));
            if (dyns == null || dyns.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("凭证不存在", "AiEventList_1", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // A single linked voucher opens directly with its own org. Several vouchers open the
            // gl_voucher list restricted to their ids.
            if (dyns.size() == 1) {
                // 如果只有一张，直接显示
                TraceSingleVoucherUtil.showVoucher(
                    ((DynamicObject)dyns.get(0)).getLong("voucherid"),
                    ((DynamicObject)dyns.get(0)).getLong("org"), getView());
            } else {
                // The set drops duplicate voucher ids when several relation rows point to the same
                // voucher.
                Set<Long> voucherids = new HashSet(dyns.size());
                for (DynamicObject o : dyns) {
                    voucherids.add(o.getLong("voucherid"));
                }
                // 如果多张，则跳转列表中
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("gl_voucher");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for(Long pkid : voucherids){
                    showParameter.addLinkQueryPkId(pkid);
                }
                // 组织、核算账簿条件置空
                showParameter.getCustomParams().put("org","");
                showParameter.getCustomParams().put("booktype","");
                this.getView().showForm(showParameter);
            }
        } else if ("bizvoucherid".equals(hyperClick.getFieldName())) {
            // 跳转到业务凭证:查询业务凭证单据上的事件单据id与当前事件id相同的，如果有，则跳转，否则返回提示
            args.setCancel(true);
            // Matches business vouchers whose source bill type is ai_event and whose source bill
            // id is this event.
            List<QFilter> filters = new ArrayList();
            filters.add(new QFilter("fsourcebill.number", "=", "ai_event"));
            filters.add(new QFilter("sourcebillid", "=", primaryKey));
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("ai_bizvoucher",
                filters.toArray(new QFilter[0]));
            if (dyn == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("业务凭证不存在", "AiEventList_2", "fi-ai-formplugin", new Object[0]));
                return;
            }
            BillShowParameter bizvou = new BillShowParameter();
            bizvou.setFormId("ai_bizvoucher");
            bizvou.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bizvou.setPkId(dyn.getPkValue());
            bizvou.setStatus(OperationStatus.EDIT);
            this.getView().showForm(bizvou);
        } else if ("number".equals(hyperClick.getFieldName())) {
            // Only events whose model appversion equals the NEW_APP code are cancelled and handled
            // here; for any other event the default link behavior continues.
            DynamicObject event = QueryServiceHelper.queryOne("ai_event",
                "eventclass.id,eventclass.number,eventclass.appversion",
                new QFilter("id", "=", primaryKey).toArray());

            if (null != event && String.valueOf(AppVersionEnum.NEW_APP.getCode())
                .equals(event.getString("eventclass.appversion"))) {
                args.setCancel(true);

                if (!LicenseUtil.hasFahLicense()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("没有会计事件库模块许可，请先购买许可。", "AiEventList_5", "fi-ai-formplugin", new Object[0]));

                    return;
                }

                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(primaryKey);
                // The form id is derived from the model number. The event opens read-only, with
                // the model id and showError passed as custom parameters.
                showParameter.setFormId(DataModelDaoImpl.getMetaEntityNumber(event.getString("eventclass.number")));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("modelId", event.getLong("eventclass.id"));// 模型id
                showParameter.setCustomParam("showError", "true");// 展示报错信息
                this.getView().showForm(showParameter);
            }

        } else if ("versionnum".equals(hyperClick.getFieldName())) {

            // The column eventclass.id is aliased as "eventclass", so getLong("eventclass") below
            // reads the model id.
            DynamicObject event = QueryServiceHelper.queryOne("ai_event",
                "eventclass.id eventclass,eventclass.appversion",
                new QFilter("id", "=", primaryKey).toArray());
            if (null != event) {
                args.setCancel(true);
                BillShowParameter showParameter = new BillShowParameter();
                Map<Object, String> pageIdMap = getPageId();
                Object eventClassId = event.getLong("eventclass");
                String pageId = pageIdMap.get(eventClassId);
                // A stored page id is reused only while that view still exists; otherwise a new
                // page is opened. The id of the page just shown is then saved for this model, so
                // the next click on the same model targets that page.
                if (!StringUtils.isEmpty(pageId) && this.getView().getViewNoPlugin(pageId) != null) {
                    showParameter.setPageId(pageId);
                }

                // 按模型版本打开不同的表单
                if (String.valueOf(AppVersionEnum.NEW_APP.getCode())
                    .equals(event.getString("eventclass.appversion"))) {

                    // New-app models open the FAH_EXT_DATAMODEL form with the id as a custom
                    // parameter; other models open ai_eventclass by primary key.
                    showParameter.setFormId(FormConstant.FAH_EXT_DATAMODEL);
                    showParameter.setCustomParam("id", event.getLong("eventclass"));
                } else {
                    showParameter.setPkId(event.getLong("eventclass"));
                    showParameter.setFormId("ai_eventclass");
                }
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                pageIdMap.put(eventClassId, showParameter.getPageId());
                cachePageId(pageIdMap);
            }
        }
    }

    private Map<Object, String> getPageId() {
        Map<Object, String> pageIdMap;
        // When the cache has no entry, an empty map is stored at once, so later calls deserialize
        // it instead of creating a new one.
        if (!StringUtils.isEmpty(this.getPageCache().get(PAGEID))) {
            // 反序列化
            pageIdMap = (Map)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(PAGEID));
        } else {
            pageIdMap = new HashMap<>();
            cachePageId(pageIdMap);
        }
        return pageIdMap;
    }

    private void cachePageId(Map<Object, String> pageIdMap) {
        this.getPageCache().put(PAGEID, SerializationUtils.serializeToBase64(pageIdMap));
    }

    /**
     * Returns null when the user may view ai_event in every org for the "iep" app, and callers
     * read null as no restriction. Otherwise it returns one item per permitted org (caption is the
     * name, value is the id as a string) and stores those ids as JSON under "orglist".
     */
    private List<ComboItem> getOrgComboItems() {
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), appId, "ai_event",
            PermissonType.VIEW.getPermId());
        if (!permOrgRs.hasAllOrgPerm()) {
            DynamicObjectCollection dyns = QueryServiceHelper.query("bos_org", "id,name",
                new QFilter("id", "in", permOrgRs.getHasPermOrgs()).toArray());
            List<ComboItem> comboItems = new ArrayList(dyns.size());
            List<Long> orgIds = new ArrayList(dyns.size());
            ComboItem c;
            for (DynamicObject dyn : dyns) {
                c = new ComboItem();
                c.setCaption(new LocaleString(dyn.getString("name")));
                c.setValue(dyn.getString("id"));
                orgIds.add(Long.valueOf(dyn.getLong("id")));
                comboItems.add(c);
            }
            this.getPageCache().put("orglist", SerializationUtils.toJsonString(orgIds));
            return comboItems;
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // After recalibration or delete, the list is refreshed whatever the outcome. The success
        // message appears only when a result exists and reports success.
        if ("recalibration".equals(key) || "delete".equals(key)) {
            this.getView().invokeOperation("refresh");
            OperationResult result = args.getOperationResult();
            if (result != null && result.isSuccess()) {
                if ("recalibration".equals(key)) {
                    this.getView()
                        .showSuccessNotification(ResManager.loadKDString("重新校验成功", "AiEventList_3", "fi-ai-formplugin", new Object[0]));
                } else {
                    this.getView()
                        .showSuccessNotification(ResManager.loadKDString("删除成功", "AiEventList_4", "fi-ai-formplugin", new Object[0]));
                }
            }
        }
    }
}
