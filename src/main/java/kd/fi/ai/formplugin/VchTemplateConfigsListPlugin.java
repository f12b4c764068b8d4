/*
 * Drives a voucher-template (ai_vchtemplate) configuration page: a left tree of business clouds,
 * apps, bills, event models and old-model event groups and classes, and a grid of the templates
 * under the selected node. The page cache holds the shared state: the selected node id under
 * "number", the org and usage-state filter values, the permitted org ids, and the serialized trees
 * and bill-id index built in initTree. Node clicks and filter searches go through loadTempInfo,
 * which fills the grid through initAllEntity for a branch or initEntity for a single bill or event
 * class. Toolbar and button handlers check function and data-rule permissions, then open edit,
 * assign or import forms, or run delete, enable, disable and export.
 */
package kd.fi.ai.formplugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapFileUtil;
import kd.fi.ai.util.VchTempDataRulePermUtil;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

import org.apache.commons.io.FilenameUtils;

/**
 * 凭证模板配置面板
 */
public class VchTemplateConfigsListPlugin extends AbstractListPlugin
    implements ClickListener, RowClickEventListener, TreeNodeClickListener, TreeNodeQueryListener,
    HyperLinkClickListener, ItemClickListener, BeforeFilterF7SelectListener, SearchEnterListener {

  private static final String AUDIT = "audit";

  private final static String assignPermItemID = "80513208000000ac";// 分配

  /**
   * Page-cache key for the JSON list of org ids, as strings, in which the user may view templates.
   * filterContainerInit fills it; getPerOrgList and isHashPer read it, and it is passed on to the
   * edit form.
   */
  private final static String PERM_ORGS = "permOrgs";

  private static Log log = LogFactory.getLog(VchTemplateConfigsListPlugin.class);

  /**
   * Page-cache key of the selected tree node id. It is the same string as the "number" key that
   * other methods use directly.
   */
  private static final String KEY_BILLNO = "number";

  /**
   * Page-cache key for the org chosen in the common filter, stored as a decimal string. An empty
   * string means the user has no permitted org. Permission checks, creating-org checks and the
   * template query all read it.
   */
  private static final String KEY_ORG_FILTER = "orgfilter";
  /**
   * Page-cache key for the usage-state filter: "1", "0" or "" for no restriction. It defaults to
   * "1".
   */
  private static final String KEY_ENABLE_FILTER = "enableFilter";

  private static final String TOOLBARAP = "toolbarap";

  private static final String KEY_ENTRYENTITY = "entryentity";

  private static final String KEY_FBILLNO = "fbillno";

  private static final String Key_NewVchtemplateBtn = "newvchtemplatebtn";
  private static final String Key_ChangeVchtemplateBtn = "changevchtemplatebtn";
  private static final String Key_DelVchtemplateBtn = "delvchtemplatebtn";
  private static final String Key_CoptyVchtemplateBtn = "copyvchtemplatebtn";
  private static final String Key_accounttable = "accounttable";
  /**
   * Mutex type under which a template id is locked while it is open for editing.
   */
  private static final String TYPE = "ai_vchtemplete";
  public static final String FLAG_AI_EVENTCLASS = "@ai_eventclass";
  /**
   * Prefix for tree node ids of old-model event groups, followed by the group id. loadTempInfo
   * treats such nodes as branches, and initAllEntity parses the id back out.
   */
  public static final String FLAG_AI_EVENTGROUP = "@ai_eventgroup";
  /**
   * 树形控件的ROOT id
   */
  private String BILL_ROOT_ID = "1";

  /**
   * 树形控件的EVENT ROOT id
   */
  private String AI_EVENT_ROOT_ID = "2";

  /**
   * The billtree control, kept from initialize so that initTree can add and focus nodes.
   */
  private TreeView treev;

  @Override
  public void initialize() {
    super.initialize();
    // Tree clicks drive what the grid shows. Entry row clicks, the four template buttons and Enter
    // in the search box all route back to this plugin.
    TreeView fieldTree = getView().getControl("billtree");
    fieldTree.addTreeNodeClickListener(this);
    fieldTree.addTreeNodeQueryListener(this);
    this.treev = fieldTree;

    EntryGrid entryentity = this.getControl(KEY_ENTRYENTITY);
    entryentity.addRowClickListener(this);

    this.addClickListeners(Key_NewVchtemplateBtn);
    this.addClickListeners(Key_DelVchtemplateBtn);
    this.addClickListeners(Key_CoptyVchtemplateBtn);
    this.addClickListeners(Key_ChangeVchtemplateBtn);

    Search search = getView().getControl("searchfield");
    if (search != null) {
      search.addEnterListener(this);
    }
    // Registers the filter container's init, search-click and F7 listeners; filterContainerInit
    // caches the default filter values.
    setCommonFilter();
  }

  /**
   * Checks a function permission item for the current user against the cached filter org, under
   * the app numbered "iep". A missing cached org is checked as org 0. An unparseable one, such as
   * the "" cached when no org is permitted, returns false without calling the service. Only a
   * service result of 1 counts as granted.
   */
  private boolean checkPermission(String permItem) {
    String appId = AppMetadataCache.getAppInfo("iep").getId();
    Long orgId = null;
    try {
      orgId = getPageCache().get(KEY_ORG_FILTER) == null ? 0L
          : Long.parseLong(getPageCache().get(KEY_ORG_FILTER));
    } catch (NumberFormatException e) {
      return false;
    }
    return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, appId, "ai_vchtemplate",
        permItem) == 1;

  }

  /**
   * Runs the same lookup as checkPermission for the item that copyTemplateOperate labels as add,
   * and is used by newTemplate. It differs only in returning true when the cached org cannot be
   * parsed.
   */
  private boolean checkNewPermission() {
    String appId = AppMetadataCache.getAppInfo("iep").getId();
    Long orgId = null;
    try {
      orgId = getPageCache().get(KEY_ORG_FILTER) == null ? 0L
          : Long.parseLong(getPageCache().get(KEY_ORG_FILTER));
    } catch (NumberFormatException e) {
      return true;
    }
    return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, appId, "ai_vchtemplate",
        "47156aff000000ac") == 1;

  }

  /**
   * Binds the filter container to the ai_vchtemplate entity and routes its init, search-click and
   * org F7 events to this plugin.
   */
  private void setCommonFilter() {
    FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
    filterContainer.setEntityId("ai_vchtemplate");
    filterContainer.setBillFormId("ai_vchtemplate");
    filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
    filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
    filterContainer.addBeforeF7SelectListener(this);
  }

  /**
   * Copies the org and usage-state choices from the custom filter into the page cache, then
   * reloads the grid for the node cached under "number". Each custom filter entry pairs its
   * FieldName and Value lists by index: FieldName ["org.id"] with Value ["100"] caches orgfilter
   * "100". When no custom filter is present, nothing is cached or reloaded.
   */
  private void filterSearchClickEvent(SearchClickEvent event) {
    Map<String, List<Map<String, List<Object>>>> map = event.getFilterValues();
    List<Map<String, List<Object>>> customlist = map.get("customfilter");
    if (customlist != null && customlist.size() > 0) {
      for (int i = 0; i < customlist.size(); i++) {
        Map<String, List<Object>> map1 = customlist.get(i);
        List<Object> listValue = map1.get("Value");
        List<Object> listFieldName = map1.get("FieldName");
        for (int j = 0; j < listFieldName.size(); j++) {
          if (listFieldName.get(j).equals("org.id")) {
            // An org entry with no value leaves the previous org in the cache.
            if (listValue.size() > 0) {
              String key = listValue.get(j).toString();
              getPageCache().put(KEY_ORG_FILTER, key);
            }
          } else if (listFieldName.get(j).equals("enable")) {
            String key = listValue.get(j).toString();
            getPageCache().put(KEY_ENABLE_FILTER, key);
          }
        }
      }
      // The reload runs once, after all entries have been read, so both new filter values apply
      // together.
      String billno = getPageCache().get("number");
      loadTempInfo(billno);
    }
  }

  /**
   * Replaces the scheme and common filter columns with two custom columns, org and usage state. It
   * also seeds the page cache with their defaults, so the first grid load and the permission
   * checks see the same values the user sees.
   */
  private void filterContainerInit(FilterContainerInitEvent event) {
    event.getSchemeFilterColumns().clear();
    List<FilterColumn> listFilterColumns = event.getCommonFilterColumns();
    listFilterColumns.clear();

    CommonFilterColumn stateCol = new CommonFilterColumn();
    stateCol.setCaption(new LocaleString(
        ResManager.loadKDString("适用组织", "VchTemplateConfigsListPlugin_0", "fi-ai-formplugin")));
    stateCol.setFieldName("org.id");
    stateCol.setEntityField(false);
    // Orgs in which the user may view templates. An empty list only shows a message; the page then
    // goes on with no org.
    List<ComboItem> comboItems = this.getAcctOrgComboItem("ai_vchtemplate", PermissonType.VIEW);
    if (comboItems.isEmpty()) {
      getView()
          .showMessage(ResManager.loadKDString("未分配凭证模板的【查询】权限，请联系管理员。",
              "VchTemplateConfigsListPlugin_58", "fi-ai-formplugin", new Object[0]));
    }

    List<String> accOrgIdList = new ArrayList<>(comboItems.size());
    for (ComboItem cb : comboItems) {
      accOrgIdList.add((String) cb.getValue());
    }
    // Permitted org ids are cached as strings so that getPerOrgList can fall back to all of them
    // when the org filter is empty.
    getPageCache().put(PERM_ORGS, SerializationUtils.toJsonString(accOrgIdList));
    stateCol.setComboItems(comboItems);
    // The default org is the request's org when it is permitted, else the first permitted org,
    // else "". For example, request org 5 with permitted ["7","9"] gives "7"; permitted [] gives
    // "".
    String reqOrg = Long.toString(RequestContext.get().getOrgId());
    if (!accOrgIdList.contains(reqOrg) && accOrgIdList.size() > 0) {
      reqOrg = accOrgIdList.get(0);
    } else if (accOrgIdList.isEmpty()) {
      reqOrg = "";
    }
    getPageCache().put(KEY_ORG_FILTER, reqOrg);
    stateCol.setDefaultValue(reqOrg);
    listFilterColumns.add(stateCol);

    CommonFilterColumn enableCol = new CommonFilterColumn();
    enableCol.setCaption(new LocaleString(
        ResManager.loadKDString("使用状态", "VchTemplateConfigsListPlugin_1", "fi-ai-formplugin")));
    enableCol.setFieldName("enable");
    // The value "" means no restriction; addVchtemplateFilter adds no enable condition for it.
    List<ComboItem> enableList = new ArrayList<>(3);
    enableList.add(new ComboItem(new LocaleString(
        ResManager.loadKDString("不限", "VchTemplateConfigsListPlugin_2", "fi-ai-formplugin")),
        ""));
    enableList.add(new ComboItem(new LocaleString(
        ResManager.loadKDString("启用", "VchTemplateConfigsListPlugin_3", "fi-ai-formplugin")),
        "1"));
    enableList.add(new ComboItem(new LocaleString(
        ResManager.loadKDString("禁用", "VchTemplateConfigsListPlugin_4", "fi-ai-formplugin")),
        "0"));
    enableCol.setComboItems(enableList);
    enableCol.setDefaultValue("1");
    enableCol.setEntityField(false);
    listFilterColumns.add(enableCol);
    // Matches the column default, so the first load already filters to "1".
    getPageCache().put(KEY_ENABLE_FILTER, "1");
  }

  @Override
  public void entryRowDoubleClick(RowClickEvent evt) {
  }

  /**
   * Dispatches the four template buttons. Delete, copy and change first call checkOrgIsSelect,
   * which only shows a message; the called method then runs its own permission and selection
   * checks.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control ctlSource = (Control) evt.getSource();
    String ctlKey = ctlSource.getKey();
    switch (ctlKey) {
      case Key_NewVchtemplateBtn:
        newTemplate();
        break;
      case Key_DelVchtemplateBtn:
        this.checkOrgIsSelect();
        this.confirmDeleteOperate();
        break;
      case Key_CoptyVchtemplateBtn:
        this.checkOrgIsSelect();
        this.copyTemplateOperate();
        break;
      case Key_ChangeVchtemplateBtn:
        this.checkOrgIsSelect();
        this.changeTemplateOperate();
        break;
      default:
        break;
    }
  }

  /**
   * Opens one selected template for editing after these checks, in order: the modify function
   * permission, its data rule, that exactly one row is selected, and that the row's creating org
   * equals the filter org. It then takes a mutex on the template id. When another user holds the
   * lock, it names that user and offers to open the template read-only.
   */
  @SuppressWarnings("unchecked")
  private void changeTemplateOperate() {

    boolean permission = this.checkPermission("4715a0df000000ac");// 修改
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("当前用户没有修改权限。",
          "VchTemplateConfigsListPlugin_40", "fi-ai-formplugin"));
      return;
    }
    // The data rule is checked against the selected ids before the row count is validated.
    permission = VchTempDataRulePermUtil.checkOptDataRule("4715a0df000000ac",
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[修改]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_53", "fi-ai-formplugin"));
      return;
    }
    EntryGrid eg = this.getControl(KEY_ENTRYENTITY);
    // Selection is read from the grid's entry state; each index is a row of the entry entity.
    int[] rows = eg.getEntryState().getSelectedRows();
    if (rows == null || rows.length <= 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
          "VchTemplateConfigsListPlugin_45", "fi-ai-formplugin"));
      return;
    }
    // Both lists are built for every selected row, but only the first entries are used after the
    // single-row check.
    List<Long> pkValueArr = new ArrayList<>(rows.length);
    List<Long> createOrgArr = new ArrayList<>(rows.length);
    for (int i = 0; i < rows.length; i++) {
      DynamicObject entryterity =
          this.getView().getModel().getEntryRowEntity(KEY_ENTRYENTITY, rows[i]);
      Long pkValue = Long.parseLong(entryterity.get("fbillid").toString());
      // orgapply.id is the applying org written by genVchTemplateInfo: the creating org, or the
      // template's org when there is none.
      Long createOrg = Long.parseLong(entryterity.get("orgapply.id").toString());
      pkValueArr.add(pkValue);
      createOrgArr.add(createOrg);
    }
    // 不支持批量修改
    if (pkValueArr.size() > 1) {
      this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改。",
          "VchTemplateConfigsListPlugin_41", "fi-ai-formplugin"));
      return;
    }

    // With no org in the filter, the creating-org check is skipped.
    String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
    // 当前使用组织不一样则不可修改
    if (StringUtils.isNotBlank(useOrgIDStr)) {
      Long useOrgID = Long.parseLong(useOrgIDStr);
      if (useOrgID.intValue() != createOrgArr.get(0).intValue()) {
        this.getView().showTipNotification(String.format(
            ResManager.loadKDString("不能修改非本组织创建的数据。", "VchTemplateConfigsListPlugin_46",
                "fi-ai-formplugin")));
        return;
      }
    }
    // 将模板变成互斥模板
    Set<Long> lockIDs = new HashSet<>();
    try {
      Set<Long> set = new HashSet<>(1);
      set.add(pkValueArr.get(0));
      // requireMutex returns the ids it managed to lock; an empty set means someone else holds the
      // template.
      lockIDs = MutexVchTempleteUtil.requireMutex(TYPE, set, 60);
      if (lockIDs.isEmpty()) {
        // 获取被占用的操作人
        HashMap<String, String> map =
            MutexVchTempleteUtil.getPseron(TYPE, pkValueArr.get(0));// 当前文档的唯一ID
        String name = map.isEmpty() ? "" : map.get("name");

        // 增加弹窗，是否要查看单据
        getPageCache().put("templeteId", pkValueArr.get(0).toString());
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
            "VchTemplateConfigsListPlugin_42", "fi-ai-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看单据",
            "VchTemplateConfigsListPlugin_43", "fi-ai-formplugin"));

        getView().showConfirm(
            String.format(
                ResManager.loadKDString("%s正在编辑，请稍后再试或联系系统管理员。",
                    "VchTemplateConfigsListPlugin_44", "fi-ai-formplugin"),
                name),
            null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("viewTemplete"),
            btnNameMaps, SerializationUtils.toJsonString(new HashMap<String, Object>()));
      }
      showTemplateEditForm(lockIDs.iterator().next(), null, "EDIT");
    } catch (Exception e) {
      // 释放锁
      try (TXHandle txHandle = TX.requiresNew()) {
        try {
          // The release runs in its own new transaction so that it commits independently. If it
          // throws, that transaction is marked for rollback and nothing is rethrown to the user.
          MutexVchTempleteUtil.batchRelease(TYPE, lockIDs);
        } catch (Throwable t) {
          txHandle.markRollback();
        }
      }
    }

  }

  /**
   * Opens the edit form in COPY mode for one selected template, after the add function permission
   * and its data rule pass. showTemplateEditForm passes the source id as copyid and opens with pk
   * 0, so the copy is saved as a new template.
   */
  private void copyTemplateOperate() {
    boolean permission = this.checkPermission("47156aff000000ac");// 新增
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("当前用户没有新增权限。",
          "VchTemplateConfigsListPlugin_5", "fi-ai-formplugin"));
      return;
    }
    permission = VchTempDataRulePermUtil.checkOptDataRule("47156aff000000ac",
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[新增(复制)]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_55", "fi-ai-formplugin"));
      return;
    }
    EntryGrid eg = this.getControl(KEY_ENTRYENTITY);
    int[] rows = eg.getEntryState().getSelectedRows();
    if (rows == null || rows.length <= 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
          "VchTemplateConfigsListPlugin_45", "fi-ai-formplugin"));
      return;
    }
    List<Long> pkValueArr = new ArrayList<>(rows.length);

    for (int i = 0; i < rows.length; i++) {
      DynamicObject entryterity =
          this.getView().getModel().getEntryRowEntity(KEY_ENTRYENTITY, rows[i]);
      Long pkValue = Long.parseLong(entryterity.get("fbillid").toString());
      pkValueArr.add(pkValue);
    }
    // 不支持批量复制
    if (pkValueArr.size() > 1) {
      this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制。",
          "VchTemplateConfigsListPlugin_6", "fi-ai-formplugin"));
      return;
    }

    this.showTemplateEditForm(pkValueArr.get(0), null, "COPY");
  }

  /**
   * Checks the delete function permission, its data rule and that a selection exists, then asks
   * for confirmation. The actual delete runs in delTemplate, called from confirmCallBack under
   * callback id "callBackId". click does not read the boolean result.
   */
  @SuppressWarnings("unchecked")
  private boolean confirmDeleteOperate() {
    boolean permission = this.checkPermission("4715e1f1000000ac");// 删除
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("当前用户没有删除权限。",
          "VchTemplateConfigsListPlugin_8", "fi-ai-formplugin"));
      return false;
    }
    permission = VchTempDataRulePermUtil.checkOptDataRule("4715e1f1000000ac",
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[删除]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_54", "fi-ai-formplugin"));
      return false;
    }
    AbstractGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
    int[] rows = grid.getEntryState().getSelectedRows();
    if (rows == null || rows.length <= 0) {
      this.getView().showErrorNotification(ResManager.loadKDString("请选择要删除的凭证模板。",
          "VchTemplateConfigsListPlugin_10", "fi-ai-formplugin"));
      return true;
    }
    ConfirmCallBackListener confirmCallBackListener =
        new ConfirmCallBackListener("callBackId", this);
    this.getView().showConfirm(ResManager.loadKDString("是否删除选择的凭证模板？",
        "VchTemplateConfigsListPlugin_9", "fi-ai-formplugin"), MessageBoxOptions.OKCancel,
        ConfirmTypes.Delete, confirmCallBackListener);
    return true;
  }

  /**
   * Handles the two confirmations this page raises. "callBackId" comes from the delete prompt and
   * deletes on Yes; "viewTemplete" comes from the lock message and opens the cached template
   * read-only.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    if (e.getCallBackId().equals("callBackId")) {
      int result = e.getResult().getValue();
      if (result == MessageBoxResult.Yes.getValue())
        this.delTemplate();
    } else if ("viewTemplete".equals(e.getCallBackId())) {
      MessageBoxResult result = e.getResult();
      // The cached id must be non-blank and not "0". It is removed before the form opens, so a
      // later confirmation cannot reuse it.
      if (MessageBoxResult.Yes.equals(result)
          && StringUtils.isNotBlank(getPageCache().get("templeteId"))
          && !"0".equals(getPageCache().get("templeteId"))) {
        // 查看单据
        Long templeteId = Long.parseLong(getPageCache().get("templeteId"));
        getPageCache().remove("templeteId");
        this.showTemplateEditForm(templeteId, null, "VIEW");
      }
    }
  }

  /**
   * Deletes the selected templates after two server-side checks. When an org is in the filter, no
   * selected template may have another creating org, and none may be disabled. The grid is
   * reloaded for the cached node whether or not the delete succeeded, so rows removed by a partial
   * success disappear.
   */
  private void delTemplate() {
    AbstractGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
    int[] rows = grid.getEntryState().getSelectedRows();
    if (rows == null || rows.length <= 0) {
      return;
    }
    List<Long> pkValueArr = new ArrayList<>(rows.length);

    // Reads the fbillid of each selected row; ids are held as strings in the grid and parsed to
    // Long.
    for (int row : rows) {
      DynamicObjectCollection entryterity =
          this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
      Long pkValue = Long.parseLong(((DynamicObject) entryterity.get(row)).get("fbillid").toString());
      pkValueArr.add(pkValue);
    }
    String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
    if (StringUtils.isNotEmpty(useOrgIDStr) && isCreateDelete(pkValueArr, useOrgIDStr)) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "选择数据中存在当前组织不是数据的创建组织，不能删除。", "VchTemplateConfigsListPlugin_38", "fi-ai-formplugin"));
      return;
    }

    if (isEnable(pkValueArr)) {
      this.getView().showTipNotification(ResManager.loadKDString("选择数据中有被禁用数据，不能删除。",
          "VchTemplateConfigsListPlugin_11", "fi-ai-formplugin"));
      return;
    }
    OperateOption option = OperateOption.create();
    option.setVariableValue("ignorerefentityids", "ai_buildreport");
    OperationResult result =
        OperationServiceHelper.executeOperate("delete", "ai_vchtemplate", pkValueArr.toArray(), option);
    if (result.isSuccess()) {
      this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
          "VchTemplateConfigsListPlugin_12", "fi-ai-formplugin"));
    } else {
      // On failure, the platform's result dialog lists the errors for each record.
      this.getView().showOperationResult(result);
    }
    String nodeId = getPageCache().get("number");
    this.loadTempInfo(nodeId);
  }

  /**
   * When the edit form closes, reloads the grid for the cached node if one is set. When the import
   * form closes, its return data is handed to doImport.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    if ("ai_vchtemplateedit".equals(closedCallBackEvent.getActionId())) {
      String billno = (String) getPageCache().get(KEY_BILLNO);
      if (null != billno && (billno.trim()).length() > 0) {
        this.loadTempInfo(billno);
      }
    } else if ("import".equals(closedCallBackEvent.getActionId())) {
      @SuppressWarnings("unchecked")
      Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
      doImport(returnData);
    }
  }

  /**
   * Opens an empty edit form for the bill or event class selected in the tree. A node that is not
   * an event class must name a loadable entity type. The bill root "1" is turned into "", so its
   * lookup fails, and any other id whose lookup throws gets the same pick-a-bill tip. The node's
   * isdap switch must also be ticked.
   */
  private void newTemplate() {
    boolean permission = this.checkNewPermission();
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("当前用户没有新增权限。",
          "VchTemplateConfigsListPlugin_5", "fi-ai-formplugin"));
      return;
    }
    String billNo = (String) this.getPageCache().get(KEY_BILLNO);
    // Event-class node ids skip the entity lookup, since they carry the event-class prefix rather
    // than an entity number.
    if (billNo.indexOf(FLAG_AI_EVENTCLASS) < 0) {
      try {
        if (BILL_ROOT_ID.equals(billNo)) {
          billNo = "";
        }
        EntityMetadataCache.getDataEntityType(billNo);
      } catch (Exception e) {
        log.error(e);
        this.getView().showTipNotification(ResManager.loadKDString("请在左树选择具体的单据进行新增。",
            "VchTemplateConfigsListPlugin_13", "fi-ai-formplugin"));
        return;
      }
    }
    // The checkbox holds the dap config of the node last loaded by initEntity.
    boolean isdap = (boolean) this.getModel().getValue("isdap");
    if (!isdap) {// 参与生成凭证
      this.getView().showTipNotification(ResManager.loadKDString("请勾选参与生成凭证。",
          "VchTemplateConfigsListPlugin_14", "fi-ai-formplugin"));
      return;
    }
    // 打开凭证模板编辑面板
    this.showTemplateEditForm(0L, billNo, "NEW");

  }

  /**
   * 进入凭证模板编辑面板
   * 
   * @param pkValue 凭证模板id
   * @param billNo 单据标识
   * @param status 打开状态
   */
  private void showTemplateEditForm(Long pkValue, String billNo, String status) {
    // EDIT, NEW and COPY need an org in the filter; VIEW does not.
    String useOrgIdStr = getPageCache().get(KEY_ORG_FILTER);
    if (("EDIT".equals(status)
        || "NEW".equals(status)
        || "COPY".equals(status))
        && StringUtils.isEmpty(useOrgIdStr)) {
      this.getView().showMessage(ResManager.loadKDString("请先选择核算组织。",
          "VchTemplateConfigsListPlugin_36", "fi-ai-formplugin"));
      return;
    }
    // New and copied templates are created in the filter org, so that org must be in the list of
    // orgs allowed to create ai_vchtemplate base data.
    if ("NEW".equals(status)
        || "COPY".equals(status)) {
      // 校验当前组织是否在控制规则中存在
      List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList("ai_vchtemplate");
      if (createOrgs.isEmpty()) {
        this.getView()
            .showTipNotification(String.format(
                ResManager.loadKDString(
                    "找不到有权创建凭证模板的组织单元，请检查功能权限或者控制规则是否配置正确。",
                    "VchTemplateConfigsListPlugin_39", "fi-ai-formplugin")));
        return;
      }
      // useOrgIdStr is non-empty here, because the earlier check returned for NEW and COPY when it
      // was empty.
      Long useOrgId = Long.valueOf(useOrgIdStr);
      if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
        this.getView().showTipNotification(ResManager.loadKDString(
            "当前组织不允许创建凭证模板，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。",
            "VchTemplateConfigsListPlugin_47", "fi-ai-formplugin"));
        return;
      }
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("ai_vchtemplateedit");
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.getOpenStyle().setTargetKey("_submaintab_");
    showParameter.setParentPageId(this.getView().getPageId());
    // A copy opens as a new record: the source id goes in copyid and pkvalue becomes 0, which also
    // sends it down the new-record branch below.
    if ("COPY".equals(status)) {
      showParameter.setCustomParam("status", "COPY");
      showParameter.setCustomParam("copyid", pkValue.toString());
      pkValue = 0L;
    } else if ("EDIT".equals(status)) {
      showParameter.setCustomParam("status", "EDIT");
    } else if ("VIEW".equals(status)) {
      showParameter.setCustomParam("status", "VIEW");
    }

    // pkvalue is 0 for NEW and COPY, and the template id for EDIT and VIEW. number carries a bill
    // id only for NEW.
    showParameter.setCustomParam("pkvalue", pkValue.toString());
    showParameter.setCustomParam("number", billNo);

    showParameter.setCustomParam(PERM_ORGS, this.getPageCache().get(PERM_ORGS));
    showParameter.setCustomParam(KEY_ORG_FILTER, this.getPageCache().get(KEY_ORG_FILTER));

    // 传入创建组织
    if (pkValue == 0) {
      String orgId = getPageCache().get(KEY_ORG_FILTER);
      boolean isEmpty = kd.fi.v2.fah.utils.StringUtils.isEmpty(orgId);
      if (!isEmpty) {
        showParameter.setCustomParam("createorg", orgId);
      }
      getPageCache().put("createOrg", orgId);
    } else {
      DynamicObject tp =
          BusinessDataServiceHelper.loadSingle(pkValue, "ai_vchtemplate", "id,org,createorg");
      Long createOrgID =
          tp.getLong("createorg.id") == 0 ? tp.getLong("org.id") : tp.getLong("createorg.id");
      getPageCache().put("createOrg", createOrgID.toString());
    }
    if ("NEW".equals(status)) {
      showParameter.setCustomParam("status", "NEW");
    }
    // The close callback id lets closedCallBack reload the grid when this tab closes.
    CloseCallBack closeCallBack = new CloseCallBack(this, "ai_vchtemplateedit");
    showParameter.setCloseCallBack(closeCallBack);

    getView().showForm(showParameter);

  }

  @Override
  public void afterBindData(EventObject e) {
    // Builds the tree and fills the grid once the list's data is bound.
    super.afterBindData(e);
    this.initTree();
  }

  /**
   * 初始化各个单据类型树以及对应凭证模板数量
   */
  private void initTree() {
    // basedataInfo maps every branch id (cloud, app, event group, event app) to the bill or event
    // ids beneath it. loadTempInfo and initAllEntity read it back from the page cache.
    Map<String, List<String>> basedataInfo = new HashMap<>();

    TreeNode firstRoot = initBillTree(basedataInfo);
    this.treev.addNode(firstRoot);

    // The old-model event tree appears only when the iep app does not black-list the fi_ai feature
    // and at least one qualifying event class exists. It is also cached for search.
    if (!ProductSettingServiceHelper.hasBlackFeature("iep", "fi_ai")) {
      TreeNode aiEventRoot = initAIEventTree();
      if (null != aiEventRoot) {
        treev.addNode(aiEventRoot);
        getPageCache().put("secondRoot", SerializationUtils.toJsonString(aiEventRoot));
      }
    }
    // Focus starts on the first cloud under the bill root, or on the root itself when no cloud has
    // bills.
    TreeNode focusNode = null;
    final List<TreeNode> children = firstRoot.getChildren();
    if (null != children && !children.isEmpty()) {
      focusNode = children.get(0);
    } else {
      focusNode = firstRoot;
    }
    this.treev.focusNode(focusNode);

    // baseInfo must be cached before the click below, because loadTempInfo reads it to classify
    // the node.
    this.getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
    this.treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());

    this.initAllEntity(basedataInfo);
    this.getView().updateView(KEY_ENTRYENTITY);

    // The bill tree is cached for getList, which searches it when Enter is pressed in the search
    // box.
    this.getPageCache().put("firstRoot", SerializationUtils.toJsonString(firstRoot));
  }

  /**
   * 初始化事件类树
   * 
   * @return 事件类根节点，无事件类时为null
   */
  private TreeNode initAIEventTree() {
    // Only event classes with status "C" and an appversion other than "1" belong to this old-model
    // tree; createEventNodes takes the appversion "1" models.
    QFilter qfilter = (new QFilter("id", ">", 0L)).and(new QFilter("status", "=", "C"))
        .and(new QFilter("appversion", "<>", "1"));
    DynamicObjectCollection eventClasses =
        QueryServiceHelper.query("ai_eventclass", "id,group,name", qfilter.toArray());
    if (eventClasses.isEmpty()) {
      return null;
    }
    TreeNode aiEventRoot = new TreeNode();
    aiEventRoot.setParentid("");
    aiEventRoot.setId(AI_EVENT_ROOT_ID);
    aiEventRoot.setText(ResManager.loadKDString("外部数据（老模型）", "VchTemplateConfigsListPlugin_15",
        "fi-ai-formplugin"));
    aiEventRoot.setIsOpened(true);

    // Group ids are collected from the event classes, together with all their ancestor groups.
    Set<Long> groups = eventClasses.stream().map(e -> e.getLong("group")).collect(Collectors.toSet());
    Set<Long> pendingGroups = new HashSet<>(groups);
    // Walks up one level per query: each round looks up the parents of the groups found in the
    // last round. groups.add returns false for ids already seen, so each group is queried at most
    // once, and the loop ends when a round finds no new parent. For example, a class in group 30,
    // with 30 under 20 and 20 under 10 (parent 0), gives {30,20,10} after three queries.
    while (!pendingGroups.isEmpty()) {
      DynamicObjectCollection foundGroups = QueryServiceHelper.query("ai_eventgroup", "id,parent",
          new QFilter("id", "in", pendingGroups).toArray());
      pendingGroups = new HashSet<>();
      for (DynamicObject foundGroup : foundGroups) {
        long parentGroupId = foundGroup.getLong("parent");
        if (parentGroupId != 0 && groups.add(parentGroupId)) {
          pendingGroups.add(parentGroupId);
        }
      }
    }

    // Rows are sorted by longnumber so that a parent is processed before its children;
    // nodeCache.get below needs the parent node to be there already.
    DynamicObjectCollection eventGrps =
        QueryServiceHelper.query("ai_eventgroup", "id,parent,name",
            new QFilter("id", "in", groups).toArray(), "longnumber asc");
    Map<String, TreeNode> nodeCache = new HashMap<>();
    for (DynamicObject eventGrp : eventGrps) {
      long parentId = eventGrp.getLong("parent");
      TreeNode node = new TreeNode();
      // Groups with parent 0 hang directly under the event root; all others go under their
      // parent's cached node.
      if (parentId != 0) {
        String parentNodeId = FLAG_AI_EVENTGROUP + parentId;
        nodeCache.get(parentNodeId).addChild(node);
        node.setParentid(parentNodeId);
      } else {
        aiEventRoot.addChild(node);
        node.setParentid(AI_EVENT_ROOT_ID);
      }
      long id = eventGrp.getLong("id");
      String nodeId = FLAG_AI_EVENTGROUP + id;
      node.setId(nodeId);
      node.setText(eventGrp.getString("name"));
      node.setIsOpened(false);
      nodeCache.put(nodeId, node);
    }

    // Event classes become leaves under their group node, or under the root when their group is 0.
    // Their ids carry FLAG_AI_EVENTCLASS so the click handlers can parse the class id back out.
    for (DynamicObject eventClass : eventClasses) {
      long groupId = eventClass.getLong("group");
      TreeNode node = new TreeNode();
      if (groupId != 0) {
        String parentNodeId = FLAG_AI_EVENTGROUP + groupId;
        nodeCache.get(parentNodeId).addChild(node);
        node.setParentid(parentNodeId);
      } else {
        aiEventRoot.addChild(node);
        node.setParentid(AI_EVENT_ROOT_ID);
      }
      node.setId(FLAG_AI_EVENTCLASS + eventClass.getLong("id"));
      node.setText(eventClass.getString("name"));
      node.setIsOpened(false);
    }
    return aiEventRoot;
  }

  /**
   * 初始化单据类树
   * 
   * @param basedataInfo
   * @return
   */
  private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
    // The bill root is built open with id "1". Bill nodes are added first so that createEventNodes
    // can find the cloud node it attaches to.
    TreeNode firstRoot =
        createTreeNode("", BILL_ROOT_ID, ResManager.loadKDString("单据列表",
            "VchTemplateConfigsListPlugin_16", "fi-ai-formplugin"), true);

    createBillNodes(basedataInfo, firstRoot);

    createEventNodes(basedataInfo, firstRoot);

    return firstRoot;
  }

  /**
   * 生成事件模型树。基于事件模型构建，单据按组分类，树层级如： 会计事件库--事件分组--事件xx
   */
  private void createEventNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {
    // 查询所有事件定义
    QFilter qfilter = (new QFilter("id", ">", 0L)).and(new QFilter("latestversion", "=", "1"))
        .and(new QFilter("status", "=", "C")).and(new QFilter("appversion", "=", "1"));
    // Loads the latest event models with status "C" and appversion "1", ordered by group then
    // name, so groups and events appear in that order.
    DynamicObjectCollection eventClasses = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL,
        "number,name,group.id,group.name", qfilter.toArray(), "group,name");
    // 当前固定会计财务云、会计事件库
    String cloudFIId = FormBuilderConstant.CLOUD_FI_ID;
    String eventAppId = FormBuilderConstant.BIZ_APP_ID;

    // A LinkedHashMap keeps groups in first-seen order from the sorted query.
    Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
    for (DynamicObject eventClass : eventClasses) {
      String groupId = eventClass.getString("group.id");
      String groupName = eventClass.getString("group.name");
      TreeNode groupNode = eventGroupMap.computeIfAbsent(groupId, v -> {
        return createTreeNode(eventAppId, groupId, groupName, false);
      });
      // The event node id is the table name derived from the model number; initEntity later
      // matches it against fsourcebill.
      String eventId = DataModelDaoImpl.getTableName(eventClass.getString("number"));
      String eventName = eventClass.getString("name");
      TreeNode eventNode = createTreeNode(groupId, eventId, eventName, false);
      groupNode.addChild(eventNode);

      // Each event id is indexed under its group, the event app and the finance cloud, so clicking
      // any of those branches lists its templates. This happens even when the finance cloud node
      // is absent from the tree.
      baseDataInfo.computeIfAbsent(groupId, v -> new ArrayList<>()).add(eventId);
      baseDataInfo.computeIfAbsent(eventAppId, v -> new ArrayList<>()).add(eventId);
      baseDataInfo.computeIfAbsent(cloudFIId, v -> new ArrayList<>()).add(eventId);
    }

    if (!eventGroupMap.isEmpty()) {
      TreeNode eventAppNode = createTreeNode(BILL_ROOT_ID, eventAppId,
          ResManager.loadKDString("会计事件库", "VchTemplateConfigsListPlugin_48",
              "fi-ai-formplugin"),
          false);
      eventAppNode.addChildren(new ArrayList<>(eventGroupMap.values()));
      // The event app node is inserted as the first child of the finance cloud node. It is left
      // out when that cloud has no bills and therefore no node.
      TreeNode fiNode = firstRoot.getTreeNode(cloudFIId);
      if (null != fiNode) {
        fiNode.addChild(0, eventAppNode);
      }
    }
  }

  /**
   * 生成单据模型树，基于单据构建，单据按云-产品-单据分类
   * 
   * @param baseDataInfo
   * @param firstRoot
   */
  private void createBillNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {
    // Two ordered maps are built from one query: cloud id to its apps, and app id to its bills,
    // both keeping the query's name sort.
    Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
    Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();
    // 只查询符合要求的单据
    QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
    QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
    QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2")
        .and(new QFilter("bizappid.number", "<>", "edah"));
    DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject",
        "id,name,bizappid.id,bizappid.name,bizappid.bizcloud",
        new QFilter[] {voucherQfilter, modeltypeQfilter, appFilter},
        "bizappid.bizcloud.name,bizappid.name,name");
    for (DynamicObject row : objects) {
      String cloudId = row.getString("bizappid.bizcloud.id");
      // Bills whose app has no cloud are left out of both the tree and basedataInfo.
      if (null == cloudId) {
        continue;
      }
      String appId = row.getString("bizappid.id");
      // 云-产品的MAP
      cloudAndAppMap.computeIfAbsent(cloudId, v -> new LinkedHashMap<>()).putIfAbsent(appId,
          row.getString("bizappid.name"));
      // 产品-单据的MAP
      bizAppAndEntityMap.computeIfAbsent(appId, v -> new LinkedHashMap<>())
          .put(row.getString("id"), row.getString("name"));

      // Each bill id is listed under both its cloud and its app, so the same id appears twice
      // across basedataInfo.
      baseDataInfo.computeIfAbsent(cloudId, v -> new ArrayList<>()).add(row.getString("id"));
      baseDataInfo.computeIfAbsent(appId, v -> new ArrayList<>()).add(row.getString("id"));
    }

    // Cloud order comes from getAllBizClouds; clouds with no qualifying bill get no node.
    DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
    for (DynamicObject cloud : clouds) {
      String cloudId = cloud.getString("id");
      Map<String, String> appMap = cloudAndAppMap.get(cloudId);
      if (null == appMap) {
        continue;
      }
      String cloudName = cloud.getString("name");
      TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, cloudId, cloudName, false);
      firstRoot.addChild(cloudNode);
      // 为云节点添加子节点
      for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
        String appId = appEntry.getKey();
        String appName = appEntry.getValue();
        TreeNode appNode = createTreeNode(cloudId, appId, appName, false);
        Map<String, String> entityMap = bizAppAndEntityMap.get(appId);
        if (null == entityMap) {
          continue;
        }
        cloudNode.addChild(appNode);

        for (Map.Entry<String, String> entry : entityMap.entrySet()) {
          TreeNode childNode = createTreeNode(appId, entry.getKey(), entry.getValue(), false);
          appNode.addChild(childNode);
        }
      }
    }
  }

  private static TreeNode createTreeNode(String parentId, String id, String name, boolean isOpened) {
    TreeNode node = new TreeNode();
    node.setParentid(parentId);
    node.setId(id);
    node.setText(name);
    node.setIsOpened(isOpened);
    return node;
  }

  /**
   * There is nothing to load on expand, because initTree builds every level up front.
   */
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent event) {
  }

  /**
   * Every node click reloads the grid for that node through loadTempInfo.
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    TreeNodeClickListener.super.treeNodeClick(evt);
    String nodeId = (String) evt.getNodeId();

    this.loadTempInfo(nodeId);
  }

  /**
   * 填充凭证模板
   *
   * @param nodeId
   */
  private void loadTempInfo(String nodeId) {
    // The node id is cached under "number" first, so later reloads after edits, deletes and filter
    // changes target the same node.
    IPageCache pageCache = this.getView().getService(IPageCache.class);
    String baseInfo = getPageCache().get("baseInfo");
    pageCache.put("number", nodeId);
    // Until initTree has cached baseInfo, every node goes to initEntity.
    if (baseInfo != null) {
      @SuppressWarnings("unchecked")
      Map<String, List<String>> basedataInfo =
          (Map<String, List<String>>) SerializationUtils.fromJsonString(baseInfo, Map.class);
      // 不是单据分录
      if (BILL_ROOT_ID.equals(nodeId) || basedataInfo.containsKey(nodeId)
          || AI_EVENT_ROOT_ID.equals(nodeId) || nodeId.indexOf(FLAG_AI_EVENTGROUP) == 0) {
        initAllEntity(basedataInfo);
        this.getView().setVisible(false, "fieldsetpanelap");
        return;
      }
    }
    this.initEntity(nodeId);
    this.getView().setVisible(true, "fieldsetpanelap");
  }

  /**
   * 初始化单据节点，即单据下的模板均有效时
   * 
   * @param nodeId 单据id
   */
  private void initEntity(String nodeId) {
    // Clears the grid rows before refilling them.
    this.setDefaultValue(nodeId);
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

    // Event-class ids carry the prefix; every other id is a bill entity id or an event table name.
    boolean isEvent = nodeId.indexOf(FLAG_AI_EVENTCLASS) == 0;

    QFilter qFilter = null;
    if (isEvent) {
      qFilter = new QFilter("eventclass", "=", Long.valueOf(nodeId.substring(FLAG_AI_EVENTCLASS.length())));
    } else {
      qFilter = new QFilter("billentity", "=", nodeId);
    }

    DynamicObject[] configs = BusinessDataServiceHelper.load("ai_dapconfig",
        "id,isdap,billentity,oper,writebackplugin,isselecttemp,onlygetdata",
        new QFilter[] {qFilter});

    // Only the first matching config is used when several exist.
    DynamicObject config = null;
    if (isEvent) {
      if (configs.length > 0) {
        config = configs[0];
      }
    } else {
      if (configs.length > 0) {
        config = configs[0];
      }
      boolean isDap = (config != null) ? config.getBoolean("isdap") : false;
      // For bills, the dap writeback and black-op service registration is refreshed from the
      // stored isdap value, which is false when no config exists.
      DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(isDap, nodeId);
    }
    // Without a config, all three switches show false.
    model.setValue("isdap", (config != null && config.getBoolean("isdap")));
    model.setValue("isselecttemp", (config != null && config.getBoolean("isselecttemp")));
    model.setValue("onlygetdata", (config != null && config.getBoolean("onlygetdata")));

    List<QFilter> vchTemplateFilters = new ArrayList<>();
    if (isEvent) {
      // The class id is parsed from the node id after the prefix, so "@ai_eventclass42" gives 42.
      long eventClassId = Long.parseLong(nodeId.substring(FLAG_AI_EVENTCLASS.length()));
      vchTemplateFilters.add(new QFilter("eventclass", "=", eventClassId));
    } else {
      // For bills and event models, the node id is compared with fsourcebill.
      vchTemplateFilters.add(new QFilter("fsourcebill", "=", nodeId));
    }
    // The org, enable and data-rule conditions are appended after the node condition; a template
    // must meet all of them.
    String orgfilter = getPageCache().get(KEY_ORG_FILTER);
    addVchtemplateFilter(getPerOrgList(orgfilter), vchTemplateFilters, orgfilter);

    DynamicObject[] collection = getVchTplDyo(vchTemplateFilters, orgfilter);
    // With no templates, the grid stays empty.
    if (collection.length == 0) {
      return;
    }

    // Rows are created in one batch and then filled by index, so row i shows collection[i].
    this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, collection.length);
    int i = 0;

    StringBuilder sb = new StringBuilder();
    List<CellStyle> enableCellStyles = new ArrayList<>(collection.length);
    for (DynamicObject vchTemplateObj : collection) {
      this.genVchTemplateInfo(vchTemplateObj, isEvent, sb, i);
      CellStyle enableCellStyle =
          this.buildEnableCellStyle(i, vchTemplateObj.getString("enable"));
      if (null != enableCellStyle) {
        enableCellStyles.add(enableCellStyle);
      }
      i++;
    }
    // Colours the enable column for all rows in one call.
    setEntryGridCellStyle(enableCellStyles);
  }

  /**
   * 获取单据对应的审核操作key
   * 
   * @param number
   * @return
   */
  private String getEntityIepOprt(String number) {
    // Returns the audit operation key of a bill entity, or null for ids that are not entity
    // objects, such as event-class node ids.
    if (QueryServiceHelper.exists("bos_entityobject", number)) {
      Operations ops = EntityMetadataCache.getDataEntityOperations(number);
      return ops.getAudit();
    } else {
      return null;
    }
  }

  private void setDefaultValue(String nodeId) {
    IDataModel model = this.getModel();
    // Removes every row of the template grid so that a reload starts empty.
    model.deleteEntryData(KEY_ENTRYENTITY);

  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Hyperlinks in the grid open templates read-only, and toolbar items go through itemClick.
    EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
    entryGrid.addHyperClickListener(this);

    Toolbar toolbarap = this.getView().getControl(TOOLBARAP);
    toolbarap.addItemClickListener(this);
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent evt) {
    // Only the template number column opens the form. A blank fbillid stops with an error instead
    // of being parsed.
    if (StringUtils.equals(KEY_FBILLNO, evt.getFieldName())) {
      // 获取单据id对象
      int rowIndex = evt.getRowIndex();
      // fbillid is held as a string in the grid, hence the cast and the parse.
      String fbillid = (String) this.getModel().getValue("fbillid", rowIndex);
      if (StringUtils.isBlank(fbillid)) {
        this.getView().showErrorNotification(ResManager.loadKDString("获取凭证模板id有误，无法打开凭证模板。",
            "VchTemplateConfigsListPlugin_19", "fi-ai-formplugin"));
        return;
      }
      long vchTempId = Long.parseLong(fbillid);
      this.showTemplateEditForm(vchTempId, null, "VIEW");
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    // Routes toolbar keys case-insensitively. Export, import, disable and enable first call
    // checkOrgIsSelect, which only warns. assign checks the org itself, and assign_search checks
    // it after reading the selection.
    if ("export".equalsIgnoreCase(evt.getItemKey())) {
      this.checkOrgIsSelect();
      this.doExport();
    } else if ("import".equalsIgnoreCase(evt.getItemKey())) {
      this.checkOrgIsSelect();
      this.uploadFileAndImport();
    } else if ("assign".equalsIgnoreCase(evt.getItemKey())) {
      this.assign();
    } else if ("assign_search".equalsIgnoreCase(evt.getItemKey())) {
      this.assign_search();
    } else if ("disable".equalsIgnoreCase(evt.getItemKey())) {
      this.checkOrgIsSelect();
      this.disable();
    } else if ("enable".equalsIgnoreCase(evt.getItemKey())) {
      this.checkOrgIsSelect();
      this.enable();
    }
  }

  /**
   * Disables the selected templates. Whether or not the operation succeeded, it then reloads the
   * grid and clears dap config caches: first per entity for each template's source bill and event
   * class, then the whole cache. The result message is shown last, after the refresh.
   */
  @SuppressWarnings("unchecked")
  private void disable() {
    boolean permission = this.checkPermission("47160c2b000000ac");// 禁用
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("该用户没有禁用权限。",
          "VchTemplateConfigsListPlugin_20", "fi-ai-formplugin"));
      return;
    }
    permission = VchTempDataRulePermUtil.checkOptDataRule("47160c2b000000ac",
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[禁用]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_51", "fi-ai-formplugin"));
      return;
    }
    EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);

    int[] rows = grid.getSelectRows();
    if (rows == null || rows.length == 0) {
      this.getView().showMessage(ResManager.loadKDString("请选择数据。",
          "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
      return;
    }

    List<Long> pkList = new ArrayList<>(rows.length);
    for (int index : rows) {
      String billid = (String) this.getModel().getValue("fbillid", index);
      pkList.add(Long.parseLong(billid));
    }

    OperationResult result =
        OperationServiceHelper.executeOperate("disable", "ai_vchtemplate", pkList.toArray(), OperateOption.create());
    String nodeId = getPageCache().get("number");
    this.loadTempInfo(nodeId);
    // Source bill and event class are queried after the operation so that the cache entry of each
    // affected entity can be cleared.
    DynamicObjectCollection tps = QueryServiceHelper.query("ai_vchtemplate", "fsourcebill.id,eventclass.id",
        new QFilter[] {new QFilter("id", "in", pkList)});
    for (DynamicObject tp : tps) {
      String entity = tp.getString("fsourcebill.id");
      long eventclass = tp.getLong("eventclass.id");
      DapCache.clearDapConfigCacheByEntity(entity, eventclass);
    }
    this.clearDapConfigCache();

    if (result.isSuccess()) {
      this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
          "VchTemplateConfigsListPlugin_22", "fi-ai-formplugin"));
    } else {
      // Every error and validation message is joined, without separators, into one tip.
      result.getAllErrorOrValidateInfo();
      StringBuilder strb = new StringBuilder();
      for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
        strb.append(info.getMessage());
      }
      this.getView().showTipNotification(strb.toString());
    }
  }

  @SuppressWarnings("unchecked")
  private void enable() {
    boolean permission = this.checkPermission("4730fc5d000000ac");// 启用
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("该用户没有启用权限。",
          "VchTemplateConfigsListPlugin_23", "fi-ai-formplugin"));
      return;
    }
    permission = VchTempDataRulePermUtil.checkOptDataRule("4730fc5d000000ac",
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[启用]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_52", "fi-ai-formplugin"));
      return;
    }
    EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);

    int[] rows = grid.getSelectRows();
    if (rows == null || rows.length == 0) {
      this.getView().showMessage(ResManager.loadKDString("请选择数据。",
          "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
      return;
    }

    List<Long> pkList = new ArrayList<>(rows.length);
    for (int index : rows) {
      String billid = (String) this.getModel().getValue("fbillid", index);
      pkList.add(Long.parseLong(billid));
    }

    OperationResult result =
        OperationServiceHelper.executeOperate("enable", "ai_vchtemplate", pkList.toArray(), OperateOption.create());

    String nodeId = getPageCache().get("number");
    this.loadTempInfo(nodeId);

    DynamicObjectCollection tps = QueryServiceHelper.query("ai_vchtemplate", "fsourcebill.id,eventclass.id",
        new QFilter[] {new QFilter("id", "in", pkList)});
    for (DynamicObject tp : tps) {
      String entity = tp.getString("fsourcebill.id");
      long eventclass = tp.getLong("eventclass.id");
      DapCache.clearDapConfigCacheByEntity(entity, eventclass);
    }
    this.clearDapConfigCache();
    if (result.isSuccess()) {
      this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
          "VchTemplateConfigsListPlugin_24", "fi-ai-formplugin"));

    } else {
      result.getAllErrorOrValidateInfo();
      StringBuilder strb = new StringBuilder();
      for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
        strb.append(info.getMessage());
      }
      this.getView().showTipNotification(strb.toString());
    }
  }

  /**
   * Opens the bd_assign modal for the selected templates. The checks run in this order: assign
   * function permission, its data rule, a selection, no disabled template, every control strategy
   * "1" or "2", an org in the filter, and no template with strategy "2" created by another org.
   */
  private void assign() {
    // checkFunctionPerm passes when no org is cached, so the later org check is what stops that
    // case.
    if (!this.checkFunctionPerm(assignPermItemID)) {
      this.getView().showTipNotification(ResManager.loadKDString("该用户没有分配权限。",
          "VchTemplateConfigsListPlugin_25", "fi-ai-formplugin"));
      return;
    }
    boolean permission = VchTempDataRulePermUtil.checkOptDataRule(assignPermItemID,
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[分配]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_50", "fi-ai-formplugin"));
      return;
    }
    EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
    int[] rows = grid.getSelectRows();
    if (rows == null || rows.length == 0) {
      this.getView().showMessage(ResManager.loadKDString("请选择数据。",
          "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
      return;

    }
    List<Long> pkList = new ArrayList<>(rows.length);
    List<String> numbers = new ArrayList<>(rows.length);
    // Rows with a blank id or a blank number are left out of the matching list, so ids and numbers
    // can differ in length.
    for (int index : rows) {
      String billid = (String) this.getModel().getValue("fbillid", index);
      if (StringUtils.isNotEmpty(billid)) {
        pkList.add(Long.parseLong(billid));
      }
      String number = (String) this.getModel().getValue("fbillno", index);
      if (StringUtils.isNotEmpty(number)) {
        numbers.add(number);
      }
    }

    if (isEnable(pkList)) {
      this.getView().showTipNotification(ResManager.loadKDString("选择数据中有被禁用数据，不能分配。",
          "VchTemplateConfigsListPlugin_26", "fi-ai-formplugin"));
      return;
    }
    if (isHasAssign(pkList)) {
      this.getView().showTipNotification(ResManager.loadKDString("选择数据中存在不是分配策略的，不能执行分配。",
          "VchTemplateConfigsListPlugin_37", "fi-ai-formplugin"));
      return;
    }

    String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
    // 未选择组织则不可分配
    if (StringUtils.isEmpty(useOrgIDStr)) {
      this.getView().showMessage(ResManager.loadKDString("请选择组织。",
          "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin"));
      return;
    }
    if (isCreateAssign(pkList, useOrgIDStr)) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "选择数据中存在当前组织不是数据的创建组织，不能分配。", "VchTemplateConfigsListPlugin_56", "fi-ai-formplugin"));
      return;
    }

    FormShowParameter param = new FormShowParameter();
    Map<String, Object> params = new HashMap<>();
    params.put("ids", pkList);
    params.put("numbers", numbers);
    params.put("query", false);
    params.put("entityNumber", "ai_vchtemplate");
    // The filter org is passed as a Long along with the ids, numbers and entity number, as the
    // custom parameters of bd_assign.
    params.put("useOrgId", Long.valueOf(useOrgIDStr));

    param.getOpenStyle().setShowType(ShowType.Modal);
    param.setFormId("bd_assign");
    param.setCustomParams(params);
    this.getView().showForm(param);
  }

  /**
   * True when any of the given templates has control strategy "2" and a creating org different
   * from the given one.
   */
  private boolean isCreateAssign(List<Long> pkList, String useOrgIDStr) {
    QFilter qf = new QFilter("createorg", "!=", Long.parseLong(useOrgIDStr));
    QFilter qf0 = new QFilter("id", "in", pkList);

    QFilter qf1 = new QFilter("ctrlstrategy", "=", "2");
    return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] {qf, qf0, qf1});
  }

  /**
   * True when any given template was created by an org other than the given one, whatever its
   * strategy.
   */
  private boolean isCreateDelete(List<Long> pkList, String useOrgIDStr) {
    QFilter qf = new QFilter("createorg", "!=", Long.parseLong(useOrgIDStr));
    QFilter qf0 = new QFilter("id", "in", pkList);
    return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] {qf, qf0});
  }

  /**
   * True when any given template has a control strategy other than "1" and "2"; assign refuses in
   * that case.
   */
  private boolean isHasAssign(List<Long> pkList) {
    List<String> isAssign = new ArrayList<>();
    isAssign.add("1");
    isAssign.add("2");
    QFilter qf = new QFilter("ctrlstrategy", "not in", isAssign);
    QFilter qf0 = new QFilter("id", "in", pkList);
    return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] {qf, qf0});
  }

  /**
   * Opens the bd_assign_query modal for the selected templates and the filter org; unlike assign,
   * it checks no permission.
   */
  private void assign_search() {
    EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);

    int[] rows = grid.getSelectRows();
    if (rows == null || rows.length == 0) {
      this.getView().showMessage(ResManager.loadKDString("请选择数据。",
          "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
      return;

    }
    List<Long> pkList = new ArrayList<>(rows.length);

    for (int index : rows) {
      String billid = (String) this.getModel().getValue("fbillid", index);
      pkList.add(Long.parseLong(billid));
    }

    FormShowParameter param = new FormShowParameter();
    Map<String, Object> params = new HashMap<>(6);
    params.put("ids", pkList);
    params.put("entityNumber", "ai_vchtemplate");

    String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);

    // 未选择组织则不可查询分配
    if (StringUtils.isEmpty(useOrgIDStr)) {
      this.getView().showMessage(ResManager.loadKDString("请选择组织。",
          "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin"));
      return;
    }
    params.put("useOrgId", Long.valueOf(useOrgIDStr));

    param.getOpenStyle().setShowType(ShowType.Modal);
    param.setFormId("bd_assign_query");
    param.setCustomParams(params);
    this.getView().showForm(param);
  }

  /**
   * Checks a permission item through PermissionService in the DIM_ORG dimension for the filter
   * org. A blank item or a blank org returns true without calling the service; otherwise only a
   * result of 1 grants.
   */
  protected boolean checkFunctionPerm(String permItemID) {
    String org = this.getPageCache().get(KEY_ORG_FILTER);
    if (StringUtils.isBlank(permItemID) || StringUtils.isBlank(org)) {
      return true;
    }
    long userId = ContextUtil.getUserId();
    PermissionService permissionService =
        ServiceFactory.getService(PermissionService.class);
    AppInfo appInfo = AppMetadataCache.getAppInfo("iep");
    String bizAppId = appInfo.getId();
    int ret = permissionService.checkPermission(userId, "DIM_ORG", Long.parseLong(org), bizAppId,
        "ai_vchtemplate", permItemID);
    return ret == 1;
  }

  /**
   * Opens the ai_importtemplate modal with the filter org. Its return data reaches doImport
   * through closedCallBack under the action id "import".
   */
  private void uploadFileAndImport() {
    boolean permission = this.checkPermission("4730fc9f000003ae");// 导入
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("该用户没有导入权限。",
          "VchTemplateConfigsListPlugin_28", "fi-ai-formplugin"));
      return;
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("ai_importtemplate");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.getCustomParams().put("org", this.getPageCache().get(KEY_ORG_FILTER));
    CloseCallBack closeCallBack = new CloseCallBack(this, "import");
    showParameter.setCloseCallBack(closeCallBack);
    this.getView().showForm(showParameter);
  }

  /**
   * Exports the selected templates to a zip and opens its download URL. An error or warning entry
   * in the export result stops before any download. The file is stored in the temporary file cache
   * under the first selected id plus ".zip". A reference to ai_vchtemplate, its app and that id is
   * put in the distributed cache under "TempFileCheckId:" plus the temp file id, with a lifetime
   * argument of 7200.
   */
  private void doExport() {
    boolean permission = this.checkPermission("4730fc9f000004ae");// 导出
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString("该用户没有导出权限。",
          "VchTemplateConfigsListPlugin_29", "fi-ai-formplugin"));
      return;
    }
    permission = VchTempDataRulePermUtil.checkOptDataRule("4730fc9f000004ae",
        new QFilter[] {new QFilter("id", "in", this.getSelectedIds())});
    if (!permission) {
      this.getView().showMessage(ResManager.loadKDString(
          "很抱歉！您没有当前选中[凭证模板]的[引出]操作的数据规则权限，请联系管理员。",
          "VchTemplateConfigsListPlugin_49", "fi-ai-formplugin"));
      return;
    }
    // getSelectedIds returns null, not an empty array, when nothing is selected.
    long[] ids = this.getSelectedIds();
    if (ids == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的模板。",
          "VchTemplateConfigsListPlugin_30", "fi-ai-formplugin"));
      return;
    }
    String localPath = DapFileUtil.genLocalPath();
    File file = DapFileUtil.genFileByLocalPath();
    // The map may hold "error", "warning" and "fileName" entries; only fileName is used when the
    // first two are blank.
    Map<String, String> result = DapFileUtil.exportTemplate(localPath, ids);

    Object errMessage = result.get("error");
    if (StringUtils.isNotBlank(errMessage)) {
      this.getView().showTipNotification(String.valueOf(errMessage));
      return;
    }
    Object warnMessage = result.get("warning");
    if (StringUtils.isNotBlank(warnMessage)) {
      this.getView().showMessage(String.valueOf(warnMessage));
      return;
    }
    InputStream in = null;
    try {
      in = new BufferedInputStream(
          new FileInputStream(FilenameUtils.getFullPath(result.get("fileName"))
              + FilenameUtils.getName(result.get("fileName"))));
      // The directory and file name are split from the returned fileName and joined again. A
      // missing file is passed over without a message.
      String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
          .saveAsUrl(ids[0] + ".zip", in, 5000);
      String tempFileId = UrlUtil.getParam(urls, "id");
      Map<String, Object> refEntityMap = new HashMap<>(3);
      refEntityMap.put("entityNum", "ai_vchtemplate");// 业务实体标识
      refEntityMap.put("appId", EntityMetadataCache.getDataEntityType("ai_vchtemplate").getAppId());// 业务实体的appId
      refEntityMap.put("billPkId", ids[0]);// 业务实体数据id
      String FILE_REF_ENTITY = "TempFileCheckId";// 固定值
      CacheFactory.getCommonCacheFactory()
          .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
          .put(FILE_REF_ENTITY + ":" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
      this.getView().openUrl(urls);
    } catch (FileNotFoundException e) {
      // 导出文件不存在时不做处理
    } finally {
      // The stream is closed before the local file is deleted; a failure to close is ignored.
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
      }
    }
    // Removes the generated local file after it has been copied to the cache.
    DapFileUtil.deleteFile(file);
    this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
        "VchTemplateConfigsListPlugin_31", "fi-ai-formplugin"),
        5000);

  }

  /**
   * Maps the selected grid rows to template ids. It returns null rather than an empty array when
   * nothing is selected, and throws if a row's fbillid is not a number.
   */
  private long[] getSelectedIds() {
    EntryGrid entry = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
    int[] rows = entry.getSelectRows();
    if (rows == null || rows.length == 0) {
      return null;
    }
    long[] ids = new long[rows.length];
    int i = 0;
    for (int index : rows) {
      String billid = (String) this.getModel().getValue("fbillid", index);
      ids[i++] = Long.parseLong(billid);
    }
    return ids;
  }

  /**
   * 导入
   * @param returnData returnData
   */
  private void doImport(Map<String, Object> returnData) {
    // Closing the import form without a result yields null here, and nothing happens.
    if (returnData == null) {
      return;
    }
    String importFile = (String) returnData.get("file");
    if (StringUtils.isBlank(importFile)) {
      return;
    }
    // The file value may hold several URLs separated by ";". Each is uploaded with the chosen org
    // and reported on its own, so "a.zip;b.zip" gives two uploadRule calls and up to two messages.
    String[] fieldUrls = StringUtils.split(importFile, ";");
    // The org arrives as a Long in the return data, not as the string cached for the filter.
    Long orgid = (Long) returnData.get("org");
    for (String fileUrl : fieldUrls) {
      Map<String, String> result = DapFileUtil.uploadRule(fileUrl, orgid);
      // uploadRule reports through "ERROR" and "SUCCESS" keys; an error is shown in a message
      // titled upload failed, with the detail.
      String errMessage = result.get("ERROR");
      if (StringUtils.isNotBlank(errMessage)) {
        this.getView().showMessage(ResManager.loadKDString("上传失败",
            "VchTemplateConfigsListPlugin_57", "fi-ai-formplugin"), errMessage, null);
      } else {
        Object success = result.get("SUCCESS");
        if (StringUtils.isNotBlank(success)) {
          this.getView().showSuccessNotification(ResManager.loadKDString("上传成功。",
              "VchTemplateConfigsListPlugin_34", "fi-ai-formplugin"));
        }
        // The grid is refreshed after each file that reported no error.
        this.loadTempInfo((String) this.getPageCache().get(KEY_BILLNO));// 刷新一次
      }
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Saves the three per-node switches isdap, isselecttemp and onlygetdata to ai_dapconfig as
    // soon as the user toggles them. Each branch reads the selected tree node and refuses branch
    // nodes. It then loads or creates the config keyed by event class or bill entity, saves it and
    // clears dap caches. Only the isdap branch also refreshes the writeback and black-op service
    // registration.
    super.propertyChanged(e);
    ChangeData changes[] = e.getChangeSet();
    // Only the first change in the set is read.
    Object newValue = changes[0].getNewValue();
    if (e.getProperty().getName().equalsIgnoreCase("isdap")) {
      TreeView fieldTree = this.getView().getControl("billtree");
      TreeView.TreeState state = fieldTree.getTreeState();
      List<String> nodes = state.getSelectedNodeId();
      if (null != nodes && nodes.size() > 0) {
        String billEntity = nodes.get(0);
        boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS) == 0;
        // A node that is neither a bill entity nor an event class is a branch. The switch is set
        // back to false, and the tip appears only when the user tried to tick it.
        if (!QueryServiceHelper.exists("bos_entityobject", billEntity)
            && !isEvent) {// 当前选中的是非叶子节点
          if (newValue.equals(true)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。",
                    "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin"));
          }
          this.getModel().beginInit();
          this.getModel().setValue("isdap", "false");
          this.getModel().endInit();
          return;
        }

        QFilter qFilter = null;
        // Stays 0 for bills; it is passed to the per-entity cache clear at the end.
        long eventClassId = 0;
        if (isEvent) {
          eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
          qFilter = new QFilter("eventclass", "=", eventClassId);
        } else {
          qFilter = new QFilter("billentity", "=", billEntity);
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
            "id,isdap,billentity", qFilter.toArray());
        if (null != config) {
          config.set("isdap", newValue);
        } else {
          // A missing config is created with the node key and the entity's audit operation key,
          // which is null for event classes.
          config = ORM.create().newDynamicObject("ai_dapconfig");
          if (isEvent) {
            eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
            config.set("eventclass", eventClassId);
            // A new event-class config is stored with billentity "ai_eventclass" and keyed by
            // eventclass, as in the isselecttemp and onlygetdata branches.
            config.set("billentity", "ai_eventclass");
          } else {
            config.set("billentity", billEntity);
          }
          config.set("isdap", newValue);
          config.set("oper", getEntityIepOprt(billEntity));
        }
        // newValue is cast to boolean here, so the value in the change set must be a Boolean.
        boolean isDap = (boolean) newValue;
        SaveServiceHelper.save(config.getDataEntityType(), new Object[] {config});
        DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(isDap, billEntity);

        // Both the whole dap config cache and the entry for this node are cleared after saving.
        this.clearDapConfigCache();

        DapCache.clearDapConfigCacheByEntity(billEntity, eventClassId);
      }
    } else if (e.getProperty().getName().equalsIgnoreCase("isselecttemp")) {
      TreeView fieldTree = this.getView().getControl("billtree");
      TreeView.TreeState state = fieldTree.getTreeState();
      List<String> nodes = state.getSelectedNodeId();
      if (null != nodes && nodes.size() > 0) {
        String billEntity = nodes.get(0);
        boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS) == 0;
        if (!QueryServiceHelper.exists("bos_entityobject", billEntity)
            && !isEvent) {// 当前选中的是非叶子节点
          if (newValue.equals(true)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。",
                    "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin"));
          }
          this.getModel().beginInit();
          this.getModel().setValue("isselecttemp", "false");
          this.getModel().endInit();
          return;
        }

        QFilter qFilter = null;
        long eventClassId = 0;
        if (isEvent) {
          eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
          qFilter = new QFilter("eventclass", "=", eventClassId);
        } else {
          qFilter = new QFilter("billentity", "=", billEntity);
        }

        DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
            "id,isselecttemp,billentity", qFilter.toArray());
        if (null != config) {
          config.set("isselecttemp", newValue);
        } else {
          config = ORM.create().newDynamicObject("ai_dapconfig");
          if (isEvent) {
            config.set("eventclass", eventClassId);
            config.set("billentity", "ai_eventclass");
          } else {
            config.set("billentity", billEntity);
          }
          config.set("isselecttemp", newValue);
          config.set("oper", getEntityIepOprt(billEntity));
        }

        boolean isSelectTemp = (boolean) newValue;
        SaveServiceHelper.save(config.getDataEntityType(), new Object[] {config});

        this.clearDapConfigCache();

        DapCache.clearDapConfigCacheByEntity(billEntity, eventClassId);
      }
    } else if (e.getProperty().getName().equalsIgnoreCase("onlygetdata")) {
      TreeView fieldTree = this.getView().getControl("billtree");
      TreeView.TreeState state = fieldTree.getTreeState();
      List<String> nodes = state.getSelectedNodeId();
      if (null != nodes && nodes.size() > 0) {
        String billEntity = nodes.get(0);
        boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS) == 0;
        if (!QueryServiceHelper.exists("bos_entityobject", billEntity)
            && !isEvent) {// 当前选中的是非叶子节点
          if (newValue.equals(true)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。",
                    "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin"));
          }
          this.getModel().beginInit();
          this.getModel().setValue("onlygetdata", "false");
          this.getModel().endInit();
          return;
        }
        
        QFilter qFilter = null;
        long eventClassId = 0;
        if (isEvent) {
          eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
          qFilter = new QFilter("eventclass", "=", eventClassId);
        } else {
          qFilter = new QFilter("billentity", "=", billEntity);
        }

        DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
            "id,onlygetdata,billentity", qFilter.toArray());
        if (null != config) {
          config.set("onlygetdata", newValue);
        } else {
          config = ORM.create().newDynamicObject("ai_dapconfig");
          if (isEvent) {
            config.set("eventclass", eventClassId);
            config.set("billentity", "ai_eventclass");
          } else {
            config.set("billentity", billEntity);
          }
          config.set("onlygetdata", newValue);
          config.set("oper", getEntityIepOprt(billEntity));
        }

        SaveServiceHelper.save(config.getDataEntityType(), new Object[] {config});

        this.clearDapConfigCache();
        DapCache.clearDapConfigCacheByEntity(billEntity, eventClassId);
      }
    }
  }

  private void clearDapConfigCache() {
    DapCache.clearDapConfigCache();
  }

  /**
   * True when any of the given templates has enable "0"; delTemplate and assign refuse in that
   * case.
   */
  private boolean isEnable(List<? extends Object> list) {

    QFilter ids = new QFilter("id", "in", list);
    QFilter enable = new QFilter("enable", "=", "0");
    return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] {ids, enable});
  }

  /**
   * 加载所有单据分录。
   *
   * @param basedataInfo
   */
  private void initAllEntity(Map<String, List<String>> basedataInfo) {
    // The branch node id comes from the "number" cache entry written by loadTempInfo.
    String billno = getPageCache().get("number");

    setDefaultValue(billno);

    List<String> entity = new ArrayList<>();
    Set<Long> eventIds = new HashSet<>();
    Boolean isEvent = Boolean.FALSE;
    // The event root covers every event class with a positive id, not only those shown in the
    // old-model tree.
    if (AI_EVENT_ROOT_ID.equals(billno)) {
      // 事件类
      DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass",
          "id", new QFilter("id", ">", 0L).toArray());
      eventIds = eventClasses.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
      isEvent = Boolean.TRUE;

    } else if (billno.indexOf(FLAG_AI_EVENTGROUP) == 0) {
      isEvent = Boolean.TRUE;
      long eventGroupId = Long.parseLong(billno.substring(FLAG_AI_EVENTGROUP.length()));
      // Uses a prefix match on longnumber, so the selected group is included among the leaf groups
      // when it is itself a leaf.
      DynamicObject grp = QueryServiceHelper.queryOne("ai_eventgroup", "longnumber",
          new QFilter("id", "=", eventGroupId).toArray());
      DynamicObjectCollection leafEventGroups = QueryServiceHelper.query("ai_eventgroup",
          "id",
          new QFilter[] {new QFilter("longnumber", "like", grp.getString("longnumber") + "%"),
              new QFilter("isleaf", "=", true)});
      Set<Object> s = leafEventGroups.stream().map(v -> v.get("id")).collect(Collectors.toSet());

      DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass",
          "id", new QFilter("group", "in", s).toArray());
      eventIds = eventClasses.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    } else {
      // The bill root unions every list in basedataInfo, so it includes event-model table names
      // too. Duplicates from the cloud and app lists do not change the in filter.
      if (BILL_ROOT_ID.equals(billno)) {
        basedataInfo.forEach((k, v) -> {
          entity.addAll(v);
        });
      } else {
        // Any other branch uses its own list from basedataInfo; loadTempInfo only routes keys that
        // are present there.
        entity.addAll(basedataInfo.get(billno));
      }
    }

    List<QFilter> vchTemplateFilters = new ArrayList<>();
    if (isEvent) {
      vchTemplateFilters.add(new QFilter("eventclass", "in", eventIds));
    } else {
      vchTemplateFilters.add(new QFilter("fsourcebill", "in", entity));
    }

    String orgfilter = getPageCache().get(KEY_ORG_FILTER);
    addVchtemplateFilter(getPerOrgList(orgfilter), vchTemplateFilters, orgfilter);

    DynamicObject[] collection = getVchTplDyo(vchTemplateFilters, orgfilter);

    StringBuilder sb = new StringBuilder();
    List<CellStyle> enableCellStyles = new ArrayList<>(collection.length);
    // An empty result returns before any row is created, leaving the grid as setDefaultValue
    // cleared it.
    if (collection.length == 0) {
      return;
    }
    this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, collection.length);

    int i = 0;
    for (DynamicObject vchTemplateObj : collection) {
      // isEvent decides where genVchTemplateInfo reads the app name: from the event class's group
      // or from the source bill's app.
      this.genVchTemplateInfo(vchTemplateObj, isEvent, sb, i);
      CellStyle enableCellStyle =
          this.buildEnableCellStyle(i, vchTemplateObj.getString("enable"));
      if (null != enableCellStyle) {
        enableCellStyles.add(enableCellStyle);
      }
      if (StringUtils.isNotBlank(sb)) {
        this.getView().showTipNotification(sb.toString());
      }
      i++;
    }
    setEntryGridCellStyle(enableCellStyles);
  }

  @Override
  public void beforeF7Select(BeforeFilterF7SelectEvent event) {
    // Limits the org F7 in the filter to account orgs where the user can view templates, matching
    // the combo items from filterContainerInit.
    String field = event.getFieldName();
    if (field.startsWith("org.")) {
      List<Long> pkSet = AccSysUtil.getAcctOrgPkList("ai_vchtemplate", true, PermissonType.VIEW);
      event.getQfilters().add(new QFilter("id", "in", pkSet));
    }
  }

  private List<ComboItem> getAcctOrgComboItem(String entityId, PermissonType permType) {
    List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("ai_vchtemplate", true, PermissonType.VIEW);
    return comboItems;
  }

  /**
   * Builds the org visibility filter for base data. For one org it uses the platform's base data
   * filter. For several, it merges the id sets of each org's id-in filter into one id-in filter,
   * so ids {1,2} and {2,3} give id in {1,2,3}. An empty list throws on get(0).
   */
  private QFilter getBaseDateFilter(String entityID, List<? extends Object> orgids) {
    QFilter baseDataIdsFilter = null;
    Object object = orgids.get(0);
    if (orgids.size() > 1) {
      Set<Long> ids = new HashSet<>(orgids.size());
      for (Object orgid : orgids) {
        QFilter filter =
            BaseDataServiceHelper.getBaseDataIdInFilter(entityID, Long.parseLong(orgid + ""));
        // Expects getBaseDataIdInFilter to return an in filter whose value is a collection of Long
        // ids.
        ids.addAll((Collection<? extends Long>) filter.getValue());
      }
      return new QFilter("id", "in", ids);
    } else {
      return BaseDataServiceHelper.getBaseDataFilter(entityID, Long.parseLong(object + ""));
    }
  }

  /**
   * Writes one template into grid row i. Reading the app name, number, org or other fields can
   * throw for templates whose source bill or event class cannot be read. The row then keeps
   * whatever was set so far, and the bill or event id is appended to sb. The returned value is i
   * unchanged.
   */
  private int genVchTemplateInfo(DynamicObject vchTemplateObj, boolean isEvent, StringBuilder sb, int i) {
    try {
      String bizappname = null;
      if (isEvent) {
        DynamicObject vs = (DynamicObject) vchTemplateObj.get("eventclass");
        bizappname = vs.getString("group.name");
      } else {
        bizappname = ((OrmLocaleValue) vchTemplateObj.getDynamicObject("fsourcebill").get("bizappid.name"))
            .getLocaleValue_zh_CN();
      }
      IDataModel model = this.getModel();
      Object acctTableId = 0L;
      DynamicObject acctTableObj = (DynamicObject) vchTemplateObj.get("faccttableid");
      if (acctTableObj != null) {
        acctTableId = acctTableObj.getPkValue();
      }
      model.setValue("fbillno", vchTemplateObj.get("number"), i);
      model.setValue("fbillid", vchTemplateObj.get("id"), i);
      model.setValue("fdescription", vchTemplateObj.get("name"), i);
      // The applying org is the creating org, or the template's org when createorg is 0.
      model.setValue("orgapply",
          vchTemplateObj.getLong("createorg_id") == 0L ? vchTemplateObj.getLong("org_id")
              : vchTemplateObj.getLong("createorg_id"),
          i);
      // A failing booktype read is reported in sb, but the rest of the row is still filled.
      try {
        DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
        // The booktype collection is copied only when its first entry points to base data;
        // otherwise the cell is cleared.
        DynamicObject dynamicObject =
            dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()
                ? ((DynamicObject) dynamicObjectCollection.get(0)).getDynamicObject("fbasedataid") : null;
        if (dynamicObject != null) {
          model.setValue("booktype", vchTemplateObj.getDynamicObjectCollection("booktype"), i);
        } else {
          model.setValue("booktype", null, i);
        }
      } catch (ORMDesignException e) {
        appendError(isEvent, vchTemplateObj, sb);
      }

      model.setValue("appname", bizappname, i);
      model.setValue("billtype", vchTemplateObj.getDynamicObject("fsourcebill").getString("name"), i);
      model.setValue("vchcreator", vchTemplateObj.getLong("creator_id"), i);
      model.setValue("vchmodifier", vchTemplateObj.getLong("modifier_id"), i);
      model.setValue("accounttable", acctTableId, i);
      model.setValue("bizorg", vchTemplateObj.getString("facctorgid"), i);
      model.setValue("vchdate", vchTemplateObj.getString("fvoucherdatedesc"), i);
      model.setValue("vouchertype", vchTemplateObj.getString("fvchtypedesc"), i);
      model.setValue("bizdate", vchTemplateObj.getString("fbizdatedesc"), i);
      model.setValue("enable", vchTemplateObj.getString("enable"), i);
      model.setValue("ctrlstrategy", vchTemplateObj.getString("ctrlstrategy"), i);
    } catch (Exception e) {
      appendError(isEvent, vchTemplateObj, sb);
    }
    return i;
  }

  /**
   * Appends the event class id or the source bill id, the localized parse-failure text, and a
   * newline plus tab, so that several failures stack in one message.
   */
  private void appendError(boolean isEvent, DynamicObject vchTemplateObj, StringBuilder sb) {
    if (isEvent) {
      sb.append(vchTemplateObj.getLong("eventclass_id"));
    } else {
      String nodeId = vchTemplateObj.getDynamicObject("fsourcebill").getString("id");// 单据id
      sb.append(nodeId);
    }
    sb.append(ResManager.loadKDString("单据解析失败", "VchTemplateConfigsListPlugin_35",
        "fi-ai-formplugin"));
    sb.append("\n\t");
  }

  /**
   * 添加权限相关过滤条件
   * 
   * @param orgList orgList
   * @param vchTemplateFilters vchTemplateFilters
   * @param orgfilter orgfilter
   */
  private void addVchtemplateFilter(List<Long> orgList, List<QFilter> vchTemplateFilters,
      String orgfilter) {
    // The org filter is added only for up to 100 orgs. Larger lists, and any exception while
    // building the filter, including one from an empty list, leave out the org condition.
    try {
      if (orgList.size() <= 100) {
        vchTemplateFilters.add(getBaseDateFilter("ai_vchtemplate", orgList));
      }
    } catch (Exception e) {
    }
    // An empty enable value adds nothing; otherwise only templates with exactly that value pass,
    // such as "1".
    String eanbleFilter = getPageCache().get(KEY_ENABLE_FILTER);
    if (!kd.fi.v2.fah.utils.StringUtils.isEmpty(eanbleFilter)) {
      if (eanbleFilter.equals("0")) {
        vchTemplateFilters.add(new QFilter("enable", "=", "0"));
      } else {
        vchTemplateFilters.add(new QFilter("enable", "=", eanbleFilter));
      }
    }
    String appId = AppMetadataCache.getAppInfo("iep").getId();
    // The user's data permission on ai_vchtemplate is always appended as well.
    QFilter dataRuleFilter =
        PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), appId, "ai_vchtemplate");
    vchTemplateFilters.add(dataRuleFilter);
  }

  /**
   * 获取凭证模板信息
   * 
   * @param vchTemplateFilters vchTemplateFilters
   * @return 凭证模板数组，无数据或无权限时为空数组
   */
  private DynamicObject[] getVchTplDyo(List<QFilter> vchTemplateFilters, String orgfilter) {
    // Field list for the grid; genVchTemplateInfo reads these fields and their references.
    StringBuilder stringBufferFieldsVchTemp = new StringBuilder(
        "id,number,name,faccttableid,creator,createorg,booktype,org,enable,fsourcebill,eventclass,");
    stringBufferFieldsVchTemp.append("modifier,facctorgid,fvoucherdatedesc,");
    stringBufferFieldsVchTemp.append(
        "fvchtypedesc,fbizdatedesc,").append("ctrlstrategy");
    String selectFieldsVchTemp = stringBufferFieldsVchTemp.toString();
    DynamicObject[] collection = BusinessDataServiceHelper.load("ai_vchtemplate", selectFieldsVchTemp,
        vchTemplateFilters.toArray(new QFilter[0]), null);
    // Also returns empty when there is no filter org and no permitted org, so a user without view
    // rights sees no rows.
    if (collection == null || collection.length == 0 || isHashPer(orgfilter)) {
      return new DynamicObject[0];
    }
    return collection;
  }

  /**
   * 权限组织
   * 
   * @return
   */
  private List<Long> getPerOrgList(String orgfilter) {

    // Returns the filter org alone when one is set; otherwise all permitted orgs from the cache,
    // with ["7","9"] becoming [7,9]; otherwise an empty list.
    List<Long> orgList = new ArrayList<>(4);

    if (!kd.fi.v2.fah.utils.StringUtils.isEmpty(orgfilter)) {
      if (orgfilter != null && !orgfilter.isEmpty()) {
        orgList = Collections.singletonList(Long.valueOf(orgfilter));
      }
    } else {
      String permOrgStr = this.getPageCache().get(PERM_ORGS);
      List<?> permOrgList = SerializationUtils.fromJsonStringToList(permOrgStr, String.class);
      if (null != permOrgList && !permOrgList.isEmpty()) {
        orgList =
            permOrgList.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toList());
      }
    }
    return orgList;
  }

  /**
   * 判断有无权限
   * 
   * @param orgfilter
   * @return
   */
  private boolean isHashPer(String orgfilter) {
    // True only when the filter org is empty and the cached list of permitted orgs is empty.
    String permOrgStr = this.getPageCache().get(PERM_ORGS);
    List<?> permOrgList = SerializationUtils.fromJsonStringToList(permOrgStr, String.class);
    return kd.fi.v2.fah.utils.StringUtils.isEmpty(orgfilter) && permOrgList.isEmpty();
  }

  private void setEntryGridCellStyle(List<CellStyle> cellStyles) {
    EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
    entryGrid.setCellStyle(cellStyles);
  }

  /**
   * 设置使用状态字段的色彩
   *
   * @param rowIndex 行索引
   * @param enable use status
   * @return 单元格样式，行索引为-1时为null
   */
  private CellStyle buildEnableCellStyle(int rowIndex, String enable) {
    // Red text for enable "0" and green for any other value. Row -1 yields null, which callers
    // skip.
    if (rowIndex == -1) {
      return null;
    }
    String foreColor = "#26B175";
    if ("0".equals(enable)) {
      foreColor = "#FD6C6A";
    }
    final CellStyle cellstyle = new CellStyle();
    cellstyle.setRow(rowIndex);
    cellstyle.setFieldKey("enable");
    cellstyle.setForeColor(foreColor);
    return cellstyle;
  }

  /**
   * 判断有没有选择核算组织
   */
  private void checkOrgIsSelect() {
    // Shows a message when no org is cached but does not stop the caller; the action that follows
    // makes its own checks.
    String org_filter = this.getPageCache().get(KEY_ORG_FILTER);

    if (StringUtils.isEmpty(org_filter)) {
      this.getView().showMessage(ResManager.loadKDString("请先选择核算组织。",
          "VchTemplateConfigsListPlugin_36", "fi-ai-formplugin"));
      return;
    }

  }

  @Override
  public void search(SearchEnterEvent event) {

    // Steps through tree matches, one per Enter. The remaining matches for a text are cached under
    // a fixed prefix plus the text; each Enter focuses and loads the first cached match and stores
    // the rest. Once the cached list is empty, getList searches again and starts over. With
    // matches A, B and C, the first Enter shows A and caches [B, C], and the fourth Enter searches
    // anew and shows A.
    Search search = (Search) event.getSource();
    String firstRootStr = getPageCache().get("firstRoot");
    String secondRootStr = getPageCache().get("secondRoot");
    if (StringUtils.equals("searchfield", search.getKey())) {
      TreeView tree = this.getView().getControl("billtree");
      String searchText = event.getText();
      String pageCahe = getPageCache()
          .get("fi.ai.VchTemplateConfigsListPlugin" + searchText);
      if (StringUtils.isNotBlank(pageCahe)) {
        List<TreeNode> list =
            SerializationUtils.fromJsonStringToList(pageCahe, TreeNode.class);
        if (!list.isEmpty()) {
          tree.focusNode(list.get(0));
          this.loadTempInfo(list.get(0).getId());
          list.remove(0);
          getPageCache()
              .put("fi.ai.VchTemplateConfigsListPlugin" + searchText,
                  SerializationUtils.toJsonString(list));
        } else {
          getList(firstRootStr, secondRootStr, searchText, tree);
        }
      } else {
        getList(firstRootStr, secondRootStr, searchText, tree);
      }
    }

  }

  private void getList(String firstRootStr, String secondRootStr, String searchText, TreeView tree) {

    // Searches the cached bill tree and, when present, the cached event tree. It collects the leaf
    // nodes of each result and focuses and loads the first bill-tree match, or the first event
    // match when the bill tree has none. The rest are cached with bill matches before event
    // matches; when nothing matches, nothing is cached.
    TreeNode firstRoot = (TreeNode) SerializationUtils.fromJsonString(firstRootStr, TreeNode.class);
    List<TreeNode> list2 = new ArrayList<>(8);
    // The event tree is searched only under the same feature check that built it, and only when it
    // was cached.
    if (!ProductSettingServiceHelper.hasBlackFeature("iep", "fi_ai")
            && StringUtils.isNotBlank(secondRootStr)) {
      TreeNode secondRoot = (TreeNode) SerializationUtils.fromJsonString(secondRootStr, TreeNode.class);
      TreeNode searchTreesecondRoot = BuildTree.searchTree(searchText, secondRoot);
      list2 = getTreeNodes(searchTreesecondRoot, new ArrayList<>());
    }

    // 搜索树的时候
    TreeNode searchTreefirstRoot = BuildTree.searchTree(searchText, firstRoot);

    List<TreeNode> listAll = new ArrayList<>();

    List<TreeNode> list1 = getTreeNodes(searchTreefirstRoot, new ArrayList<>());
    if (!list1.isEmpty()) {
      tree.focusNode(list1.get(0));
      this.loadTempInfo(list1.get(0).getId());
      list1.remove(0);
      listAll.addAll(list1);
      if (!list2.isEmpty()) {
        listAll.addAll(list2);
      }
    } else if (list1.isEmpty() && !list2.isEmpty()) {
      tree.focusNode(list2.get(0));
      this.loadTempInfo(list2.get(0).getId());
      list2.remove(0);
      listAll.addAll(list2);
    }
    if (!listAll.isEmpty())
      getPageCache().put("fi.ai.VchTemplateConfigsListPlugin" + searchText,
          SerializationUtils.toJsonString(listAll));

  }

  /**
   * 递归遍历把所有叶子节点都放到集合
   *
   * @param searchTreeRoot
   * @param list
   * @return
   */
  private List<TreeNode> getTreeNodes(TreeNode searchTreeRoot, List<TreeNode> list) {
    // Nodes whose children list is null count as leaves and are collected. Nodes with a children
    // list are descended into even when that list is empty, and then add nothing.
    if (!searchTreeRoot.getChildren().isEmpty()) {
      Iterator<TreeNode> iterator = searchTreeRoot.getChildren().iterator();

      while (iterator.hasNext()) {
        TreeNode node = iterator.next();
        if (node.getChildren() != null) {
          getTreeNodes(node, list);
        } else {
          list.add(node);
        }
      }
    }
    return list;
  }
}
