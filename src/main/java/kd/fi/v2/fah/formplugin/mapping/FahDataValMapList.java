/*
 * Drives a page with a group tree on the left and a list of data value mapping records filtered by
 * organization. Toolbar clicks and operations are checked against the focused tree node and the
 * selected rows before they run. The page cache key "orgid" is shared state across the methods.
 * filterContainerInit seeds it with the login organization, setFilter overwrites it from the
 * org.id filter on each list load, and beforeDoOperation reads it before allowing a new record.
 * Excel upload, import-log viewing, template download and export pass the real work to utility
 * classes and report the result.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.util.FahFlexExportUtil;
import kd.fi.v2.fah.util.FahUploadDataValUtil;
import kd.fi.v2.fah.utils.StringUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Implements UploadListener so that registerListener can attach it to the toolbar, which routes
 * uploads to the upload method.
 */
public class FahDataValMapList extends AbstractTreeListPlugin implements UploadListener , BeforeFilterF7SelectListener {

    private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";// 下载模版
    private static final String EXPORT = "export";// 导出
    private static final String BTN_VIEW_IMPORTLOG = "btnviewimportlog";
    /**
     * Id of the tree's root node. Nodes whose parentid equals it are first-level groups, and nodes
     * below those are second-level groups.
     */
    private static final String ROOT_ID="8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	private static final String TBL_NEW = "tblnew";
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DEL = "btndel";

	@Override
	public void initialize() {
		super.initialize();
		// 格式化树节点显示内容
		getTreeModel().setTextFormat("{name} ({code})");
	}

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);

		Toolbar toolbarAp = this.getControl("toolbarap");
		toolbarAp.addUploadListener(this);

		// These are tree toolbar buttons. Their clicks pass through beforeClick, where cancelling
		// the event stops the add, edit or delete.
		addClickListeners(new String[] { BTN_NEW, BTN_EDIT, BTN_DEL });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String keyName = ((Control) evt.getSource()).getKey();
		TreeView treeview = (TreeView) this.getView().getControl("treeview");// 树
		// The focus node map supplies the id and parentid entries that every check below compares
		// with ROOT_ID.
		Map<String, Object> treeNode = treeview.getTreeState().getFocusNode();

		// New is allowed only when the focused node is first-level. On the root, id equals ROOT_ID
		// and it is rejected. On a second-level node, parentid differs from ROOT_ID and it is
		// rejected too, so groups never go deeper than two levels.
		if(BTN_NEW.equals(keyName)){
			if(ROOT_ID.equals(treeNode.get("id"))) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"一级分组为系统预置的映射用途分类，不允许手工新增，请在一级分组下新增二级分组。",
						"FahDataValMapList_0", "fi-ai-formplugin"));
				evt.setCancel(true);
			} else if (!ROOT_ID.equals(treeNode.get("parentid"))) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"不允许新增三级分组。", "FahDataValMapList_9", "fi-ai-formplugin"));
				evt.setCancel(true);
			}
		} else if (BTN_DEL.equals(keyName)) {
			// Delete rejects first-level groups and the root. Any other node may be deleted only
			// when no fah_valmap_typenew record references it as its group.
			if (ROOT_ID.equals(treeNode.get("parentid"))) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"一级分组为系统预置的映射用途分类，不允许删除。", "FahDataValMapList_10", "fi-ai-formplugin"));
				evt.setCancel(true);
			} else if (ROOT_ID.equals(treeNode.get("id"))) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"根节点不允许删除。", "FahDataValMapList_15", "fi-ai-formplugin"));
				evt.setCancel(true);
			} else {
				// Long.parseLong needs the node id to be a numeric string, or it throws
				// NumberFormatException here.
				if (QueryServiceHelper.exists(
						"fah_valmap_typenew",
						new QFilter[] {
								new QFilter("group", "=",
										Long.parseLong(treeNode.get("id")
												.toString())) })) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"该分组下维护了业财数据映射，不允许删除。",
							"FahDataValMapList_14", "fi-ai-formplugin"));
					evt.setCancel(true);
				}
			}
		} else if (BTN_EDIT.equals(keyName)) {
			// Edit blocks only first-level groups. The root and second-level groups pass.
			if (ROOT_ID.equals(treeNode.get("parentid"))) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"一级分组为系统预置的映射用途分类，不允许修改。",
						"FahDataValMapList_11", "fi-ai-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
		String field = evt.getFieldName();
		if ("org".equals(field)) {
			// Limits the organization picker to organizations where the current user holds the NEW
			// permission on the mapping entity. A user with all-organization rights gets no extra
			// filter.
			HasPermOrgResult permOrgRs = PermissionServiceHelper
					.getAllPermOrgs(ContextUtil.getUserId(),
							"2FMS=8GUFGGN",
							"fah_valmap_typenew",
							PermissonType.NEW.getPermId());
			if (!permOrgRs.hasAllOrgPerm()) {
				List<Long> idList = permOrgRs.getHasPermOrgs();
				evt.getQfilters().add(new QFilter("id", "in", idList));
			}
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args)
	{
		super.filterColumnSetFilter(args);
		// Only the org.number common filter column is restricted. Every other column keeps the
		// base behaviour.
		if (null == args.getFieldName() || !"org.number".equals(args.getFieldName())) {
			return;
		}
		// 组织
		HasPermOrgResult permOrgRs = PermissionServiceHelper
				.getAllPermOrgs(ContextUtil.getUserId(),
						"2FMS=8GUFGGN",
						"fah_valmap_typenew",
						PermissonType.NEW.getPermId());
		// This applies the same permission rule as beforeF7Select, but to the common filter
		// column.
		if (permOrgRs.hasAllOrgPerm()){
			return;
		} else {
			List<Long> idList = permOrgRs.getHasPermOrgs();
			QFilter orgFilter = new QFilter("id", "in", idList);
			args.addCustomQFilter(orgFilter);
		}
	}

	public void upload(UploadEvent evt) {
		// This check uses a separate permission id from the filter methods. The import goes ahead
		// if the user holds it for all organizations or for at least one.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
				"2FMS=8GUFGGN", "fah_valmap_typenew", "4730fc9f000003ae");
		if (null != result && (result.hasAllOrgPerm() || !result.getHasPermOrgs().isEmpty())) {
			Object[] urls = evt.getUrls();
			// Only the first uploaded file is read. An empty url array does nothing.
			if (urls.length > 0) {
				String url = (String)urls[0];
				FileService service = FileServiceFactory.getAttachmentFileService();
				Workbook workbook = null;
				try {
					InputStream inputStream = service.getInputStream(url);

					// The extension starts at the last dot, so "a.b.xlsx" gives ".xlsx". Matching
					// is exact, so any other text leaves workbook null and is rejected below. A
					// url with no dot makes substring throw, and the catch turns that into a
					// KDBizException.
					String extension = url.substring(url.lastIndexOf("."));
					if (".xls".equals(extension)) {
						workbook = new HSSFWorkbook(inputStream);
					} else if (".xlsx".equals(extension)) {
						workbook = new XSSFWorkbook(inputStream);
					}
				} catch (Exception e) {
					// Any stream or parse failure becomes a business exception that carries the
					// original message.
					throw new KDBizException(
							String.format(ResManager.loadKDString("通用数据映射导入Excel数据失败 :%s", "FahDataValMapList_2", "fi-ai-formplugin"),
									e.getMessage()));
				}

				if (workbook == null) {
					throw new KDBizException(
							ResManager.loadKDString("文件格式错误,必须为xls或xlsx文件", "FahDataValMapList_3", "fi-ai-formplugin"));
				}
				// A fresh batch id ties this upload to its import-log row. The status read back
				// for that batch picks the notification: succeeded, still processing, or failed
				// for any other value.
				Long batchId=FahImportLogDao.genGlobalLongId();
				FahUploadDataValUtil.uploadDataVal(((ListView) this.getView()).getBillFormId(), workbook,batchId);
				String status=FahImportLogDao.queryImportLog(batchId);
				if(ImportLogStatusEnum.SUCCEED.getCode().equals(status)){
					getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "FahDataValMapList_4", "fi-ai-formplugin"));
				}else if(ImportLogStatusEnum.PROCESSING.getCode().equals(status)){
					getView().showTipNotification(ResManager.loadKDString("引入处理中，请稍后查看。", "FahDataValMapList_5", "fi-ai-formplugin"));
				}else{
					getView().showErrorNotification(ResManager.loadKDString("引入失败，请查看引入日志。", "FahDataValMapList_6", "fi-ai-formplugin"));
				}
			}
		} else {
			// The message names the entity by its display name, and the upload event is cancelled.
			String billName = EntityMetadataCache.getDataEntityType(
					"fah_valmap_typenew").getDisplayName().toString();
			String msg = String.format(
					ResManager.loadKDString("无“%1$s”的“引入”权限，请联系管理员。",
							"FahDataValMapList_1", "fi-ai-formplugin"), billName);
			this.getView().showErrorNotification(msg);
			evt.setCancel(true);
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Opens the import-log list in a new main tab, passing this list's form id as sourcetype.
		// When rows are selected, their primary keys are also passed as datatypeid; with no
		// selection, datatypeid is not set.
		if (BTN_VIEW_IMPORTLOG.equals(itemKey)) {
			IFormView view = this.getView();
			// 单据列表界面
			BillList billList = (BillList) view.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId(FormConstant.FAH_FLEX_IMPORTLOG);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("sourcetype", ((ListView) this.getView()).getBillFormId());
			if (rows != null && !rows.isEmpty()) {
				List<Long> dataTypeIds = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					// Keys that are not Long are skipped, so the list can be empty even when rows
					// are selected.
					if(row.getPrimaryKeyValue() instanceof Long) {
						dataTypeIds.add((Long)row.getPrimaryKeyValue());
					}
				}
				param.setCustomParam("datatypeid", dataTypeIds);
			}
			this.getView().showForm(param);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for(FilterColumn orgCol:filterColumnList){
			if("org.number".equals(orgCol.getFieldName())){
				//添加组织默认值，默认为当前组织。
				final CommonFilterColumn orgColumn =  (CommonFilterColumn)orgCol;
				// The default is applied only while the cache has no orgid. This keeps a value
				// already stored by setFilter when the filter container is built again.
				if(StringUtils.isEmpty(this.getPageCache().get("orgid"))) {
					orgColumn.setDefaultValue(getDefaultOrgNumber()); // 设置默认值,标志位
					this.getPageCache().put("orgid",getDefaultOrgNumber());
				}

				// Only the first org.number column is handled.
				break;
			}
		}

	}

	/**
	 * 列表加载数据之前，对查询参数进行加工
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// One pass over the filters does two things. An org.id filter records its value in the
		// page cache. Each filter on an ownorg property is taken out of the list and merged into a
		// single filter.
		Iterator<QFilter> iterator = e.getQFilters().iterator();
		QFilter ownOrgFilter = null;
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			String property = qFilter.getProperty();
			if ("org.id".equals(property)) {
				getPageCache().put("orgid", ObjectConverterFactory.getString(qFilter.getValue()));
			} else if (property.startsWith("ownorg")) {
				if ( ownOrgFilter == null ) {
					ownOrgFilter = qFilter;
				} else {
					// Later ownorg filters are ANDed into the first one, so a row must meet all of
					// them.
					ownOrgFilter.and(qFilter);
				}
				iterator.remove();
			}
		}
		if ( null != ownOrgFilter ) {
			// The merged ownorg conditions are run against fah_valmap_type_org. The maptype values
			// found become an id-in filter on the list, so a mapping shows when at least one of
			// its organization rows matches.
			DynamicObjectCollection valMaps = QueryServiceHelper.query("fah_valmap_type_org", "maptype", new QFilter[]{ownOrgFilter});
			HashSet<Long> valMapIdSet = new HashSet<>();
			valMaps.forEach(valMap -> valMapIdSet.add(valMap.getLong("maptype")));
			ownOrgFilter = new QFilter("id", "in", valMapIdSet);
			e.getQFilters().add(ownOrgFilter);
		}
	}
	//获取当前登录组织
	private String getDefaultOrgNumber(){
		// Returns the login organization id as a string. It serves both as the filter default and
		// as the cached orgid.
		return ObjectConverterFactory.getString(RequestContext.get().getOrgId());
	}

	//新增、下载模板和导出前的校验
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = this.getView();
		// 单据列表界面
		BillList billList = (BillList) view.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();

    	// New is cancelled in three cases: no organization is cached, the cached value contains a
    	// comma (which the code treats as more than one organization), or the focused node is
    	// first-level or has no parentid. Only a node below a first-level group passes.
    	if ("new".equals(operateKey)) {
			TreeView treeview = (TreeView) this.getView().getControl("treeview");// 树
			Map<String, Object> treeNode = treeview.getTreeState().getFocusNode();
			if (getPageCache().get("orgid") == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FahDataValMapList_01", "fi-ai-formplugin"));
				args.setCancel(true);
			} else if (getPageCache().get("orgid").contains(",")){
				this.getView().showTipNotification(ResManager.loadKDString("新增时在常用条件中只允许选择一个创建组织。", "FahDataValMapList_13", "fi-ai-formplugin"));
				args.setCancel(true);
			}
			else if (ROOT_ID.equals(treeNode.get("parentid")) || StringUtils.isEmpty(treeNode.get("parentid"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请在左树设置二级分组，在二级分组下新增映射。", "FahDataValMapList_12", "fi-ai-formplugin"));
				args.setCancel(true);
			}
		} else if (DOWNLOAD_TEMPLATE.equals(operateKey) || EXPORT.equals(operateKey)) {
			// Template download and export work on one record. The check rejects any selection
			// other than exactly one row.
			if (rows.size() != 1) {
				view.showTipNotification(ResManager.loadKDString("只能选择一条数据执行。", "FahDataValMapList_8","fi-ai-formplugin"));
				args.setCancel(true);
				return;
			}

			// The primary key is cast to Long. The export utility returns a url for the view to
			// download; its boolean argument is true for export and false for template download.
			Long id = (Long)rows.get(0).getPrimaryKeyValue();
			String url = FahFlexExportUtil.export(id, ((ListView) this.getView()).getBillFormId(), EXPORT.equals(operateKey));
			this.getView().download(url);

		}
	}

}
