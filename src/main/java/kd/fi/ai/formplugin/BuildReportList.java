/*
 * Adds behaviour to the list of voucher build reports: a clear-report button stays hidden until a
 * shift+m shortcut reveals it, source-bill filters are limited to entity types flagged for
 * vouchers, and report columns become links. A hyperlink click maps the clicked row to a report id
 * through the selected rows and loads the report. It then opens, in view mode, the general-ledger
 * voucher, the source bill, the report itself or its voucher template. Bill openings go through
 * showBillFormEditForm, which reports deleted bills and, for most forms, asks getTipMsg for an
 * organisation-level permission check before showing anything.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;
import kd.fi.ai.formplugin.dao.GlVoucherReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

/**
 * 凭证报告列表
 *
 */
public class BuildReportList extends AbstractListPlugin {
    private Log logger = LogFactory.getLog(BuildReportList.class);
    /**
     * Form id of the general-ledger voucher; showBillFormEditForm and getTipMsg both branch on it,
     * because vouchers open through TraceSingleVoucherUtil and take their organisation from
     * org.id.
     */
    private static final String FormKey_GLVOUCHER = "gl_voucher";
    private static final String Key_glVoucherNo = "glvoucherno";//凭证报告单据凭证字号
    /**
     * Buttons hidden on each new list view and shown again only by the shift+m custom event; the
     * array holds just clearreport.
     */
    private static final String[] hideBtns = new String[]{"clearreport"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The shortcut is registered before the buttons are hidden; customEvent is the only place
        // in this class that makes them visible again.
        this.setShortCuts();
        getView().setVisible(false, hideBtns);
    }

    /**
     * Sends the client a setShortCuts action whose payload is an array holding one array of key
     * bindings, so a shift+m key-up comes back to customEvent as a shortCuts event.
     */
    private void setShortCuts() {
        // 设置快捷键
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            // 按下 shift+m 时显示隐藏按钮
            String key = e.getEventArgs();
            // The event args arrive as text and must equal this string exactly; any other key
            // combination, or the same keys written differently, leaves the buttons hidden.
            if ("[16,77]".equals(key)) {
                getView().setVisible(true, hideBtns);
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // 添加过滤框前处理
        filterContainer.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeFilterF7SelectEvent e) {
                String field = e.getFieldName();
                // Any F7 lookup on a filter field under sourcebill. gets an extra voucher = true
                // condition. This matches the combo items built in filterContainerInit, so both
                // ways of filtering by source bill offer only entity types marked for voucher
                // generation.
                if (field.startsWith("sourcebill.")) {
                    e.getQfilters().add(new QFilter("voucher", "=", true));
                }
            }
        });
    }

    /**
     * 页面按钮ItemClick事件
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Opens ai_checkdata as a modal whose parent is this list page; other item keys reach only
        // the base handler.
        if ("check".equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_checkdata");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent()
                .getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            // Each common filter column is cast to CommonFilterColumn; only sourcebill.name gets
            // new combo items, and other columns keep what the platform set.
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "sourcebill.name":
                    // Builds one combo item per entity object with voucher = true, valued by its
                    // primary key as text and captioned with its name; when no such entity exists,
                    // the combo list is empty.
                    DynamicObject[] ens = BusinessDataServiceHelper.load("bos_entityobject", "id,name",
                            new QFilter[]{new QFilter("voucher", "=", true)});
                    List<ComboItem> enList = new ArrayList(ens.length);
                    for (DynamicObject en : ens) {
                        ComboItem c = new ComboItem();
                        c.setValue(en.getPkValue().toString());
                        c.setCaption(new LocaleString(en.getString("name")));
                        enList.add(c);
                    }
                    commFilter.setComboItems(enList);
                    break;
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 获取列表所有列信息
        List<IListColumn> listcontrol = args.getListColumns();
        for (int i = 0; i < listcontrol.size(); i++) {
            IListColumn listcolumn = listcontrol.get(i);
            String key = listcolumn.getListFieldKey();
            // Only the voucher number and source bill number columns are marked as links here;
            // billListHyperLinkClick also handles createtime and the template name and number
            // columns, which this method leaves as configured.
            if (Key_glVoucherNo.equals(key) || "sourcebillno".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        try {
            // Cancelling first stops the platform's default link handling, so the branches below
            // alone decide what opens, including nothing when a check fails.
            args.setCancel(true);
            HyperLinkClickEvent linkClivkEvent = args.getHyperLinkClickEvent();
            String fileldName = linkClivkEvent.getFieldName();
            if ("glvoucherno".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                //选中行下标
                int rowIndex = linkClivkEvent.getRowIndex();
                // A row counts only if it is among the selected rows. getSelectRowId matches the
                // clicked row index against each selected row key and returns null when none
                // matches, which shows the no-record message instead of opening anything.
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue == 0) {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                    return;
                }
                DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "BuildReportList_6", "fi-ai-formplugin"));
                }
                // The report's glvoucher id is checked against existing vouchers before
                // showBillFormEditForm loads it, so a deleted voucher raises a business error here
                // rather than the deleted-bill tip shown later.
                if (!GlVoucherReader.isExist(loadBuildReport.getLong("glvoucher"))) {
                    throw new KDBizException(ResManager.loadKDString("凭证已经不存在。", "BuildReportList_7", "fi-ai-formplugin"));
                }
                //展示凭证
                showBillFormEditForm(loadBuildReport.getLong("glvoucher"), FormKey_GLVOUCHER);
            } else if ("sourcebillno".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                //选中行下标
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue == 0) {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                    return;
                }
                DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("读取凭证报告出错", "BuildReportList_2", "fi-ai-formplugin"));
                }
                //展示源单据
                showBillFormEditForm(loadBuildReport.getLong("fsourcebillid"), loadBuildReport.getString("sourcebill.number"));
            } else if ("createtime".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                //选中行下标
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue == 0) {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                    return;
                }
                //展示凭证报告
                showBillFormEditForm(pkValue, "ai_buildreport");
            } else if ("vchtemplate_name".equals(fileldName) || "vchtemplate_number".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                //选中行下标
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);
                if (null == pkValue || pkValue == 0) {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                    return;
                }
                DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                if (null == loadBuildReport) {
                    throw new KDBizException(ResManager.loadKDString("读取凭证报告出错", "BuildReportList_2", "fi-ai-formplugin"));
                }

                // The template editor opens in view status with an isReport flag, the report's
                // template id as pkvalue and a null number, in a new main tab inside _submaintab_.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ai_vchtemplateedit");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setParentPageId(this.getView().getPageId());
                showParameter.setCustomParam("status", OperationStatus.VIEW);
                showParameter.setCustomParam("isReport", "isReport");
                showParameter.setCustomParam("pkvalue", loadBuildReport.getString("vchtemplate.id"));
                showParameter.setCustomParam("number", null);
                this.getView().showForm(showParameter);
            }
        } catch (Exception e) {
            // Every exception is logged and rethrown as a KDBizException carrying only its
            // message, including the KDBizExceptions thrown by the branches above and a
            // NumberFormatException from getSelectRowId.
            logger.error("###########  凭证报告联查凭证报错：" + e);
            throw new KDBizException(e.getMessage());
        }
    }

    private void showBillFormEditForm(Object pk, String formid) {
        // Loads the full record by primary key and form id; a null result means the bill no longer
        // exists, and only a tip is shown.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(pk, formid);
        logger.info("######showBillFormEditForm:" + pk);
        if (one != null) {
            String tipMsg = "";
            // Reports, events and forms whose id starts with fah_e_ open without a permission
            // check; every other form must pass getTipMsg, and a non-empty message from it aborts
            // with a business error.
            if (!"ai_buildreport".equals(formid) && !"ai_event".equals(formid) && !formid.startsWith("fah_e_")) {
                tipMsg = getTipMsg(one, formid);
            }
            if (!StringUtils.isEmpty(tipMsg)) {
                logger.info(tipMsg);
                throw new KDBizException(tipMsg);
            } else if (FormKey_GLVOUCHER.equals(formid)) {
                // Vouchers are shown through TraceSingleVoucherUtil with their id and organisation
                // rather than as a plain bill form.
                TraceSingleVoucherUtil.showVoucher(one.getLong("id"), one.getLong("org.id"), this.getView());
            } else {
                logger.info("#####");
                // Any other bill opens read-only in a new main tab hosted in _submaintab_.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(formid);
                showParameter.setPkId(pk);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(showParameter);
                logger.info("#####showForm-----formid:" + formid + ";pk:" + pk);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("对应单据已被删除！", "BuildReportList_4", "fi-ai-formplugin"));
        }
    }

    /**
     * Returns an empty string when the permission check passes; otherwise it returns a localised
     * no-view-permission message naming the entity's display name and the bill number.
     */
    private String getTipMsg(DynamicObject one, String formid) {
        MainEntityType bet = EntityMetadataCache.getDataEntityType(formid);
        Long orgId = 0L;
        // Vouchers carry their organisation in org.id; other forms read the id from the property
        // that the entity metadata names as its main organisation.
        if (FormKey_GLVOUCHER.equals(formid)) {
            orgId = one.getLong("org.id");
        } else {
            String mainOrg = bet.getMainOrg();
            orgId = one.getDynamicObject(mainOrg).getLong("id");
        }
        logger.info("######formid:" + formid + ";one:" + orgId + ";" + one.getString("billno") + ";");

        String billNo = one.getString("billno");
        String appId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();
        // Checks the current user against the DIM_ORG dimension for that organisation, the
        // entity's app id, the form and a fixed permission item id. A result of 0 counts as denied
        // and yields the message; any other value counts as allowed.
        int i = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId, appId, formid,
                "47150e89000000ac");
        String billName = EntityMetadataCache.getDataEntityType(formid).getDisplayName().toString();
        String msg = "";
        if (i == 0) {
            msg = String.format(ResManager.loadKDString("您没有%1$s[%2$s]的查看权限", "BuildReportList_5", "fi-ai-formplugin"), billName, billNo);
        }
        return msg;
    }

    /**
     * 获取选中行的凭证报告ID
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        // Scans the selected rows for one whose row key equals the clicked index. For example,
        // with selected row keys 2 and 5, a click on row 5 returns the second row's primary key
        // parsed from its text form, and a click on row 4 returns null.
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }
}
