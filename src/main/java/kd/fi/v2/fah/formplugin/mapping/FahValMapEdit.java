/*
 * Drives the edit form for a value-mapping type. Each grid row pairs input values with output
 * values under a serial number kept per applicable organization. The grid's columns are built at
 * run time from the chosen mapping structure. Rows are shown one page at a time from a query,
 * while additions, edits and deletes are collected as serial-number sets in the page cache. Those
 * sets are flushed as staged lines into a temp table, tagged with a per-page id, whenever the
 * page, organization or search changes, before batch input and before saving. Saving takes a
 * distributed lock on the type number, validates the staged lines and the applicable
 * organizations, writes the header, then reruns the duplicate check that feeds the duplicate panel
 * and row colours; shared state lives in serialized page-cache entries that each handler reads and
 * writes back.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.iterators.impl.IntArraySequenceIterator;
import kd.fi.bd.util.iterators.impl.IntArraySequenceIteratorBuilder;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.cache.cacheservice.MappingStructureCacheService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FahMappingConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.element.AccountElement;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.BooleanElement;
import kd.fi.v2.fah.element.ComboElement;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.mapping.MappingMetaCache;
import kd.fi.v2.fah.models.mapping.SingleLineMappingData;
import kd.fi.v2.fah.services.DBValueSetAndMappingServiceImpl;
import kd.fi.v2.fah.services.DuplicateMappingChecker;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1;
import kd.fi.v2.fah.util.ValueSetAndMappingutil;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 取值映射
 *
 */
public class FahValMapEdit extends AbstractFormPlugin
		implements BeforeF7SelectListener, ClickListener, RowClickEventListener, TreeNodeClickListener, SearchEnterListener {
	/**
	 * Page-cache keys for the sets of serial numbers edited, added and deleted on the current page
	 * since the last flush; updateTemplateData turns them into staged U, A and D lines and then
	 * removes all three.
	 */
	private static final String EDIT_SERIALNUMS = "EDIT_SERIALNUMS";
	private static final String ADD_SERIALNUMS = "ADD_SERIALNUMS";
	private static final String DELETE_SERIALNUMS = "DELETE_SERIALNUMS";
	/**
	 * Key of the dynamic mapping grid, used both as the control key and as the entry property
	 * name.
	 */
	protected static final String ENTRYENTITY = "entryentity";
	/**
	 * Page-cache key of the serialized list of applicable organizations, each flagged custom or
	 * not; the tree, the permission filtering and the save all read it.
	 */
	private static final String ORG_CACHE = "ORG_CACHE";
	/**
	 * Page-cache key of the map from serial number to a two-element id array, index 0 the stored
	 * input line id and index 1 the stored output line id, filled whenever rows are loaded.
	 */
	private static final String ENTRY_ID = "ENTRY_ID";
	/**
	 * Page-cache key of the selected tree node: an organization id as a string, or root for the
	 * read-only view of all organizations.
	 */
	public static final String ORG_ID = "EX_ORG_ID";
	/**
	 * Page-cache key of the last duplicate check result: organization id to a list of
	 * serial-number sets, one set per group of rows that duplicate each other.
	 */
	private static final String DUP_CHECK_RESULT = "DUP_CHECK_RESULT";
	/**
	 * Application id passed to the permission service when collecting the organizations the user
	 * may use.
	 */
	private final static String appId = "2FMS=8GUFGGN";
	/**
	 * Page-cache key of the 15-character id generated once per view; it tags every staged line and
	 * is passed to the queries, the validation and the save.
	 */
	private static final String UNIQUE_PAGE_ID = "UNIQUE_PAGE_ID";
	/**
	 * Page-cache keys written together by getElementList: controlList holds column keys in grid
	 * order, flexFieldNumMap maps column keys to stored field numbers per usage (slot 0 output,
	 * slot 1 input), fieldNumberMap holds the same columns with their value types.
	 */
	protected static final String controlList = "controlList";
	protected static final String flexFieldNumMap = "flexFieldNumMap";
	protected static final String fieldNumberMap = "fieldNumberMap";
	protected static final String stringControlList = "stringControlList";
	/**
	 * Per-column lookups also built by getElementList: assistant-data type ids, account-table ids,
	 * value-set type ids, and the base-data entity behind each F7 column.
	 */
	protected static final String assistMap = "assistMap";
	protected static final String accountMap = "accountMap";
	protected static final String fahValueSetMap = "fahValueSetMap";
	protected static final String basedataForF7Map = "basedataForF7Map";
	/**
	 * Page-cache key of the serialized filter groups returned by the search dialog; queryMapVal
	 * turns them into an extra SQL condition.
	 */
	protected static final String SEARCH_CACHE = "searchCache";
	/**
	 * Parent group id compared with the type's group in validateNoDuplicate; types whose group
	 * sits directly under it skip the applicable-organization conflict check.
	 */
	protected static final long VCH_TEMPLATE_GROUP = 1757871734993993729L;

	/**
	 * 判断当前页面是否编辑状态
	 * 
	 * @return true/false
	 */
	private boolean isEdit() {
		// Reads the status the form was opened with; afterDoOperation switches it to EDIT after
		// the first save, so later calls treat a newly saved type as existing.
		return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
	}
	/**
	 * 判断当前页面是否查看状态
	 * 
	 * @return true/false
	 */
	private boolean isView(){
		return OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new type draws its primary key from the database sequence right away, so getPKId and
		// every staged line written before the first save already carry the type id.
		if (!isEdit()) {
			SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
			Long[] id = (Long[])sReader.getSequences(new Long[1], "fah_valmap_typenew",1);
			this.getModel().setValue("id", id[0]);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A new type takes its creating organization from the parent view's page cache and starts
		// with that organization as its only, custom, applicable one; an existing type loads its
		// first page of rows, runs the startup duplicate check and reads its stored organization
		// list.
		if (!isEdit() && !isView()) {
			String orgid = (String) this.getView().getParentView().getPageCache().get("orgid");
			this.getModel().setValue("org", orgid);
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			splitContainer.setCollapse("splitpanelap1", true);
			List<MappingValueTypeOrg> orglist = initOrgCache();
			this.getPageCache().put(ORG_CACHE, SerializationUtils.serializeToBase64(orglist));

		} else {
			// Columns must be built from the cached elements before rows can be written into them.
			entryBuild();
			this.getView().updateView(ENTRYENTITY);
			setHelpText();
			Map<Integer, Long[]> entryIdMap = getEntryIdMap();
			HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(
					this.getView().getPageCache().get(flexFieldNumMap), HashMap[].class);
			HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(FahValMapEdit.fahValueSetMap));
			HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(accountMap));
			// The first page always shows the creating organization's own rows.
			Set<Long> idSet = new HashSet<>();
			idSet.add(Long.parseLong(getModel().getValue("org_id").toString()));
			setValueToPageBySplitPage(this.getView(), 0, queryMapVal((Long) this.getModel().getValue("id"),
					idSet, null, null, flexFieldNum, getUniquePageId(this.getView())), entryIdMap, flexFieldNum,
					fahValueSetMap, accountSetMap, true);
			// lastchecktime becomes the baseline isDataChanged compares against the stored
			// modifytime to spot saves made from another page.
			this.getModel().setValue("lastchecktime", this.getModel().getValue("modifytime"));
			checkDuplicate(getPKId(), true);
			MappingValueDao dao = new MappingValueDaoImpl();
			// The stored organization list replaces whatever was cached, so the tree and
			// permission checks start from the database state.
			List<MappingValueTypeOrg> orglist = dao.queryOrgRecordsByTypeId(getPKId());
			this.getPageCache().put(ORG_CACHE, SerializationUtils.serializeToBase64(orglist));
		}
		// From here on the creating organization is the selected node until the tree is used.
		this.getPageCache().put(ORG_ID, ObjectConverterFactory.getString(getModel().getValue("org_id")));
		this.getModel().setDataChanged(false);
		// The organization tree starts hidden; bar_custom shows it.
		this.getView().setVisible(Boolean.FALSE, "treepanel", "bar_hidecustom");
		// Caches each organization's highest serial number, including history lines, so new rows
		// continue after it.
		cacheOrgMaxSerialNumber(this.getPKId());
	}

	/**
	 * Builds the first applicable-organization list of a new type: only the creating organization,
	 * with organization type 10, marked custom and carrying a note that it may not be removed.
	 */
	private List<MappingValueTypeOrg> initOrgCache() {
		DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
		MappingValueTypeOrg org = new MappingValueTypeOrg(orgObj.getLong("id"), orgObj.getString("number"),
				orgObj.getString("name"), ResManager.loadKDString("创建组织，不允许删除。", "FahValMapEdit_32", "fi-ai-formplugin"),
				"10", Boolean.TRUE);
		return Collections.singletonList(org);
	}

	/**
	 * 分页展示映射数据
	 * 
	 * @param view
	 *            当前界面
	 * @param startRowIndex
	 *            当前页第一条数据在所有数据中的下标
	 * @param allDataSet
	 *            所有需要暂时到分录的数据
	 * @param entryIdMap
	 *            流水号和分录id的对应关系，数组[0]：输入分录id，[1]：输出分录id
	 * @param flexFieldNum
	 *            个性化字段和映射定义字段的对应关系，返回数组：[0]：输出对应字段,[1]:输入对应字段
	 * @param fahValueSetMap
	 *            取值集类型的个性化字段和值集业务类型的对应关系
	 * @param accountSetMap
	 *            科目表类型的个性化字段和科目表id的对应关系
	 */
	protected void setValueToPageBySplitPage(IFormView view, int startRowIndex, DataSet allDataSet,
			Map<Integer, Long[]> entryIdMap, HashMap<String, String>[] flexFieldNum,
			HashMap<String, Long> fahValueSetMap, HashMap<String, Long> accountSetMap, boolean isInit) {
		// Rebuilds the visible page from allDataSet: the grid is emptied, the total is counted on
		// a copy so the pager can offer every page, and only pageRow rows from startRowIndex are
		// written. Example: 45 rows, page size 20 and start 20 give rows 21 to 40 with a total of
		// 45.
		EntryGrid grid = view.getControl(ENTRYENTITY);
		// 域模型属性修改
		int pageRow = grid.getPageRow();
		DynamicObject dataEntity = view.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
		// Clearing and resetting the start index makes the written rows occupy indexes 0 to
		// pageRow-1 of the in-memory collection.
		entryEntities.clear();
		entryEntities.setStartRowIndex(0);
		int count = 0;
		// Counting iterates a copy so allDataSet can still be limited afterwards.
		for (Row row : allDataSet.copy()){
			count++;
		}
		// 获取当前页需要展示的数据
		DataSet showDataSet = allDataSet.limit(startRowIndex, pageRow);
		// 准备字段映射的key值
		List<Map> valueMapList = getValueMapList(view, showDataSet.copy());
		// Numbers in value-set, account and cash-flow columns are resolved to ids in bulk for this
		// page only; the list order is account map, cash-flow map, value-set map.
		Map<Long, HashMap<String, Long>> accountMap = valueMapList.get(0);
		Map<String, Long> cashFlowItemMap = valueMapList.get(1);
		Map<Long, HashMap<String, Long>> valueSetMap = valueMapList.get(2);
		// i is the row index within the page for setValue, row the absolute row used for cell
		// styling.
		int i = 0, row = startRowIndex;
		IDataModel dataModel = view.getModel();
		// The bulk writes are bracketed by beginInit and endInit as model initialisation;
		// setDataChanged(false) at the end also keeps the reload from counting as unsaved work.
		dataModel.beginInit();
		for (Row mapVal : showDataSet) {
			dataModel.createNewEntryRow(ENTRYENTITY);
			Long[] entryid = new Long[2];
			entryid[0] = mapVal.getLong("inputentryid");
			entryid[1] = mapVal.getLong("outputentryid");
			int serialnumber = mapVal.getInteger("serialnumber");
			// Remembers which stored input and output lines back this serial number;
			// generateLineData and updateTemplateData send these ids so updates and deletes target
			// the existing lines.
			entryIdMap.put(serialnumber, entryid);
			dataModel.setValue("enable_en", mapVal.get("enable_en"), i);
			dataModel.setValue("effectdate", FahMappingUtils.dateIsEquals(mapVal.getDate("effectdate"), true), i);
			dataModel.setValue("expiredate", FahMappingUtils.dateIsEquals(mapVal.getDate("expiredate"), false), i);
			dataModel.setValue("check", mapVal.get("status"), i);
			// Colours the check cell red for status A and green for anything else.
			setCellStyle(view, row, mapVal.getString("status"));
			dataModel.setValue("serialnumber", mapVal.getInteger("serialnumber"), i);
			dataModel.setValue("eorg", mapVal.getLong("fownorgid"), i);
			// 输出字段赋值
			for (Entry<String, String> entrySet : flexFieldNum[0].entrySet()) {
				String cloumnNumber = entrySet.getKey();
				Object cloumnValue = mapVal.get("mapvalout." + entrySet.getValue());
				if (StringUtils.isEmpty(cloumnValue)) {
					continue;
				}
				// The column prefix chooses the lookup: valueset_ by value-set type, accounttable_
				// by account table, cashflow_ by number alone. When an id is found the reference
				// column gets the id; otherwise the raw value is written unchanged, as for text
				// columns or numbers that no longer resolve.
				long cloumnId = 0L;
				if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
					Long valueTypeId = fahValueSetMap.get(cloumnNumber);
					if (!valueSetMap.isEmpty() && valueSetMap.get(valueTypeId) != null
							&& valueSetMap.get(valueTypeId).get(cloumnValue) != null) {
						cloumnId = valueSetMap.get(valueTypeId).get(cloumnValue);
					}
				} else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
					Long accountTableId = accountSetMap.get(cloumnNumber);
					if (!accountMap.isEmpty() && accountMap.get(accountTableId) != null
							&& accountMap.get(accountTableId).get(cloumnValue) != null) {
						cloumnId = accountMap.get(accountTableId).get(cloumnValue);
					}
				} else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
					if (!cashFlowItemMap.isEmpty() && cashFlowItemMap.get(cloumnValue) != null) {
						cloumnId = cashFlowItemMap.get(cloumnValue);
					}
				}
				if (cloumnId != 0) {
					dataModel.setValue(cloumnNumber, cloumnId, i);
				} else {
					dataModel.setValue(cloumnNumber, cloumnValue, i);
				}
			}
			// 输入字段赋值
			for (Entry<String, String> entrySet : flexFieldNum[1].entrySet()) {
				String cloumnNumber = entrySet.getKey();
				Object cloumnValue = mapVal.get("mapvalin." + entrySet.getValue());
				if (StringUtils.isEmpty(cloumnValue)) {
					continue;
				}
				long cloumnId = 0L;
				if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
					Long valueTypeId = fahValueSetMap.get(cloumnNumber);
					if (!valueSetMap.isEmpty() && valueSetMap.get(valueTypeId) != null
							&& valueSetMap.get(valueTypeId).get(cloumnValue) != null) {
						cloumnId = valueSetMap.get(valueTypeId).get(cloumnValue);
					}
				} else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
					Long accountTableId = accountSetMap.get(cloumnNumber);
					if (!accountMap.isEmpty() && accountMap.get(accountTableId) != null
							&& accountMap.get(accountTableId).get(cloumnValue) != null) {
						cloumnId = accountMap.get(accountTableId).get(cloumnValue);
					}
				} else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
					if (!cashFlowItemMap.isEmpty() && cashFlowItemMap.get(cloumnValue) != null) {
						cloumnId = cashFlowItemMap.get(cloumnValue);
					}
				}
				if (cloumnId != 0) {
					dataModel.setValue(cloumnNumber, cloumnId, i);
				} else {
					dataModel.setValue(cloumnNumber, cloumnValue, i);
				}

			}
			i++;
			row++;
		}
		dataModel.endInit();
		// The id map is cached so later flushes find the stored ids of every row just shown.
		view.getPageCache().put(ENTRY_ID, SerializationUtils.serializeToBase64(entryIdMap));
		// Sets the entry's total so the pager reflects the whole result rather than only the rows
		// held in memory.
		dataEntity.getDataEntityState().setEntryRowCount(ENTRYENTITY, count);
		// On a fresh load the grid returns to page 1, keeps the grid's page size, and the
		// per-organization max serial numbers are re-read.
		if (isInit) {
			((EntryGrid) this.getControl(ENTRYENTITY)).getEntryState().setCurrentPageIndex(1);
			dataEntity.getDataEntityState().setEntryPageSize(ENTRYENTITY, pageRow);
			this.getView().updateView(ENTRYENTITY);
			cacheOrgMaxSerialNumber(this.getPKId());
		}
		// 查询后不需要保存
		dataModel.setDataChanged(false);
	}

	/**
	 * Collects, over the page's rows, the distinct numbers per value-set type and per account
	 * table plus the cash-flow numbers, then resolves each group with one query. Returns three
	 * maps: index 0 account table id to number to account id, index 1 cash-flow number to id,
	 * index 2 value-set type id to number to value id.
	 */
	private List<Map> getValueMapList(IFormView view, Iterator<Row> iterator) {
		List<Map> valueMapList = new ArrayList<>(3);
		Set<String> cashFlowItemSet = new HashSet<>();

		HashMap<String, String>[] flexFieldNum = SerializationUtils
				.fromJsonString(view.getPageCache().get(flexFieldNumMap), HashMap[].class);
		HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils
				.deSerializeFromBase64(view.getPageCache().get(FahValMapEdit.fahValueSetMap));
		HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
				.deSerializeFromBase64(view.getPageCache().get(accountMap));
		Map<String, Long> cashFlowItemMap = new HashMap<>();
		Map<Long, HashMap<String, Long>> valueSetMap = new HashMap<>();
		Map<Long, HashMap<String, Long>> accountMap = new HashMap<>();
		Map<Long, Set<String>> valueSetFilterMap = new HashMap<>();
		Map<Long, Set<String>> accountSetFilterMap = new HashMap<>();

		// Uses the same prefix rules as setValueToPageBySplitPage; empty values are skipped so
		// they never reach a query.
		while (iterator.hasNext()) {
			Row mapVal = iterator.next();
			for (Entry<String, String> entrySet : flexFieldNum[0].entrySet()) {
				String cloumnNumber = entrySet.getKey();
				Object cloumnValue = mapVal.get("mapvalout." + entrySet.getValue());
				if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
					valueSetFilterMap.computeIfAbsent(fahValueSetMap.get(cloumnNumber), v -> new HashSet<>())
							.add((String) cloumnValue);
				} else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
					accountSetFilterMap.computeIfAbsent(accountSetMap.get(cloumnNumber), v -> new HashSet<>())
							.add((String) cloumnValue);
				} else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
					cashFlowItemSet.add((String) cloumnValue);
				}
			}
			for (Entry<String, String> entrySet : flexFieldNum[1].entrySet()) {
				String cloumnNumber = entrySet.getKey();
				Object cloumnValue = mapVal.get("mapvalin." + entrySet.getValue());
				if (cloumnNumber.startsWith("valueset_") && !StringUtils.isEmpty(cloumnValue)) {
					valueSetFilterMap.computeIfAbsent(fahValueSetMap.get(cloumnNumber), v -> new HashSet<>())
							.add((String) cloumnValue);
				} else if (cloumnNumber.startsWith("accounttable_") && !StringUtils.isEmpty(cloumnValue)) {
					accountSetFilterMap.computeIfAbsent(accountSetMap.get(cloumnNumber), v -> new HashSet<>())
							.add((String) cloumnValue);
				} else if (cloumnNumber.startsWith("cashflow_") && !StringUtils.isEmpty(cloumnValue)) {
					cashFlowItemSet.add((String) cloumnValue);
				}
			}

		}
		// Builds one OR-ed clause per account table, e.g. tables 7 and 9 give (fnumber IN (...)
		// and faccounttableid = 7) or (fnumber IN (...) and faccounttableid = 9), so a number is
		// matched only within its own table.
		if (!accountSetFilterMap.isEmpty()) {
			// 借助sqlbuilder查找科目的值
			SqlBuilder valueSetqFilterSql = new SqlBuilder();
			for (Entry<Long, Set<String>> entry : accountSetFilterMap.entrySet()) {
				// The first clause carries the SELECT text; later clauses only append their OR
				// part.
				if (valueSetqFilterSql.isEmpty()) {
					valueSetqFilterSql.appendIn(
							"SELECT fnumber,fid,faccounttableid FROM t_bd_account WHERE (fnumber ",
							entry.getValue().toArray());
					valueSetqFilterSql.append(" and faccounttableid = ? )", new Object[] { entry.getKey() });
				} else {
					valueSetqFilterSql.appendIn("or (fnumber ", entry.getValue().toArray());
					valueSetqFilterSql.append(" and faccounttableid = ? )", new Object[] { entry.getKey() });
				}
			}
			if (!valueSetqFilterSql.isEmpty()) {
				// try-with-resources closes the DataSet once the rows have been copied into the
				// map.
				try (DataSet datas = DB.queryDataSet("FahValMapEdit", FAHCommonConstant.AI, valueSetqFilterSql)) {
					for (Row valueSet : datas) {
						accountMap.computeIfAbsent(valueSet.getLong("faccounttableid"), v -> new HashMap<>())
								.put(valueSet.getString("fnumber"), valueSet.getLong("fid"));
					}
				}
			}
		}
		// Cash-flow items are looked up by number alone, with no table or organization condition.
		if (!cashFlowItemSet.isEmpty()) {
			DynamicObjectCollection cashFlowItems = QueryServiceHelper.query("gl_cashflowitem", "number,id",
					new QFilter[] { new QFilter("number", QCP.in, cashFlowItemSet) });
			for (DynamicObject cashFlowItem : cashFlowItems) {
				cashFlowItemMap.put(cashFlowItem.getString("number"), cashFlowItem.getLong("id"));
			}
		}
		// Value sets use the same OR-ed per-type clauses against the value-set table, keyed by
		// value-set type id.
		if (!valueSetFilterMap.isEmpty()) {
			// 借助sqlbuilder查找值集的值
			SqlBuilder valueSetqFilterSql = new SqlBuilder();
			for (Entry<Long, Set<String>> entry : valueSetFilterMap.entrySet()) {
				if (valueSetqFilterSql.isEmpty()) {
					valueSetqFilterSql.appendIn(
							"SELECT fnumber,fid,fvaluesettypeid FROM t_fah_flex_valueset WHERE (fnumber ",
							entry.getValue().toArray());
					valueSetqFilterSql.append(" and fvaluesettypeid = ? )", new Object[] { entry.getKey() });
				} else {
					valueSetqFilterSql.appendIn("or (fnumber ", entry.getValue().toArray());
					valueSetqFilterSql.append(" and fvaluesettypeid = ? )", new Object[] { entry.getKey() });
				}
			}
			if (!valueSetqFilterSql.isEmpty()) {
				try (DataSet datas = DB.queryDataSet("FahValMapEdit", FAHCommonConstant.AI, valueSetqFilterSql)) {
					for (Row valueSet : datas) {
						valueSetMap.computeIfAbsent(valueSet.getLong("fvaluesettypeid"), v -> new HashMap<>())
								.put(valueSet.getString("fnumber"), valueSet.getLong("fid"));
					}
				}
			}
		}
		// The order must match the get(0), get(1) and get(2) reads in setValueToPageBySplitPage.
		valueMapList.add(accountMap);
		valueMapList.add(cashFlowItemMap);
		valueMapList.add(valueSetMap);
		return valueMapList;
	}

	/**
	 * Merges into the cached organization-to-max-serial map the highest serial per group from both
	 * the live and the history mapping tables, so serials of deleted lines are not handed out
	 * again. Groups cached earlier but absent from the query keep their value; a null type id only
	 * re-caches the existing map.
	 */
	private void cacheOrgMaxSerialNumber(Long fmaptypeid) {
		String orgMaxSerialNumberString = this.getView().getPageCache().get("orgMaxSerialNumber");
		HashMap<Long, Integer> orgMaxSerialNumber;
		if (StringUtils.isEmpty(orgMaxSerialNumberString)) {
			orgMaxSerialNumber = new HashMap<>();
		} else {
			orgMaxSerialNumber = (HashMap<Long, Integer>) SerializationUtils
					.deSerializeFromBase64(orgMaxSerialNumberString);
		}
		if (fmaptypeid != null) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("SELECT fgroupid, MAX(fserialnumber) AS max_fserialnumber FROM (", new Object[0]);
			sql.append(
					" SELECT fgroupid,fserialnumber,fmaptypeid FROM t_fah_flex_mapval WHERE fmaptypeid =? ",
					new Object[] { fmaptypeid });
			sql.append(
					" UNION ALL SELECT fgroupid,fserialnumber,fmaptypeid FROM t_fah_flex_mapval_his WHERE fmaptypeid =? ",
					new Object[] { fmaptypeid });
			sql.append(" ) t_fah_flex_mapval_all GROUP BY fgroupid ", new Object[0]);
			DataSet values = DB.queryDataSet("FahValMapEdit", FAHCommonConstant.AI, sql);
			Iterator<Row> iterator = values.iterator();
			while(iterator.hasNext()){
				Row row = iterator.next();
				orgMaxSerialNumber.put(row.getLong("fgroupid"), row.getInteger("max_fserialnumber"));
			}
		}
		this.getPageCache().put("orgMaxSerialNumber", SerializationUtils.serializeToBase64(orgMaxSerialNumber));
	}

	/**
	 * Runs the duplicate checker and caches its organization-to-serial-groups result. With isInit
	 * it only fills the panel for the creating organization and returns whether any duplicate
	 * exists. After a save it also writes line and type statuses and reports the permitted
	 * organizations involved.
	 */
	private boolean checkDuplicate(Long pkid, boolean isInit) {
		// The old result is dropped first so a clean check leaves no stale panel data.
		this.getPageCache().remove(DUP_CHECK_RESULT);
		DuplicateMappingChecker duplicateMappingChecker = new DuplicateMappingChecker();
		PairTuple<Map<Long, List<Set<Integer>>>, List<Long>> result = duplicateMappingChecker
				.checkSingleValueDuplicate(pkid);
		Map<Long, List<Set<Integer>>> checkResultMap = result.getKey();
		List<Long> ids = result.getValue();

		// A non-null id list means the checker stopped at 50000 hash-duplicate rows; this is
		// announced and changes which status updates run below.
		if (ids != null) {
			this.getView()
					.showTipNotification(String.format(ResManager.loadKDString("只处理前%s条哈希码重复数据。", "FahValMapEdit_25",
							"fi-ai-formplugin"), ObjectConverterFactory.getString(50000)));
		}

		SplitContainer splitContainer = this.getControl("splitcontainerap");
		if (isInit) {
			if (!checkResultMap.isEmpty()) {
				this.getPageCache().put(DUP_CHECK_RESULT, SerializationUtils.serializeToBase64(checkResultMap));
				showDuplicateMessage(ObjectConverterFactory.getString(this.getModel().getValue("org_id")));
			} else {
				splitContainer.setCollapse("splitpanelap1", true);
			}
			return !checkResultMap.isEmpty();
		} else {
			MappingValueDao dao = new MappingValueDaoImpl();
			if (checkResultMap.isEmpty()) {
				splitContainer.setCollapse("splitpanelap1", true);
				this.getView().setVisible(Boolean.FALSE, "tabap");
				// With no duplicates the lines of the type get their status updated; only when the
				// check was complete is the type marked 0 and false returned, which
				// afterDoOperation reads as "paint every row checked".
				dao.updateValMapValueStatusByTypeId(pkid, ids);
				if (ids == null) {
					this.getModel().setValue("checkstatus", "0");
					dao.updateValMapTypeStatus(pkid, "0");
					return Boolean.FALSE;
				}
			} else {
				this.getModel().setValue("checkstatus", "1");
				this.getPageCache().put(DUP_CHECK_RESULT, SerializationUtils.serializeToBase64(checkResultMap));
				dao.updateValMapTypeStatus(this.getPKId(), "1");

				// Only custom organizations the user may access take part in the status updates
				// and the message.
				Set<Long> orgs = getAllPermOrgs(getModel(), getPageCache().get(ORG_CACHE), true);
				// On a complete check, permitted organizations without any duplicate group have
				// their lines reset in one update.
				if (ids == null) {
					Set<Long> passOrgs = new HashSet<>(8);
					List<MappingValueTypeOrg> orgList = (List<MappingValueTypeOrg>) SerializationUtils
							.deSerializeFromBase64(getPageCache().get(ORG_CACHE));
					for (MappingValueTypeOrg org : orgList) {
						if (!checkResultMap.containsKey(org.getId()) && orgs.contains(org.getId())) {
							passOrgs.add(org.getId());
						}
					}
					if (!passOrgs.isEmpty()) {
						dao.updateValMapValueStatusByOrgId(pkid, passOrgs);
					}
				}

				// Narrows the permitted organizations to those with duplicates; each has its line
				// statuses set and appears as name(number) in the message, the trailing separator
				// being trimmed and a full stop appended.
				orgs.retainAll(checkResultMap.keySet());
				if (!orgs.isEmpty()) {
					Map<Long, PairTuple<String, String>> nameNumberMap = dao.queryOrgNameNumberMap(orgs);
					StringBuilder errorMsg = new StringBuilder();
					for (Long org : orgs) {
						Set<Integer> set = new HashSet<>(16);
						List<Set<Integer>> list = checkResultMap.get(org);
						list.stream().forEach(o -> set.addAll(o));
						if (!set.isEmpty()) {
							dao.updateValMapValueStatus(pkid, org, set, ids);
							PairTuple<String, String> orgNumberName = nameNumberMap.get(org);
							errorMsg.append((String) orgNumberName.getValue()).append('(')
									.append((String) orgNumberName.getKey()).append(")、");
						}
					}
					if (errorMsg.length() > 0) {
						errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
					}
					errorMsg.append('。');
					if (!isInit) {
						String errorMsgResult = String
								.format(ResManager.loadKDString(
										"维护的映射取值中存在重复项，请在对应的个性化组织中修改映射数据。存在重复项的组织有：%1$s", "FahValMapEdit_18",
										"fi-ai-formplugin"), errorMsg);
						this.getView().showMessage(errorMsgResult);
					}
				}
			}
			// Returns true whenever duplicates exist or the check was cut short.
			return true;
		}
	}

	/**
	 * Fills the duplicate panel for one organization from the cached result, one row per duplicate
	 * group listing its serial numbers, e.g. 3,7,9. Root, an empty cache or an organization
	 * without groups collapses the panel instead.
	 */
	private void showDuplicateMessage(String nodeId) {
		// Old panel rows are removed first so switching organizations never mixes their groups.
		this.getModel().deleteEntryData("dupentry");
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		if ("root".equals(nodeId)) {
			splitContainer.setCollapse("splitpanelap1", true);
			return;
		}
		String cache = this.getPageCache().get(DUP_CHECK_RESULT);
		if (StringUtils.isEmpty(cache)) {
			return;
		}
		Map<Long, List<Set<Integer>>> checkResultMap = (Map<Long, List<Set<Integer>>>) SerializationUtils
				.deSerializeFromBase64(cache);
		List<Set<Integer>> serialNumsList = checkResultMap.get(ObjectConverterFactory.getLong(nodeId));
		if (serialNumsList != null && !serialNumsList.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, "tabap");
			splitContainer.setCollapse("splitpanelap1", false);
			// Rows are created for every group up front; empty groups are skipped and index
			// advances only for written rows.
			this.getModel().batchCreateNewEntryRow("dupentry", serialNumsList.size());
			int index = 0;
			for (Set<Integer> serialNumbers : serialNumsList) {
				if (serialNumbers.isEmpty()) {
					continue;
				}

				StringBuilder sb = new StringBuilder();
				for (Integer integer : serialNumbers) {
					sb.append(integer).append(',');
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.lastIndexOf(","));
				}
				this.getModel().setValue("serialnums", sb.toString(), index);
				index++;
			}

			return;
		}
		splitContainer.setCollapse("splitpanelap1", true);
	}

	private void cacheEntryIdMap(Map<Integer, Long[]> entryIdMap) {
		this.getPageCache().put(ENTRY_ID, SerializationUtils.serializeToBase64(entryIdMap));
	}

	/**
	 * 获取分录数据流水号和分录行id的对应关系
	 * 
	 * @return
	 */
	protected Map<Integer, Long[]> getEntryIdMap() {
		// Returns the cached serial-to-ids map, or creates, caches and returns an empty one, so
		// callers always receive a map. The result is a deserialized copy; changes count only once
		// written back, as setValueToPageBySplitPage and refreshEntryEntityByOrgId do.
		Map<Integer, Long[]> entryIdMap;
		if (!StringUtils.isEmpty(this.getView().getPageCache().get(ENTRY_ID))) {
			entryIdMap = (Map<Integer, Long[]>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(ENTRY_ID));
		} else {
			entryIdMap = new HashMap<>(10);
			cacheEntryIdMap(entryIdMap);
		}
		return entryIdMap;
	}

	@Override
	public void setView(IFormView formView) {
		// Runs on every request: the grid is registered as a custom control each time, but
		// structure columns are loaded only once per page, guarded by the isInit cache flag, and
		// only for existing types.
		super.setView(formView);
		this.getView().addCustomControls(new String[] { ENTRYENTITY });
		boolean isInit = StringUtils.isEmpty(this.getPageCache().get("isInit"));
		if (isInit && (isEdit() || isView())) {
			// The key comes from the show parameter when present, else from the model id.
			Object id = !StringUtils.isEmpty(((BillShowParameter) this.getView().getFormShowParameter()).getPkId())
					? ((BillShowParameter) this.getView().getFormShowParameter()).getPkId()
					: (Long) this.getModel().getValue("id");
			DynamicObject valMap = QueryServiceHelper.queryOne("fah_valmap_typenew", "struc",
					new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(id.toString())) });
			// A type that cannot be found leaves the column cache untouched.
			if (null == valMap) {
				return;
			}
			Long strucid = valMap.getLong("struc");
			this.getPageCache().put("strucid", String.valueOf(strucid));
			// Fields are ordered by usage type descending then sequence, so input fields (usage 1)
			// come before output fields (usage 0); generateLineDataByBatchAdd depends on that
			// order in controlList.
			DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
					"dseq,attnum,attname,attdatatype,refentity,fieldusagetype,reftypeid,reffieldnum,flexfieldnum",
					new QFilter[] { new QFilter("parentid", QCP.equals, strucid) },
					"fieldusagetype desc,dseq asc");
			LinkedList<Element> elementList = getElementList(fields);
			this.cacheEntryElement(elementList);
			this.getPageCache().put("isInit", "true");
		}
	}

	@Override
	public void initialize() {
		// Registering the grid as a custom control lets onGetControl supply the paged
		// MapValEntryGrid for it.
		super.initialize();
		IFormView view = this.getView();
		view.addCustomControls(new String[] { ENTRYENTITY });
	}

	@Override
	public void registerListener(EventObject e) {
		// F7 and filter listeners are wired by FahValMapFilterUtil; the rest connect the duplicate
		// panel's row clicks, the three toolbars, the two query buttons, the organization tree and
		// its search box to this plugin.
		super.registerListener(e);
		FahValMapFilterUtil.registerListener(this.getView(), this.getPageCache(), this);
		EntryGrid dupentry = (EntryGrid) this.getControl("dupentry");
		dupentry.addRowClickListener(this);
		addItemClickListeners("tbmain", "advcontoolbarap", "treetb");
		addClickListeners("queryinputvalue", "queryoutputvalue");
		TreeView tree = (TreeView) this.getView().getControl("treeviewap");
		tree.addTreeNodeClickListener(this);
		Search search = (Search) this.getView().getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Clones the form's entity type and registers the cached dynamic columns as properties of
		// the grid entry, so the model can hold values for structure-specific fields without
		// altering the original type. A failed clone is rethrown as a KDException.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException ex) {
			throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()),
					new Object[0]);
		}

		EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
		this.getEntryElement().registerEntryProp(entryType);
		e.setNewEntityType(newMainType);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Supplies controls for dynamic columns by matching the requested key against the cached
		// column elements and the entry element itself.
		EntryElement entryElement = this.getEntryElement();
		List<Element> items = new ArrayList<>(entryElement.getItems());
		items.add(entryElement);
		Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
		Control control = null;
		if (first.isPresent()) {
			Element element = (Element) first.get();
			control = element.getControl(this.getView());
			e.setControl(control);
		}

		// The grid itself is replaced by a paged MapValEntryGrid that takes over any columns
		// already present on the platform's grid.
		String key = ENTRYENTITY;
		if (key.equals(e.getKey())) {
			MapValEntryGrid entryGrid = new MapValEntryGrid();
			entryGrid.setView(this.getView());
			entryGrid.setKey(key);
			entryGrid.setEntryKey(key);
			entryGrid.setSplitPage(true);
			Control oldGrid = e.getControl();
			if (oldGrid == null) {
				this.findControl(key);
			}

			if (oldGrid instanceof EntryGrid) {
				entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
			}
			e.setControl(entryGrid);
		}

	}

	/**
	 * Depth-first search of the form's control tree for a key, descending into containers; returns
	 * null when no control has the key.
	 */
	private Control findControl(String key) {
		FormRoot root = (FormRoot) this.getView().getRootControl();
		return findControl(key, root.getItems());
	}

	private Control findControl(String key, List<Control> items) {
		for (Control ctl : items) {
			if (kd.bos.dataentity.utils.StringUtils.equals(key, ctl.getKey()))
				return ctl;
			else if (ctl instanceof Container) {
				Control subCtl = findControl(key, ((Container) ctl).getItems());
				if (subCtl != null)
					return subCtl;
			}
		}
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Any edit to a grid field other than check records the current row's serial number in the
		// edit set, unless the row was added since the last flush and will be staged as an add
		// anyway.
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		// 缓存变更流水号
		if (e.getProperty().getParent().getName().equals(ENTRYENTITY) && !"check".equals(propertyName)) {
			EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			// A selected row is required, because the serial number is read from the model's
			// current row.
			if (selectRows.length > 0) {
				Set<Integer> edit = getSerialNumberSetByKey(EDIT_SERIALNUMS);
				Set<Integer> add = getSerialNumberSetByKey(ADD_SERIALNUMS);
				Integer serialnumber = Integer.parseInt(getModel().getValue("serialnumber").toString());
				if (!add.contains(serialnumber)) {
					edit.add(serialnumber);
					cacheSerialNumberSetByKey(EDIT_SERIALNUMS, edit);
				}
			}
		}
		// A structure change empties the grid, then rebuilds columns and cached field maps from
		// the new structure; clearing the structure leaves an empty column set.
		if (newValue != oldValue && "struc".equals(propertyName)) {// 先删除分录明细
			clearEntryData();
			if (newValue == null) {
				cacheEntryElement(new LinkedList<Element>());
				entryBuild();
				return;
			}
			Long fahvalmapstrucid = (Long) ((DynamicObject) newValue).getPkValue();
			this.getPageCache().put("strucid", String.valueOf(fahvalmapstrucid));
			DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
					"dseq,attnum,attname,attdatatype,refentity,flexfieldnum,fieldusagetype,reftypeid,reffieldnum",
					new QFilter[] { new QFilter("parentid", QCP.equals, fahvalmapstrucid) },
					"fieldusagetype desc,dseq asc");
			LinkedList<Element> elementList = getElementList(fields);
			cacheEntryElement(elementList);
			// 结构变更后利用缓存更新分录页面
			entryBuild();
			setHelpText();

		} else if ("check".equals(propertyName)) {
			// Changing the check status only recolours that cell.
			setCellStyle(this.getView(), e.getChangeSet()[0].getRowIndex(), (String) newValue);
		}
	}

	private void setHelpText() {
		// Attaches column tooltips: deleted serial numbers are never refilled, and start and end
		// dates include the day itself.
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		setTips(entryGrid, "serialnumber", ResManager.loadKDString("流水号记录历史配置行信息，如果删除，则流水号不会补号", "FahValMapEdit_0",
				"fi-ai-formplugin"));
		setTips(entryGrid, "effectdate", ResManager.loadKDString("包含当天为生效时间", "FahValMapEdit_1", "fi-ai-formplugin"));
		setTips(entryGrid, "expiredate", ResManager.loadKDString("包含当天为生效时间", "FahValMapEdit_1", "fi-ai-formplugin"));

	}

	/**
	 * Builds the tooltip map the grid expects: type text, an empty zh_CN title and the zh_CN
	 * content.
	 */
	protected static void setTips(EntryGrid entryGrid, String field, String content) {
		Map<String, Object> helperMap = new HashMap();
		helperMap.put("type", "text");
		Map<String, String> titleMap = new HashMap();
		titleMap.put("zh_CN", "");
		helperMap.put("title", titleMap);
		Map<String, String> contentMap = new HashMap();
		contentMap.put("zh_CN", content);
		helperMap.put("content", contentMap);
		entryGrid.setColumnProperty(field, "tips", helperMap);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// Records the deleted rows' serial numbers, lowers the organization's cached max serial
		// when the top serial leaves a row without stored lines, then either stages the delete and
		// reloads the page itself or moves to the previous page.
		int[] rowIndexs = e.getRowIndexs();
		// The delete set is cached before updateTemplateData runs below, because that flush reads
		// it from the cache.
		Set<Integer> delete = getSerialNumberSetByKey(DELETE_SERIALNUMS);
		for (int index : rowIndexs) {
			delete.add(Integer.parseInt(getModel().getValue("serialnumber", index).toString()));
			cacheSerialNumberSetByKey(DELETE_SERIALNUMS, delete);
		}
		cacheSerialNumberSetByKey(DELETE_SERIALNUMS, delete);
		Map<Integer, Long[]> entrrIdMap = getEntryIdMap();
		List<Integer> sortIndex = Arrays.stream(rowIndexs).boxed().collect(Collectors.toList());
		// Descending order lets consecutive top serials unwind: with max 12 and new rows 11 and 12
		// deleted, 12 lowers the max to 11, then 11 lowers it to 10.
		sortIndex.sort(Comparator.reverseOrder());
		HashMap<Long, Integer> orgMaxSerialNumber= (HashMap<Long, Integer>) SerializationUtils
				.deSerializeFromBase64(getPageCache().get("orgMaxSerialNumber"));
		// EX_ORG_ID is the value of ORG_ID, the selected organization.
		Long id = Long.valueOf(this.getPageCache().get("EX_ORG_ID"));
		AbstractGrid.GridState entryState = ((EntryGrid) getControl(ENTRYENTITY)).getEntryState();
		int maxPage = getCurrentMaxPage();
		if (maxPage == 0) {
			int i = 1;
		}
		// Deletes off the last page are handled manually so the grid stays on the current page
		// instead of jumping to the last one.
		boolean isCurrentMaxPage = Objects.equals(entryState.getCurrentPageIndex(), maxPage);

		String neddExcludeSerialNumsString = this.getView().getPageCache().get("neddExcludeSerialNums");
		Set<Integer> neddExcludeSerialNums;
		if(StringUtils.isEmpty(neddExcludeSerialNumsString)){
			neddExcludeSerialNums = new HashSet<>();
		} else {
			neddExcludeSerialNums = (Set<Integer>) SerializationUtils.deSerializeFromBase64(neddExcludeSerialNumsString);
		}

		for (int rowIndex : sortIndex) {
			if (orgMaxSerialNumber.get(id) != null) {
				int maxserialnumber = (int) orgMaxSerialNumber.get(id);
				// Rows with a stored line id keep their serial; only a row without one may free
				// the top serial number.
				int serialnumber = Integer.parseInt(getModel().getValue("serialnumber", rowIndex).toString());
				//分页的情况只会最后一条数据删除的时候会变更最大流水号
				if (maxserialnumber == serialnumber && entrrIdMap.get(serialnumber) == null) {
					// 当前组织的最大流水号减一
					serialnumber--;
					orgMaxSerialNumber.put(id, serialnumber);
				}
			}
		}
		this.getPageCache().put("orgMaxSerialNumber", SerializationUtils.serializeToBase64(orgMaxSerialNumber));
		this.getPageCache().put("neddExcludeSerialNums", SerializationUtils.serializeToBase64(neddExcludeSerialNums));

		// Off the last page the delete is staged through updateTemplateData, the grid delete
		// cancelled, and the organization's rows re-queried from page one with the excluded
		// serials.
		if (!isCurrentMaxPage) {
			this.updateTemplateData(ObjectConverterFactory.getLong(getPageCache().get(ORG_ID)));
			// 不能自动变更到最大页
			e.setCancel(true);

			Map<Integer, Long[]> entryIdMap = getEntryIdMap();
			HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(
					this.getView().getPageCache().get(flexFieldNumMap), HashMap[].class);
			HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(FahValMapEdit.fahValueSetMap));
			HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(accountMap));
			setValueToPageBySplitPage(this.getView(), 0, queryMapVal(
					(Long) this.getModel().getValue("id"), Collections.singletonList(ObjectConverterFactory.getLong(getPageCache().get(ORG_ID))), null,
					neddExcludeSerialNums, flexFieldNum, getUniquePageId(this.getView())),
					entryIdMap, flexFieldNum, fahValueSetMap, accountSetMap, true);
		} else if (rowIndexs.length == getModel().getEntryEntity(ENTRYENTITY).size() && maxPage > 1) {
			// Deleting every row of the last page while earlier pages exist is cancelled and the
			// grid moves back one page.
			e.setCancel(true);
			((EntryGrid) getControl(ENTRYENTITY)).setPageIndex(maxPage - 1);
		}

	}

	/**
	 * 获取映射格式id
	 * 
	 * @return
	 */
	private Long getPKId() {
		// Prefers the pk id from the show parameter and falls back to the model id, which
		// afterCreateNewData fills for new types.
		return ObjectConverterFactory
				.getLong(!StringUtils.isEmpty(((BillShowParameter) this.getView().getFormShowParameter()).getPkId())
						? ((BillShowParameter) this.getView().getFormShowParameter()).getPkId()
						: (Long) this.getModel().getValue("id"));
	}

	/**
	 * 获取分布式锁的key
	 * @param number 面板上的编码
	 * @return
	 */
	private String getLockKey(String number) {
		// Key of the distributed lock taken while saving, so two saves of the same type number
		// cannot run at the same time.
		return "lockKey$valmaptype$" + number;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Toolbar dispatcher. Apart from close and save, nothing runs when isDataChanged finds the
		// stored type modified since this page loaded; that check also shows the reload prompt.
		if (!((key.equals("bar_close1") || key.equals("bar_save1")) || !isDataChanged())) {
			return;
		}
		// nodeId is the selected tree node: root or an organization id.
		String nodeId = this.getPageCache().get(ORG_ID);
		switch (key) {
		case "btnquery":
			// Opens the search dialog with the structure, the organization and the previous filter
			// so it can be refined; on root the permitted custom organizations are passed as well.
			FormShowParameter searchForm = new FormShowParameter();
			searchForm.setFormId("fah_mapentry_search");
			searchForm.getOpenStyle().setShowType(ShowType.Modal);
			searchForm.setStatus(OperationStatus.EDIT);
			searchForm.setCloseCallBack(new CloseCallBack(this, "fah_mapentry_search"));
			searchForm.setCustomParam("strucid", getPageCache().get("strucid"));
			searchForm.setCustomParam("eorg_id", nodeId);
			searchForm.setCustomParam(SEARCH_CACHE, this.getView().getPageCache().get(SEARCH_CACHE));
			if ("root".equals(nodeId)) {
				searchForm.setCustomParam("permorg", SerializationUtils.serializeToBase64(
						getAllPermOrgs(getModel(), getPageCache().get(ORG_CACHE), true)));
			}
			this.getView().showForm(searchForm);
			break;
		// Only when a filter exists: it is dropped and the selected node reloaded without it.
		case "btnclearquery":
			if (!StringUtils.isEmpty(this.getView().getPageCache().get(SEARCH_CACHE))) {
				this.getPageCache().remove(SEARCH_CACHE);
				String selectNodeId = this.getView().getPageCache().get(ORG_ID);
				if (!StringUtils.isEmpty(selectNodeId)) {
					refreshEntryByNode(selectNodeId);
				}
			}
			break;
		case "batchaddentry":// 批量录入
			// Batch input needs a concrete organization, so root is ignored.
			if ("root".equals(nodeId)) {
				return;
			}
			FormShowParameter batchAddEntry = new FormShowParameter();
			batchAddEntry.setFormId("fah_batchaddentry");
			batchAddEntry.getOpenStyle().setShowType(ShowType.Modal);
			batchAddEntry.setStatus(OperationStatus.EDIT);
			batchAddEntry.setCloseCallBack(new CloseCallBack(this, "fah_batchaddentry"));
			batchAddEntry.setCustomParam("strucid", getPageCache().get("strucid"));
			batchAddEntry.setCustomParam("eorg_id", nodeId);
			this.getView().showForm(batchAddEntry);
			break;
		case "baritem_showchangelog":// 日志按钮
			FormShowParameter changelog = new FormShowParameter();
			changelog.setFormId("fah_valmap_changelog");
			changelog.getOpenStyle().setShowType(ShowType.Modal);
			changelog.setStatus(OperationStatus.EDIT);
			changelog.setCustomParam("typeid", getModel().getValue("id"));
			changelog.setCustomParam("strucid", getPageCache().get("strucid"));
			this.getView().showForm(changelog);
			break;
		case "addentryrow":
			// 每次点击新增更新流水号
			HashMap<Long, Integer> orgMaxSerialNumber = (HashMap<Long, Integer>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("orgMaxSerialNumber"));
			// Reserves the next serial for the focused organization, or the creating organization
			// when nothing is focused: a max of 12 becomes 13, which is cached, put in the add set
			// and written to the current row.
			Long orgId;
			if (((TreeView) this.getView().getControl("treeviewap")).getTreeState().getFocusNodeId() == null) {
				orgId = (Long) getModel().getValue("org_id");
			} else {
				orgId = Long.parseLong(
						((TreeView) this.getView().getControl("treeviewap")).getTreeState().getFocusNodeId());
			}
			Integer maxserialnumber = (Integer) orgMaxSerialNumber.get(orgId);
			if (maxserialnumber == null) {
				maxserialnumber = 0;
			}
			orgMaxSerialNumber.put(orgId, ++maxserialnumber);
			this.getPageCache().put("orgMaxSerialNumber", SerializationUtils.serializeToBase64(orgMaxSerialNumber));
			// 新增的行流水号直接更新
			Set<Integer> addSNSet = getSerialNumberSetByKey(ADD_SERIALNUMS);
			addSNSet.add(maxserialnumber);
			cacheSerialNumberSetByKey(ADD_SERIALNUMS, addSNSet);
			getModel().setValue("serialnumber", maxserialnumber);
			break;
		case "baritem_showaclorg":// 维护组织
			// Opens applicable-organization maintenance with the cached list and duplicate result;
			// checkstatus 0 is passed only for a saved type whose last check found no duplicates.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(FormConstant.FAH_VALMAP_TYPE_ORG_EDIT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("typeid", getPKId());
			parameter.setCustomParam("createorg", getModel().getValue("org_id"));
			parameter.setCustomParam("orgcache", getPageCache().get(ORG_CACHE));
			parameter.setCustomParam("dupcheck", getPageCache().get(DUP_CHECK_RESULT));
			if (isEdit() && "0".equals((String) this.getModel().getValue("checkstatus"))) {
				parameter.setCustomParam("checkstatus", "0");
			}
			parameter.setCloseCallBack(new CloseCallBack(this, "baritem_showaclorg"));
			this.getView().showForm(parameter);
			break;
		case "bar_custom":
			// The organization tree can only be shown once a structure is chosen.
			if (null == getModel().getValue("struc")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择映射结构。", "FahValMapEdit_24", "fi-ai-formplugin"));
				return;
			}
			showLeftTree();
			this.getView().setVisible(Boolean.FALSE, "bar_custom");
			this.getView().setVisible(Boolean.TRUE, "bar_hidecustom");
			break;
		case "bar_hidecustom":
			this.getView().setVisible(Boolean.TRUE, "bar_custom");
			this.getView().setVisible(Boolean.FALSE, "bar_hidecustom", "treepanel");
			break;
		case "tree_addrow":
			// Opens organization selection in selectCustom mode with every applicable organization
			// the user may access, custom or not, so further ones can be made custom.
			FormShowParameter parameter1 = new FormShowParameter();
			parameter1.setFormId(FormConstant.FAH_VALMAP_TYPE_ORG_EDIT);
			parameter1.getOpenStyle().setShowType(ShowType.Modal);
			parameter1.setCustomParam("typeid", getPKId());
			parameter1.setCustomParam("createorg", getModel().getValue("org_id"));
			parameter1.setCustomParam("mode", "selectCustom");
			parameter1.setCustomParam("orgcache", getPageCache().get(ORG_CACHE));
			parameter1.setCustomParam("permorg", SerializationUtils
					.serializeToBase64(getAllPermOrgs(getModel(), getPageCache().get(ORG_CACHE), false)));
			parameter1.setCloseCallBack(new CloseCallBack(this, "tree_addrow"));
			this.getView().showForm(parameter1);
			break;

		case "tree_deleterow":
			// Root and the creating organization cannot be removed; an organization with stored
			// lines asks first, any other is marked non-custom and removed from the tree.
			TreeView tree = this.getControl("treeviewap");
			String focusNodeId = tree.getTreeState().getFocusNodeId();
			if ("root".equals(focusNodeId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不可删除根节点。", "FahValMapEdit_21", "fi-ai-formplugin"));
				return;
			}
			if (focusNodeId.equals(ObjectConverterFactory.getString(this.getModel().getValue("org_id")))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不可删除创建组织节点。", "FahValMapEdit_19", "fi-ai-formplugin"));
				return;
			}
			MappingValueDao dao = new MappingValueDaoImpl();
			if (dao.isExistDataByOrgId(getPKId(), ObjectConverterFactory.getLong(focusNodeId))) {
				this.getView().showConfirm(ResManager.loadKDString("该组织下维护了个性化映射数据，请确认是否删除", "FahValMapEdit_2",
						"fi-ai-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("tree_deleterow", this));
			} else {
				switchCustomStatus(Boolean.FALSE, focusNodeId);
				tree.deleteNode(focusNodeId);
			}
			break;
		case "bar_close1":
			// Closing clears the changed flag so no save prompt appears.
			this.getModel().setDataChanged(false);
			this.getView().close();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the organization tree from the cached list, loading the list from the database when
	 * nothing is cached.
	 */
	private void showLeftTree() {
		String orgCache = getPageCache().get(ORG_CACHE);
		List<MappingValueTypeOrg> orgList;
		if (StringUtils.isNotEmpty(orgCache)) {
			orgList = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(orgCache);
		} else {
			MappingValueDao dao = new MappingValueDaoImpl();
			orgList = dao.queryOrgRecordsByTypeId(getPKId());
		}
		this.getView().setVisible(Boolean.TRUE, "treepanel");
		buildLeftTree(orgList);
	}

	/**
	 * Sets the custom flag of the matching organization in the cached list and writes the list
	 * back; the organization stays applicable.
	 */
	private void switchCustomStatus(Boolean isCustom, String focusNodeId) {
		String orgCache = getPageCache().get(ORG_CACHE);
		List<MappingValueTypeOrg> orgList;
		orgList = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(orgCache);
		for (MappingValueTypeOrg org : orgList) {
			if (org.getId().longValue() == ObjectConverterFactory.getLong(focusNodeId).longValue()) {
				org.setCustom(isCustom);
			}
		}
		getPageCache().put(ORG_CACHE, SerializationUtils.serializeToBase64(orgList));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// On Yes for deleting an organization node, stages deletes for the rows currently held in
		// the grid, clears the custom flag, removes the node and loads the creating organization.
		// The data-change prompt closes the view without a save prompt.
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		String callBackId = event.getCallBackId();
		if (callBackId.equals("tree_deleterow")) {
			if (MessageBoxResult.Yes == result) {
				TreeView tree = this.getControl("treeviewap");
				String focusNodeId = tree.getTreeState().getFocusNodeId();
				Long orgId = ObjectConverterFactory.getLong(focusNodeId);
				deleteWholeEntry(orgId);
				switchCustomStatus(Boolean.FALSE, focusNodeId);
				tree.deleteNode(focusNodeId);
				TreeNode treeNode = new TreeNode();
				Object createOrgId = getModel().getValue("org_id");
				treeNode.setId(ObjectConverterFactory.getString(createOrgId));
				tree.focusNode(treeNode);
				treenodeclickbyID(ObjectConverterFactory.getString(createOrgId));
			}
		} else if ("datachangeconfirm".equals(callBackId)) {
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Ignored when the stored type changed elsewhere or the node is already selected;
		// switching resets the excluded serial numbers, since paging restarts for the new
		// organization.
		if (isDataChanged()) {
			return;
		}
		String originalNodeId = this.getView().getPageCache().get(ORG_ID);
		
		TreeNodeClickListener.super.treeNodeClick(evt);
		
		String nodeId = (String) evt.getNodeId();
		if(StringUtils.isEquals(originalNodeId, nodeId)){
			return;
		}
		//变更组织节点后整个分页条件发生变化，需要重新来过
		getPageCache().put("neddExcludeSerialNums", SerializationUtils.serializeToBase64(new HashSet<>()));
		treenodeclickbyID(nodeId);
	}

	private void treenodeclickbyID(String nodeId) {
		// Order matters: the previous organization's edits are flushed while ORG_ID still holds
		// it, before refreshEntryByNode overwrites ORG_ID with the new node.
		String orgId = this.getPageCache().get(ORG_ID);
		if (StringUtils.isNotEmpty(orgId) && !"root".equals(orgId)) {
			this.updateTemplateData(ObjectConverterFactory.getLong(orgId));
		}
		refreshEntryByNode(nodeId);
		showDuplicateMessage(nodeId);
	}

	/**
	 * 节点点击事件相关
	 * @param nodeId
	 */
	private void refreshEntryByNode(String nodeId) {
		// Root shows rows of all permitted custom organizations plus the creating one, read-only
		// with row buttons disabled; an organization node shows its own rows, editable only if it
		// is among the permitted custom organizations.
		this.getPageCache().put(ORG_ID, nodeId);
		Set<Long> orgIdSet = getAllPermOrgs(getModel(), getPageCache().get(ORG_CACHE), true);
		if ("root".equals(nodeId)) {
			// 添加当前创建组织
			orgIdSet.add((Long) getModel().getValue("org_id"));
			refreshEntryEntityByOrgId(orgIdSet, null, Boolean.FALSE);
			this.getView().setEnable(Boolean.FALSE, "batchaddentry", "addentryrow", "deleteentryrow");
		} else {
			Long newOrgId = ObjectConverterFactory.getLong(nodeId);
			Boolean flag = Boolean.TRUE;
			if (!orgIdSet.contains(newOrgId)) {
				flag = Boolean.FALSE;
			}
			refreshEntryEntityByOrgId(Collections.singletonList(newOrgId), null, flag);
			this.getView().setEnable(Boolean.TRUE, "batchaddentry", "addentryrow", "deleteentryrow");
		}
	}

	private Set<Long> getFilterOrg() {
		// Organizations a search reload covers, chosen by the same rules as refreshEntryByNode.
		Set<Long> orgIdSet = new HashSet<>();
		if ("root".equals(this.getView().getPageCache().get(ORG_ID))) {
			orgIdSet = getAllPermOrgs(this.getModel(), this.getPageCache().get(ORG_CACHE), true);
			orgIdSet.add((Long) this.getModel().getValue("org_id"));
		} else {
			orgIdSet.add(ObjectConverterFactory.getLong(this.getPageCache().get(ORG_ID)));
		}
		return orgIdSet;
	}

	public Set<Long> getAllPermOrgs(IDataModel model, String cache, boolean isCustomed) {
		// Returns applicable organization ids the user may use: with isCustomed only the creating
		// and custom ones are kept, otherwise all applicable ones. Unless the user holds
		// permission on all organizations, the result is intersected with the permitted ones.
		// Example: creating 1, custom 2, non-custom 3, permission on 1 and 3 gives {1} with
		// isCustomed true.
		Set<Long> orgIdSet = new HashSet<>();
		HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId,
				"fah_valmap_typenew", PermissonType.NEW.getPermId());
		List<MappingValueTypeOrg> orgList;
		if (StringUtils.isNotEmpty(cache)) {
			orgList = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(cache);
		} else {
			MappingValueDao dao = new MappingValueDaoImpl();
			orgList = dao.queryOrgRecordsByTypeId(getPKId());
		}
		List<Long> orgIds = new LinkedList<>();
		for (MappingValueTypeOrg org : orgList) {
			if (!isCustomed || isCreateOrg(model, org.getId()) || org.isCustom()) {
				orgIds.add(org.getId());
			}
		}
		if (!permOrgRs.hasAllOrgPerm()) {
			List<Long> hasPermOrgIds = permOrgRs.getHasPermOrgs();
			orgIds.retainAll(hasPermOrgIds);
		}
		orgIdSet.addAll(orgIds);
		return orgIdSet;
	}

	private boolean isCreateOrg(IDataModel mode, Long id) {
		// Compares by primitive value, so equal ids in different Long objects still match.
		return id.longValue() == ((Long) mode.getValue("org_id")).longValue();
	}

	protected void updateTemplateData(Long orgId) {
		// Flushes one organization's pending changes into the temp table under this page's id:
		// each deleted serial becomes an input and an output D line, with stored ids when known,
		// and each grid row in the add or edit set becomes an A or U pair via generateLineData.
		// The three serial sets are cleared afterwards, so callers run it before reloading the
		// grid or switching organization.
		String pageId = getUniquePageId(this.getView());
		DBValueSetAndMappingServiceImpl service = new DBValueSetAndMappingServiceImpl();
		Set<Integer> deleteSerialNums = getSerialNumberSetByKey(DELETE_SERIALNUMS);
		Set<Integer> editSerialNums = getSerialNumberSetByKey(EDIT_SERIALNUMS);
		Set<Integer> addSerialNums = getSerialNumberSetByKey(ADD_SERIALNUMS);
		List<SingleLineMappingData> insertData = new LinkedList<>();
		Map<Integer, Long[]> entryIdMap = getEntryIdMap();
		for (Integer serialnumber : deleteSerialNums) {
			SingleLineMappingData deleteInputData = new SingleLineMappingData();
			deleteInputData.setSerialNumber(serialnumber);
			deleteInputData.setOrgGroupId(orgId);
			deleteInputData.setOwnOrgId(orgId);
			deleteInputData.setChangeType("D");
			deleteInputData.setPageId(pageId);
			deleteInputData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
			deleteInputData.setCreator(ContextUtil.getUserId());
			deleteInputData.setModifor(ContextUtil.getUserId());
			deleteInputData.setCreatetime(new Date());
			deleteInputData.setModifytime(new Date());

			SingleLineMappingData deleteOutPutData = new SingleLineMappingData();
			deleteOutPutData.setSerialNumber(serialnumber);
			deleteOutPutData.setOrgGroupId(orgId);
			deleteOutPutData.setOwnOrgId(orgId);
			deleteOutPutData.setChangeType("D");
			deleteOutPutData.setPageId(pageId);
			deleteOutPutData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
			deleteOutPutData.setCreator(ContextUtil.getUserId());
			deleteOutPutData.setModifor(ContextUtil.getUserId());
			deleteOutPutData.setCreatetime(new Date());
			deleteOutPutData.setModifytime(new Date());

			// Without stored ids the D lines carry only serial number and organization.
			if (entryIdMap.get(serialnumber) != null) {
				Long[] ids = entryIdMap.get(serialnumber);
				deleteInputData.setId(ids[0]);
				deleteOutPutData.setId(ids[1]);
			}
			insertData.add(deleteInputData);
			insertData.add(deleteOutPutData);
		}

		// 如果没有修改数据，离开页面时也没有对应的数据入表，更新的也不会被查出来
		if (!editSerialNums.isEmpty() || !addSerialNums.isEmpty()) {
			// Only rows still in the grid are read, which is why callers flush before the page
			// changes.
			for (DynamicObject entry : getModel().getEntryEntity(ENTRYENTITY)) {
				Integer serialnumber = entry.getInt("serialnumber");
				if (!(editSerialNums.contains(serialnumber) || addSerialNums.contains(serialnumber))) {
					continue;
				}
				PairTuple<SingleLineMappingData, SingleLineMappingData> data = generateLineData(entry, orgId,
						entryIdMap, addSerialNums.contains(serialnumber));
				insertData.add(data.getKey());
				insertData.add(data.getValue());
			}
		}
		if (!insertData.isEmpty()) {
			service.insertTempMappingData(getPKId(), insertData);
		}
		clearSerialNumsCache();
	}

	private void deleteWholeEntry(Long orgId) {
		// Stages one D line per row currently held in the grid for the given organization, used
		// when a custom organization with data is removed.
		List<SingleLineMappingData> insertData = new LinkedList<>();
		for (DynamicObject entry : getModel().getEntryEntity(ENTRYENTITY)) {
			SingleLineMappingData deleteData = new SingleLineMappingData();
			deleteData.setSerialNumber((entry.getInt("serialnumber")));
			deleteData.setOrgGroupId(orgId);
			deleteData.setOwnOrgId(orgId);
			deleteData.setChangeType("D");
			deleteData.setPageId(getUniquePageId(this.getView()));
			deleteData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
			deleteData.setCreator(ContextUtil.getUserId()); 
			deleteData.setModifor(ContextUtil.getUserId());
			deleteData.setCreatetime(new Date());
			deleteData.setModifytime(new Date());
			insertData.add(deleteData);
		}
		if (!insertData.isEmpty()) {
			DBValueSetAndMappingServiceImpl service = new DBValueSetAndMappingServiceImpl();
			service.insertTempMappingData(getPKId(), insertData);
		}
	}

	private void refreshEntryEntityByOrgId(Collection<Long> orgIds, Set<Integer> serialNums, Boolean enable) {
		// Reloads the grid from page one for the given organizations, optionally limited to some
		// serial numbers, and enables or disables it. A new id map replaces the cached one so ids
		// of another organization are not reused.
		DataSet data = queryMapVal(getPKId(), orgIds, serialNums, null,
				SerializationUtils.fromJsonString(this.getPageCache().get(flexFieldNumMap), HashMap[].class),
				getUniquePageId(this.getView()));
		Map<Integer, Long[]> entryIdMap = new HashMap<>();
		setValueToPageBySplitPage(this.getView(), 0, data, entryIdMap,
				SerializationUtils.fromJsonString(this.getPageCache().get(flexFieldNumMap), HashMap[].class),
				(HashMap<String, Long>) SerializationUtils
						.deSerializeFromBase64(this.getPageCache().get(fahValueSetMap)),
				(HashMap<String, Long>) SerializationUtils
						.deSerializeFromBase64(this.getView().getPageCache().get(accountMap)),
				true);
		this.getView().setEnable(enable, ENTRYENTITY);
		cacheEntryIdMap(entryIdMap);
	}

	// 获取当前编辑的数据封装为对象
	private PairTuple<SingleLineMappingData, SingleLineMappingData> generateLineData(DynamicObject entry, Long orgId,
			Map<Integer, Long[]> entryIdMap, boolean isAdd) {
		// Turns one grid row into its staged input and output lines. Values follow
		// fieldNumberMap's order: text and dropdown columns as strings, value-set, account-table
		// and cash-flow columns as the referenced number, base and assistant columns as the
		// primary key; empty dates take the FahMappingConstant defaults. Input lines are type 1,
		// output lines type 0.
		SingleLineMappingData inPutMappingData = new SingleLineMappingData();
		SingleLineMappingData outPutMappingData = new SingleLineMappingData();
		Integer serialnumber = entry.getInt("serialnumber");
		Map<Integer, LinkedList<Object[]>> fieldNumberMap = (Map<Integer, LinkedList<Object[]>>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get(FahValMapEdit.fieldNumberMap));
		LinkedList<Object[]> outFieldNumber = fieldNumberMap.get(0);
		LinkedList<Object[]> inPutFieldNumber = fieldNumberMap.get(1);
		Date effectDate = entry.getDate("effectDate") == null ? FahMappingConstant.effectDate
				: entry.getDate("effectDate");
		Date expireDate = entry.getDate("expireDate") == null ? FahMappingConstant.expireDate
				: entry.getDate("expireDate");
		boolean enable = entry.getBoolean("enable_en");
		String status = entry.getString("check");
		// 输入逻辑
		Object[] inPutValues = new Object[inPutFieldNumber.size()];
		int i = 0;
		for (Object[] fieldNumber : inPutFieldNumber) {
			switch ((DataValueTypeEnum)fieldNumber[1]) {
			case String:
			case Kingdee_BillDropDownList:
				inPutValues[i] = entry.getString((String) fieldNumber[0]);
				break;
			case Kingdee_CashFlow:
			case Kingdee_AccountTable:
			case FahValueSet:
				inPutValues[i] = entry.get((String) fieldNumber[0]) == null ? null:((DynamicObject)entry.get((String) fieldNumber[0])).getString("number");
				break;
			case BaseProp:
			case AssistProp:
			case Kingdee_AcctAssistDim:
				inPutValues[i] = entry.get((String) fieldNumber[0]) == null ? null : ((DynamicObject) entry.get((String) fieldNumber[0])).getPkValue();
				break;
			default:
				break;
			}
			i++;		
		}
		inPutMappingData.setMapValueType(1);
		inPutMappingData.setEffectDate(effectDate);
		inPutMappingData.setExpireDate(expireDate);
		inPutMappingData.setEnabled(enable);
		inPutMappingData.setSerialNumber(serialnumber);
		inPutMappingData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
		inPutMappingData.setValues(inPutValues);
		inPutMappingData.setStatus(status);
		inPutMappingData.setChangeType(isAdd ? "A" : "U");
		inPutMappingData.setOrgGroupId(orgId);
		inPutMappingData.setOwnOrgId(orgId);
		inPutMappingData.setPageId(getUniquePageId(this.getView()));

		// 输出逻辑
		Object[] outValues = new Object[outFieldNumber.size()];
		int j = 0;
		for (Object[] fieldNumber : outFieldNumber) {
			switch ((DataValueTypeEnum)fieldNumber[1]) {
			case String:
			case Kingdee_BillDropDownList:
				outValues[j] = entry.getString((String) fieldNumber[0]);
				break;
			case Kingdee_CashFlow:
			case Kingdee_AccountTable:
			case FahValueSet:
				outValues[j] = entry.get((String) fieldNumber[0]) == null ? null : ((DynamicObject) entry.get((String) fieldNumber[0])).getString("number");
				break;
			case BaseProp:
			case AssistProp:
			case Kingdee_AcctAssistDim:
				outValues[j] = entry.get((String) fieldNumber[0]) == null ? null : ((DynamicObject) entry.get((String) fieldNumber[0])).getPkValue();
				break;
			default:
				break;
			}
			j++;
		}
		outPutMappingData.setEffectDate(effectDate);
		outPutMappingData.setExpireDate(expireDate);
		outPutMappingData.setEnabled(enable);
		outPutMappingData.setMapValueType(0);
		outPutMappingData.setSerialNumber(serialnumber);
		outPutMappingData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
		outPutMappingData.setValues(outValues);
		outPutMappingData.setStatus(status);
		outPutMappingData.setChangeType(isAdd ? "A" : "U");
		outPutMappingData.setOrgGroupId(orgId);
		outPutMappingData.setOwnOrgId(orgId);
		outPutMappingData.setPageId(getUniquePageId(this.getView()));

		// Edits reuse the stored line ids so the lines are updated in place; adds carry none.
		if (!isAdd) {
			// 根据流水号获取划分的两行分录id
			Long[] ids = entryIdMap.get(serialnumber);
			if (ids != null) {
				inPutMappingData.setId(ids[0]);
				outPutMappingData.setId(ids[1]);
			}	
		}
		// The input line keeps the row's original creator and creation time when present; the
		// output line gets the current user and time.
		Date now = new Date();
		Date entrycreatetime = (Date)entry.getDate("entrycreatetime");
		if (entrycreatetime == null) {
			entrycreatetime = now;
		}
		DynamicObject entrycreateuser = entry.getDynamicObject("entrycreateuser");
		Long createUserId = ContextUtil.getUserId();
		if (entrycreateuser != null) {
			createUserId = (Long)entrycreateuser.getLong("id");
		}
		inPutMappingData.setCreator(createUserId);
		inPutMappingData.setCreatetime(entrycreatetime);
		inPutMappingData.setModifor(ContextUtil.getUserId());
		inPutMappingData.setModifytime(now);

		outPutMappingData.setCreator(ContextUtil.getUserId());
		outPutMappingData.setCreatetime(now);
		outPutMappingData.setModifor(ContextUtil.getUserId());
		outPutMappingData.setModifytime(now);

		return new PairTuple<>(inPutMappingData, outPutMappingData);
	}

	private void buildLeftTree(List<MappingValueTypeOrg> orgList) {
		// Rebuilds the tree from scratch and focuses the creating organization's node.
		TreeView treev = this.getControl("treeviewap");
		treev.deleteAllNodes();
		TreeNode node = getRoot(orgList);
		treev.addNode(node);
		treev.updateNode(node);
		String nodeId = ObjectConverterFactory.getString(getModel().getValue("org_id"));
		treev.focusNode(node.getTreeNode(nodeId));
	}

	private TreeNode getRoot(List<MappingValueTypeOrg> orgList) {
		// Root node for all organizations, with the creating organization first, labelled as
		// default, followed by every other custom organization. Only those others go into the
		// cached treeNodeMap that search walks.
		TreeNode root = new TreeNode();
		root.setId("root");
		root.setIsOpened(true);
		root.setText(ResManager.loadKDString("全部组织", "FahValMapEdit_3", "fi-ai-formplugin"));
		long orgId = (long) getModel().getValue("org_id");
		// 默认拿取创建组织
		TreeNode createOrg = new TreeNode();
		createOrg.setId(ObjectConverterFactory.getString(orgId));
		String nameText = ((DynamicObject) getModel().getValue("org")).getString("name");
		nameText = nameText + ResManager.loadKDString("(默认组织)", "FahValMapEdit_17", "fi-ai-formplugin");
		createOrg.setText(nameText);
		root.addChild(createOrg);
		Map<String, TreeNode> treeNodeMap = new HashMap<>();
		if (orgList != null && !orgList.isEmpty()) {
			for (MappingValueTypeOrg org : orgList) {
				if (org.isCustom()) {
					if (org.getId() == orgId) {
						continue;
					}
					TreeNode node = new TreeNode();
					String orgGroupId = ObjectConverterFactory.getString(org.getId());
					node.setId(orgGroupId);
					node.setText(org.getName());
					node.setLongNumber(org.getNumber());
					treeNodeMap.put(orgGroupId, node);
					root.addChild(node);
				}
			}
		}

		this.getPageCache().put("treeNodeMap", SerializationUtils.serializeToBase64(treeNodeMap));
		return root;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Save checks the number against the allowed character pattern and for uniqueness among
		// types, cancelling on either failure. A new row first moves the grid to its last page so
		// it lands after the existing rows.
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("savedonothing".equals(key)) {
			String number = (String) this.getModel().getValue("number");
			if (!FahMappingUtils.isNumberMatch(number)) {
				getView().showTipNotification(ResManager.loadKDString("“编码”只能由字母，数字及下划线组成。", "FahValMapEdit_30",
						"fi-ai-formplugin"));
				args.setCancel(true);
			}
			if (FahMappingUtils.isNumberRepeat("fah_valmap_typenew", number, this.getModel().getValue("id"))) {
				getView().showTipNotification(
						ResManager.loadKDString("“编码”已存在，请重新输入。", "FahValMapEdit_4", "fi-ai-formplugin"));
				args.setCancel(true);
			}
		} else if ("newentry".equals(key)) {
			AbstractGrid.GridState entryState = ((EntryGrid) getControl(ENTRYENTITY)).getEntryState();
			int maxPage = getCurrentMaxPage();
			if (maxPage == 0) {
				return;
			}
			if (!Objects.equals(entryState.getCurrentPageIndex(), maxPage)) {
				((EntryGrid) getControl(ENTRYENTITY)).setPageIndex(maxPage);
			} else {
				// On a full last page of at least 5 rows, pending edits are flushed before paging
				// again, since the new row will not fit on that page.
				EntryInfo entryInfo = this.getModel().getEntryPageInfo(ENTRYENTITY);
				// 多余一页时，分录超出一页时，需要跳转
				if (getModel().getEntryEntity(ENTRYENTITY).size() == entryInfo.getPageSize() && !(entryInfo.getPageSize() < 5)) {
					String orgId = this.getPageCache().get(ORG_ID);
					if (StringUtils.isNotEmpty(orgId) && !"root".equals(orgId)) {
						this.updateTemplateData(ObjectConverterFactory.getLong(orgId));
					}
					((EntryGrid) getControl(ENTRYENTITY)).setPageIndex(maxPage);
				}
			}

		}
	}

	private Set<Integer> getNeedExcludeSerialNums() {
		// Returns null when nothing is cached, which queryMapVal receives as no exclusion.
		if (!StringUtils.isEmpty(this.getView().getPageCache().get("neddExcludeSerialNums"))) {
			return (Set<Integer>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get("neddExcludeSerialNums"));
		} else {
			return null;
		}
	}

	private Integer getCurrentMaxPage() {
		// Page count from the total rows: 45 rows at page size 20 give 2 + 1 = 3 pages, 40 rows
		// give 2, no rows give 0.
		int entryCount = getModel().getEntryRowCount(ENTRYENTITY);
		if(entryCount == 0){
			return 0;
		}
		EntryInfo entryInfo = this.getModel().getEntryPageInfo(ENTRYENTITY);
		return entryCount / entryInfo.getPageSize() + (entryCount % entryInfo.getPageSize() == 0 ? 0 : 1);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Save runs under a distributed lock on the type number and rethrows any failure once the
		// lock is released. Steps run in order: flush the selected organization's pending edits,
		// validate all staged lines, save the applicable organizations, write the header and
		// staged data, then recheck duplicates and refresh the page state.
		super.afterDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();

		if ("savedonothing".equals(key)) {
			String lockKey = getLockKey((String) this.getModel().getValue("number"));
			try (DLock lock = DLock.create(lockKey).fastMode()) {
				if (!lock.tryLock()) {
					throw new KDBizException(
							ResManager.loadKDString("分布式事务锁加锁失败。", "FahValMapEdit_9", "fi-ai-formplugin"));
				}
				// Root shows a read-only view with nothing to flush.
				if (!"root".equals(getPageCache().get(ORG_ID))) {
					this.updateTemplateData(ObjectConverterFactory.getLong(this.getPageCache().get(ORG_ID)));
				}
				if (!validateTempData()) {
					return;
				}
				if (!saveValMapOrg(getPKId())) {
					return;
				}
				MappingDataCollection mappingData = saveMappingData(isEdit());
				DBValueSetAndMappingServiceImpl service = new DBValueSetAndMappingServiceImpl();
				Long pkid = service.insertMappingData(mappingData);
				if (pkid == null || pkid == 0) {
					getView().showTipNotification(
							ResManager.loadKDString("保存失败。", "FahValMapEdit_6", "fi-ai-formplugin"));
				} else {
					getView().showSuccessNotification(
							ResManager.loadKDString("保存成功。", "FahValMapEdit_7", "fi-ai-formplugin"));
					// With no duplicates, every loaded row is marked checked and coloured green.
					if (!checkDuplicate(pkid, false)) {
						int startRowIndex = getModel().getDataEntity(true).getDataEntityState()
								.getEntryStartRowIndex(ENTRYENTITY);
						int entryRowCount = getModel().getEntryEntity(ENTRYENTITY).size();
						for (int i = 0; i < entryRowCount; i++) {
							getModel().setValue("check", "C", startRowIndex);
							setCellStyle(this.getView(), startRowIndex, "C");
							startRowIndex++;
						}
					}
					// 保存时同时更新当前时间和校验时间，以modifytime为准
					Date date = QueryServiceHelper
							.queryOne("fah_valmap_typenew", "modifytime", new QFilter[] {
									new QFilter("id", QCP.equals, getPKId()) })
							.getDate("modifytime");
					// The view switches to edit status and caches it, so a first save turns the
					// page into an existing-type page; lastchecktime takes the stored modifytime
					// so this save is not mistaken for a change made elsewhere.
					this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
					this.getView().cacheFormShowParameter();
					this.getModel().setValue("lastchecktime", date);
					this.getModel().setDataChanged(false);
					this.getView().setEnable(Boolean.FALSE, "number", "struc");
					showDuplicateMessage(this.getPageCache().get(ORG_ID));
					if (isEdit()) {
						// In edit status the grid is reloaded through the duplicate panel's
						// full-list path (row -1), which also re-enables the toolbar buttons.
						entryRowClick(new RowClickEvent(this.getControl("dupentry"), -1));
					}
					ValueSetAndMappingutil.updateMapCountCache(pkid);
				}

				this.getModel().setDataChanged(false);
			} catch (Exception e) {
				throw e;
			}
		} else if ("newentry".equals(key)) {
		}
	}

	private boolean validateTempData() {
		// Asks the DAO, per organization, for staged and stored lines of this page whose end date
		// precedes the start date and for lines whose output fields are all empty. Each
		// organization adds a line listing its name and serial numbers; any finding opens the
		// operation-result dialog and returns false.
		List<String> outputDBFields = new LinkedList<>();
		HashMap<String, String>[] flexFieldNum = SerializationUtils
				.fromJsonString(this.getView().getPageCache().get(flexFieldNumMap), HashMap[].class);
		// The stored names of the output fields are what the empty-output query inspects.
		outputDBFields.addAll(flexFieldNum[0].values());
		MappingValueDao dao = new MappingValueDaoImpl();
		Map<Long, Set<Integer>> timeIllegal = dao.queryTimeIllegalTempData(getPKId(), getUniquePageId(this.getView()));
		Map<Long, Set<Integer>> nullIllegal = dao.queryNullIllegalTempData(getPKId(), outputDBFields,
				getUniquePageId(this.getView()));

		HashSet<Long> orgIds = new HashSet<>(16);
		orgIds.addAll(timeIllegal.keySet());
		orgIds.addAll(nullIllegal.keySet());
		Map<Long, PairTuple<String, String>> nameNumberMap = dao.queryOrgNameNumberMap((Set<Long>) orgIds);

		StringBuilder errorMsg = new StringBuilder();
		StringBuilder errMsg = new StringBuilder();
		StringBuilder errNum = new StringBuilder();
		if (!timeIllegal.isEmpty()) {
			for (Entry<Long, Set<Integer>> entry : timeIllegal.entrySet()) {
				Long orgId = entry.getKey();
				String orgName = nameNumberMap.get(orgId).getValue();
				for (Integer integer : entry.getValue()) {
					errNum.append(integer).append('、');
				}
				if (errNum.length() > 0) {
					errNum.deleteCharAt(errNum.lastIndexOf("、"));
				}
				errMsg.append(String.format(ResManager.loadKDString("组织：%1$s，流水号：%2$s；%3$s", "FahValMapEdit_28",
						"fi-ai-formplugin"), orgName, errNum, "\r\n"));
				// errNum is reset per organization so serial lists do not run together.
				errNum = new StringBuilder();
			}
			errorMsg.append(String.format(
					ResManager.loadKDString("以下组织内存在失效日期小于生效日期的数据，请修改：%1$s%2$s", "FahValMapEdit_33",
							"fi-ai-formplugin"),
					"\r\n", errMsg));
		}

		errMsg = new StringBuilder();
		if (!nullIllegal.isEmpty()) {
			for (Entry<Long, Set<Integer>> entry : nullIllegal.entrySet()) {
				Long orgId = entry.getKey();
				String orgName = nameNumberMap.get(orgId).getValue();
				for (Integer integer : entry.getValue()) {
					errNum.append(integer).append('、');
				}
				if (errNum.length() > 0) {
					errNum.deleteCharAt(errNum.lastIndexOf("、"));
				}
				errMsg.append(String.format(ResManager.loadKDString("组织：%1$s，流水号：%2$s；%3$s", "FahValMapEdit_28",
						"fi-ai-formplugin"), orgName, errNum, "\r\n"));
				errNum = new StringBuilder();
			}
			errorMsg.append(String.format(
					ResManager.loadKDString("以下组织内存在映射目标都为空的数据，至少有一项不能为空，请修改：%1$s%2$s", "FahValMapEdit_34",
							"fi-ai-formplugin"),
					"\r\n", errMsg));
		}

		if (errorMsg.length() == 0) {
			return true;
		}

		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("title",
				ResManager.loadKDString("保存失败", "FahValMapEdit_35", "fi-ai-formplugin"));
		parameters.setCustomParam("errorMsg", errorMsg.toString());
		this.getView().showForm(parameters);
		return false;

	}

	private boolean saveValMapOrg(Long pkid) {
		// Saves the cached applicable-organization list after the conflict check and evicts the
		// type's structure cache entry; with no cached list, or on a conflict, it returns false
		// and the save stops.
		String orgCache = getPageCache().get(ORG_CACHE);
		if (StringUtils.isNotEmpty(orgCache)) {
			List<MappingValueTypeOrg> orgList = (List<MappingValueTypeOrg>) SerializationUtils
					.deSerializeFromBase64(orgCache);
			MappingValueDao dao = new MappingValueDaoImpl();
			if (!validateNoDuplicate(orgList, ((DynamicObject) getModel().getValue("group")).getLong("id"), pkid)) {
				return false;
			}
			dao.saveValMapOrg(orgList, pkid);
			MappingStructureCacheService cacheService = FAHDataCacheMgr.instance.getMappingStructureCacheService();
			cacheService.removeFromCache(cacheService.buildCacheTypeKey(pkid));
			return true;
		}
		return false;
	}

	private boolean validateNoDuplicate(List<MappingValueTypeOrg> orgList, Long groupId, Long pkid) {
		// Refuses organizations already applicable to another type in the same group, reporting
		// their numbers and the conflicting type numbers. A missing group throws, and types whose
		// group's parent is VCH_TEMPLATE_GROUP are exempt.
		DynamicObject groupDO = QueryServiceHelper.queryOne("fah_valmap_type_group", "parent.id parentid",
				new QFilter("id", QCP.equals, groupId).toArray());
		if (groupDO == null) {
			throw new RuntimeException("not found valmap type group: " + groupId);
		}
		if (groupDO.getLong("parentid") == VCH_TEMPLATE_GROUP) {
			// 凭证模板中的对照类型没有不能有适用组织冲突的约束
			return true;
		}
		MappingValueDao dao = new MappingValueDaoImpl();
		DynamicObjectCollection collection = dao.queryDuplicateRecord(orgList, groupId, pkid);
		if (collection.isEmpty()) {
			return true;
		}
		Set<Long> mapTypes = collection.stream().map(o -> o.getLong("maptype")).collect(Collectors.toSet());
		DynamicObjectCollection mapTypeNames = QueryServiceHelper.query("fah_valmap_typenew", "number",
				new QFilter[] { new QFilter("id", QCP.in, mapTypes) });
		StringBuilder sb1 = new StringBuilder();
		for (DynamicObject obj : collection) {
			sb1.append(obj.getString("ownorg.number")).append(",");
		}
		if (sb1.length() > 0) {
			sb1.deleteCharAt(sb1.lastIndexOf(","));
		}
		StringBuilder sb2 = new StringBuilder();
		for (DynamicObject obj : mapTypeNames) {
			sb2.append(obj.getString("number")).append(",");
		}
		if (sb2.length() > 0) {
			sb2.deleteCharAt(sb2.lastIndexOf(","));
		}
		this.getView().showErrorNotification(String.format(ResManager
				.loadKDString("组织【%1$s】已适用于映射%2$s中，不允许再设为适用组织。", "FahValMapEdit_31", "fi-ai-formplugin"),
				sb1.toString(), sb2.toString()));
		return false;
	}

	private void clearSerialNumsCache() {
		this.getPageCache().remove(EDIT_SERIALNUMS);
		this.getPageCache().remove(DELETE_SERIALNUMS);
		this.getPageCache().remove(ADD_SERIALNUMS);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {// 按重复项加载指定组织内的分录
		// Clicking a duplicate group flushes pending edits and shows only that group's serial
		// numbers with add and save buttons disabled; row -1 restores the full list and the
		// buttons. Ignored on root or when the stored type changed elsewhere.
		String orgStr = this.getPageCache().get(ORG_ID);
		if ("root".equals(orgStr) || isDataChanged()) {
			return;
		}
		EntryGrid source = (EntryGrid) evt.getSource();
		Long orgId = ObjectConverterFactory.getLong(getPageCache().get(ORG_ID));
		Set<Long> orgIdSet = getAllPermOrgs(getModel(), getPageCache().get(ORG_CACHE), true);
		if (source.getKey().equals("dupentry")) {
			int row = evt.getRow();
			updateTemplateData(orgId);
			Boolean flag = Boolean.TRUE;
			if (row == -1) {
				this.getView().setEnable(Boolean.TRUE, "bar_saveandnew", "bar_submit", "batchaddentry", "addentryrow");
				if ("root".equals(this.getPageCache().get(ORG_ID)) || !orgIdSet.contains(orgId)) {
					flag = Boolean.FALSE;
				}
				this.getView().getPageCache()
						.put("filterSerialNums", SerializationUtils.serializeToBase64(new HashSet<>()));
				refreshEntryEntityByOrgId(Collections.singletonList(orgId), null, flag);
			} else {
				this.getView().setEnable(Boolean.FALSE, "bar_saveandnew", "bar_submit", "batchaddentry", "addentryrow");
				String s = (String) getModel().getValue("serialnums");
				// serialnums holds a group such as 3,7,9; the parsed set is also cached as
				// filterSerialNums so a later search keeps the same restriction.
				String[] serialNums = s.split(",");// 添加过滤流水号条件
				Set<Integer> serialNumSet = new HashSet<>(serialNums.length);
				Arrays.stream(serialNums).forEach(o -> serialNumSet.add(ObjectConverterFactory.getInteger(o)));
				if ("root".equals(this.getPageCache().get(ORG_ID)) || !orgIdSet.contains(orgId)) {
					flag = Boolean.FALSE;
				}
				this.getView().getPageCache().put("filterSerialNums",
						SerializationUtils.serializeToBase64(serialNumSet));
				refreshEntryEntityByOrgId(Collections.singletonList(orgId), serialNumSet, flag);
			}
		}
	}

	/**
	 * 从缓存中获取流水号set
	 * 
	 * @param key
	 *            编辑/新增/删除
	 * @return
	 */
	private Set<Integer> getSerialNumberSetByKey(String key) {
		// Returns a deserialized copy or a new empty set; changes count only once written back
		// with cacheSerialNumberSetByKey.
		return this.getPageCache().get(key) != null
				? (Set<Integer>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(key))
				: new HashSet<>(8);
	}

	/**
	 * 缓存流水号set
	 * 
	 * @param key
	 *            编辑/新增/删除
	 * @param serialNums
	 *            流水号集合
	 */
	private void cacheSerialNumberSetByKey(String key, Set<Integer> serialNums) {
		this.getPageCache().put(key, SerializationUtils.serializeToBase64(serialNums));
	}

	@Override
	public void click(EventObject evt) {
		// Opens the value picker for the query fields; nothing opens when the output data type is
		// text, or when the stored type changed elsewhere.
		if (this.isDataChanged()) {
			return;
		}

		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		if ("queryinputvalue".equals(key)) {// 输入
			if (DataValueTypeEnum.String == DataValueTypeEnum
					.getEnum((String) getModel().getValue("queryoutputdatatype"))) {
				return;
			}
			FormShowParameter dynamicValueImput = new FormShowParameter();
			dynamicValueImput.setFormId("fah_flex_struc_imput");
			dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
			dynamicValueImput.setStatus(OperationStatus.EDIT);
			dynamicValueImput.setCloseCallBack(new CloseCallBack(this, "fah_flex_struc_imput"));
			String fieldType = (String) getModel().getValue("queryinputdatatype");
			dynamicValueImput.setCustomParam("fieldtype", fieldType);
			dynamicValueImput.setCustomParam("ismappingquery", true);
			dynamicValueImput.setCustomParam("queryinputbasenumber", getModel().getValue("queryinputbasenumber"));
			this.getView().showForm(dynamicValueImput);
		} else if ("queryoutputvalue".equals(key)) {// 输出
			if (DataValueTypeEnum.String == DataValueTypeEnum
					.getEnum((String) getModel().getValue("queryoutputdatatype"))) {
				return;
			}
			FormShowParameter dynamicValueImput = new FormShowParameter();
			dynamicValueImput.setFormId("fah_flex_struc_imput");
			dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
			dynamicValueImput.setStatus(OperationStatus.EDIT);
			dynamicValueImput.setCloseCallBack(new CloseCallBack(this, "fah_flex_struc_imput"));
			String fieldType = (String) getModel().getValue("queryinputdatatype");
			dynamicValueImput.setCustomParam("fieldtype", fieldType);
			dynamicValueImput.setCustomParam("ismappingquery", true);
			dynamicValueImput.setCustomParam("queryoutputbasenumber", getModel().getValue("queryoutputbasenumber"));
			this.getView().showForm(dynamicValueImput);
		}

	}

	/**
	 * 获取Element的list
	 * 
	 * @param collection
	 * @return
	 */
	private LinkedList<Element> getElementList(DynamicObjectCollection collection) {
		// Turns the structure fields into grid columns and caches the lookups the page uses. Fixed
		// serial-number and organization columns come first, then one column per field, then
		// dates, enable, check, organization type and hidden creator columns. Field keys get a
		// type prefix (billdropdownlist_, cashflow_, accounttable_, valueset_, basedata_,
		// assistant_, acctassistdim_), text keys stay bare, and getValueMapList and
		// setValueToPageBySplitPage dispatch on those prefixes.
		LinkedList<Element> entryElementList = new LinkedList<>();
		Map<Integer, LinkedList<Object[]>> fieldNumberMap = new HashMap<>(2);// 0:输出对应字段,1:输入对应字段
		Map<String, Long> assistMap = new HashMap<>(4);// 辅助资料map
		Map<String, String> basedataForF7Map = new HashMap<>(4);// 基础资料基础资料的属性标识对应控件的编码
		Map<String, Long> accountMap = new HashMap<>(4);// 科目资料map
		Map<String, Long> fahValueSetMap = new HashMap<>(4);// fah值集
		Map<String, String>[] flexFieldNumMap = new HashMap[2];// 个性化字段和映射定义字段的对应关系，0:输出对应字段,1:输入对应字段
		flexFieldNumMap[0] = new HashMap<String, String>();
		flexFieldNumMap[1] = new HashMap<String, String>();
		List<String> controlList = new LinkedList<>();
		// 序号
		entryElementList.add(new TextElement("serialnumber",
				ResManager.loadKDString("流水号", "FahValMapEdit_01", "fi-ai-formplugin"), "entryentity", false));// 暂时统一为非必填(基础元素固定即可)
		entryElementList.add(new BaseDataElement("eorg",
				ResManager.loadKDString("适用组织", "FahValMapEdit_11", "fi-ai-formplugin"), "bos_org",
				"entryentity", false, false));
		// 分别对单据属性、基础资料、辅助资料进行赋值
		for (DynamicObject field : collection) {
			String flexfieldnum = field.getString("flexfieldnum");
			// Field numbers are lower-cased, so column keys do not depend on the stored case.
			String fieldNumber = field.getString("attnum").toLowerCase();
			String fieldName = field.getString("attname");
			String refEntity = field.getString("refentity");
			Long reftypeid = field.getLong("reftypeid");
			String attdatatype = field.getString("attdatatype");
			DataValueTypeEnum type = DataValueTypeEnum.getEnum(attdatatype);
			boolean isMustInput = false;
			String fieldUsageType = field.getString("fieldusagetype");
			switch (type) {
			case String:
				Element element = new TextElement(fieldNumber, fieldName, "entryentity", isMustInput, 50);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				controlList.add(fieldNumber);
				break;
			case Kingdee_BillDropDownList:
				String refFieldNum = field.getString("reffieldnum");
				element = new ComboElement("billdropdownlist_" + fieldNumber, fieldName, "entryentity",
						refEntity, refFieldNum, isMustInput);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				fieldNumber = "billdropdownlist_" + fieldNumber;
				controlList.add(fieldNumber);
				break;
			case Kingdee_CashFlow:// 现金流量
				element = new BaseDataElement("cashflow_" + fieldNumber, fieldName, "gl_cashflowitem", "entryentity", isMustInput, true);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				fieldNumber = "cashflow_" + fieldNumber;
				controlList.add(fieldNumber);
				break;
			case Kingdee_AccountTable:// 科目表
				element = new AccountElement("accounttable_" + fieldNumber, fieldName, "bd_accountview", "entryentity",
						isMustInput, true);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				fieldNumber = "accounttable_" + fieldNumber;
				accountMap.put(fieldNumber, reftypeid);
				controlList.add(fieldNumber);
				break;
			case FahValueSet:// 值集
				element = new BaseDataElement("valueset_" + fieldNumber, fieldName, "fah_flex_valueset",
						"entryentity", isMustInput, true);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				fieldNumber = "valueset_" + fieldNumber;
				fahValueSetMap.put(fieldNumber, reftypeid);
				controlList.add(fieldNumber);
				break;
			case BaseProp:// 基础资料
				element = new BaseDataElement("basedata_" + fieldNumber, fieldName, refEntity, "entryentity", isMustInput,
						true);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				fieldNumber = "basedata_" + fieldNumber;
				controlList.add(fieldNumber);
				basedataForF7Map.put(fieldNumber, refEntity);
				break;
			case AssistProp:// 辅助资料
				element = new BaseDataElement("assistant_" + fieldNumber, fieldName, "bos_assistantdata_detail", "entryentity", isMustInput,
						true);
				element.setFlexFieldType(fieldUsageType);
				entryElementList.add(element);
				fieldNumber = "assistant_" + fieldNumber;
				assistMap.put(fieldNumber, reftypeid);
				controlList.add(fieldNumber);
				break;
			case Kingdee_AcctAssistDim:// 科目辅助项
				// An account-assistant field becomes a base-data column when its valuetype is 1
				// and an assistant-data column when it is 2; any other value adds no column,
				// though the field is still recorded in the field maps below under its unprefixed
				// number.
				DynamicObject temp = BusinessDataServiceHelper.loadSingle("bd_asstacttype",
						"valuetype,valuesource,assistanttype", new QFilter[] {new QFilter("id", QCP.equals, reftypeid)});
				if (temp != null && "1".equals(temp.getString("valuetype"))) {
					String basedataTypeId = temp.getString("valuesource_id");
					element = new BaseDataElement("acctassistdim_" + fieldNumber, fieldName,
							basedataTypeId, "entryentity", isMustInput, true);
					element.setFlexFieldType(fieldUsageType);
					entryElementList.add(element);
					fieldNumber = "acctassistdim_" + fieldNumber;
					basedataForF7Map.put(fieldNumber, basedataTypeId);
				} else if (temp != null && "2".equals(temp.getString("valuetype"))) {
					element = new BaseDataElement("acctassistdim_" + fieldNumber, fieldName, "bos_assistantdata_detail",
							"entryentity", isMustInput, true);
					element.setFlexFieldType(fieldUsageType);
					entryElementList.add(element);
					fieldNumber = "acctassistdim_" + fieldNumber;
					assistMap.put(fieldNumber, temp.getLong("assistanttype_id"));
				} else {
					break;
				}
				controlList.add(fieldNumber);
				break;
			default:
				break;
			}
			// Usage type 0 is output and 1 input; the value also indexes the two-slot
			// flexFieldNumMap array, so no other value fits.
			fieldNumberMap.computeIfAbsent(field.getInt("fieldusagetype"), v -> new LinkedList<Object[]>())
					.add(new Object[] { fieldNumber, type });
			flexFieldNumMap[field.getInt("fieldusagetype")].put(fieldNumber, flexfieldnum);
		}

		// 公共字段：有效期，是否启用，校验重复，组织类型
		entryElementList.add(new DateElement("effectdate",
				ResManager.loadKDString("开始日期", "FahValMapEdit_12", "fi-ai-formplugin"), "entryentity"));
		controlList.add("effectdate");
		entryElementList.add(new DateElement("expiredate",
				ResManager.loadKDString("结束日期", "FahValMapEdit_13", "fi-ai-formplugin"), "entryentity"));
		controlList.add("expiredate");
		entryElementList.add(new BooleanElement("enable_en",
				ResManager.loadKDString("启用", "FahValMapEdit_04", "fi-ai-formplugin"), "entryentity"));
		controlList.add("enable_en");
		// check defaults to A and organization type to 10.
		entryElementList.add(
				new ComboElement("check", ResManager.loadKDString("校验重复", "FahValMapEdit_05", "fi-ai-formplugin"),
						"entryentity", "fah_valmap_typenew", "combostatus", false, "A", false));
		entryElementList.add(new ComboElement("ownorgtype",
				ResManager.loadKDString("组织类型", "FahValMapEdit_16", "fi-ai-formplugin"), "entryentity", "fah_valmap_typenew",
				"combostatus", false, "10", false, false));
		BaseDataElement createUser = new BaseDataElement("entrycreateuser", ResManager.loadKDString("创建人", "FahValMapEdit_36", "fi-ai-formplugin"), "bos_user", ENTRYENTITY);
		DateElement createTime = new DateElement("entrycreatetime", ResManager.loadKDString("创建时间", "FahValMapEdit_37", "fi-ai-formplugin"), ENTRYENTITY);
		createUser.setVisible(false);
		createTime.setVisible(false);
		entryElementList.add(createUser);
		entryElementList.add(createTime);

		// All maps are Base64-serialized except controlList and flexFieldNumMap, which are JSON;
		// readers must use the matching method.
		this.getPageCache().put(FahValMapEdit.assistMap, SerializationUtils.serializeToBase64(assistMap));
		this.getPageCache().put(FahValMapEdit.accountMap, SerializationUtils.serializeToBase64(accountMap));
		this.getPageCache().put(FahValMapEdit.fahValueSetMap, SerializationUtils.serializeToBase64(fahValueSetMap));
		this.getPageCache().put(FahValMapEdit.basedataForF7Map, SerializationUtils.serializeToBase64(basedataForF7Map));
		this.getPageCache().put(FahValMapEdit.controlList, SerializationUtils.toJsonString(controlList));
		this.getPageCache().put(FahValMapEdit.flexFieldNumMap, SerializationUtils.toJsonString(flexFieldNumMap));
		this.getPageCache().put(FahValMapEdit.fieldNumberMap, SerializationUtils.serializeToBase64(fieldNumberMap));
		return entryElementList;
	}

	private EntryElement cacheEntryElement(LinkedList<Element> elementList) {
		// Wraps the columns in a paged entry element and caches it; getEntityType, onGetControl
		// and entryBuild all rebuild from this cache.
		EntryElement entryElement = new EntryElement(ENTRYENTITY);
		entryElement.setItems(elementList);
		entryElement.setSplitPage(true);
		this.getPageCache().put("entryentity_element", SerializationUtils.serializeToBase64(entryElement));
		return entryElement;
	}

	/**
	 * 从缓存中获取分录Element，创并建分录动态对象，最后构造分录动态列
	 */
	public void entryBuild() {
		this.getEntryElement().build(this.getView());
	}

	private EntryElement getEntryElement() {
		// Falls back to caching and returning an empty element when nothing was cached yet.
		String elements = this.getPageCache().get("entryentity_element");
		if (elements == null) {
			LinkedList<Element> elementList = new LinkedList<>();
			return this.cacheEntryElement(elementList);
		} else {
			return (EntryElement) SerializationUtils.deSerializeFromBase64(elements);
		}
	}

	/**
	 * 删除分录明细
	 */
	private void clearEntryData() {
		getModel().deleteEntryData(ENTRYENTITY);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// F7 filtering is delegated, scoped by the current row's organization.
		FahValMapFilterUtil.beforeF7Select(evt, (Long) this.getModel().getValue("eorg_id"), this.getPageCache(), true);
	}

	/**
	 * 工具方法，封装映射格式基础信息
	 * 
	 * @param isEdit
	 *            是否编辑状态下的保存
	 */
	private MappingDataCollection saveMappingData(boolean isEdit) {
		// Packs the header for insertMappingData: an edit keeps the stored creator, creation time
		// and enable flag, a new type starts enabled with the current user; checkstatus defaults
		// to 0.
		MappingDataCollection mappingDataCollection = new MappingDataCollection();
		mappingDataCollection.setId(getPKId());
		mappingDataCollection.setEdit(isEdit);
		Date now = new Date();
		mappingDataCollection.setName(this.getModel().getValue("name").toString());
		mappingDataCollection.setNumber((String) this.getModel().getValue("number"));
		mappingDataCollection.setDescription((String) this.getModel().getValue("description"));
		if (StringUtils.isEmpty((String) this.getModel().getValue("checkstatus"))) {
			mappingDataCollection.setcheckStatus("0");
		} else {
			mappingDataCollection.setcheckStatus((String) this.getModel().getValue("checkstatus"));
		}
		mappingDataCollection.setOrgid((Long) this.getModel().getValue("org_id"));
		if (isEdit) {// 编辑状态下保存
			mappingDataCollection.setEnable(ObjectConverterFactory.getBoolean(this.getModel().getValue("enable")));
			mappingDataCollection.setCreatetime((Date) this.getModel().getValue("createtime"));
			mappingDataCollection.setCreator((Long) this.getModel().getValue("creator_id"));
			mappingDataCollection.setModifytime(now);
			mappingDataCollection.setModifor(UserServiceHelper.getCurrentUserId());
		} else {
			mappingDataCollection.setEnable(true);
			mappingDataCollection.setCreatetime(now);
			mappingDataCollection.setCreator(UserServiceHelper.getCurrentUserId());
			mappingDataCollection.setModifytime(now);
			mappingDataCollection.setModifor(UserServiceHelper.getCurrentUserId());
		}
		mappingDataCollection.setGroup((Long) this.getModel().getValue("group_id"));
		mappingDataCollection.setPageId(getUniquePageId(this.getView()));
		mappingDataCollection
				.setMeta(MappingMetaCache.getMappingMetaCached((Long) this.getModel().getValue("struc_id"), Boolean.FALSE));
		return mappingDataCollection;
	}

	@SuppressWarnings("unchecked")
	private void generateLineDataByBatchAdd(LinkedList<Map<String, Object>> mulValues) {
		// Stages batch-input rows as new lines for the focused organization, continuing from its
		// cached max serial. For each returned map, every control's value in controlList order
		// goes to a sequence builder, a multi-select collection as an array value and anything
		// else as a fixed value. Each step of the built iterator yields one row buffer, which
		// becomes an input and output line pair with the next serial.
		List<SingleLineMappingData> insertData = new LinkedList<>();
		LinkedList<String> controlList = (LinkedList<String>) SerializationUtils
				.fromJsonString(this.getPageCache().get(FahValMapEdit.controlList), LinkedList.class);
		String[] controlFields = controlList.toArray(new String[0]);
		HashMap<Long, Integer> orgMaxSerialNumber = (HashMap<Long, Integer>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get("orgMaxSerialNumber"));
		Long id;
		if (((TreeView) this.getView().getControl("treeviewap")).getTreeState().getFocusNodeId() == null) {
			id = (Long) getModel().getValue("org_id");
		} else {
			id = Long.parseLong(((TreeView) this.getView().getControl("treeviewap")).getTreeState().getFocusNodeId());
		}
		int serialnumber;
		if (StringUtils.isEmpty((Integer)orgMaxSerialNumber.get(id))) {
			serialnumber = 0;
		} else {
			serialnumber = (int) orgMaxSerialNumber.get(id);
		}
		IntArraySequenceIteratorBuilder builder = new IntArraySequenceIteratorBuilder();
		Map<Integer, LinkedList<Object[]>> fieldNumberMap = (Map<Integer, LinkedList<Object[]>>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get(FahValMapEdit.fieldNumberMap));
		LinkedList<Object[]> outFieldNumber = fieldNumberMap.get(0);
		LinkedList<Object[]> inPutFieldNumber = fieldNumberMap.get(1);
        // Row buffer layout: input values from 0, output values next, then start date, end date
        // and enable at regularIndex, +1 and +2, mirroring controlList where input fields come
        // first. Example: 2 inputs and 1 output put the dates at 3 and 4 and enable at 5.
        int inPutSize = inPutFieldNumber.size();
		int outPutSize = outFieldNumber.size();
        int regularIndex = inPutSize + outPutSize;
		for (Map<String, Object> mulValue : mulValues) {

			builder.reset();
			for (int i = 0; i < controlList.size(); i++) {
				Object value = mulValue.get(controlList.get(i));
                // 如果value 为 collection 类型， 则说明多选F7
				if(value instanceof Collection){
					if (((Collection<?>)value).isEmpty()){
						builder.addFixedValue(i, null);
					} else {
						builder.addArrayValue(((Collection<?>)value).toArray());
					}
                }
				// 如果不为多选F7, 则给一个唯一取值
				else {
					builder.addFixedValue(i, value);
                }
            }
			IntArraySequenceIterator iterator = builder.build();
			long size = iterator.getTotalStepCnt();
			// A step count at or above Integer.MAX_VALUE is refused before anything from that map
			// is staged.
			if (size > 0) {				
				if(size>=Integer.MAX_VALUE) {
					this.getView().showTipNotification(
							ResManager.loadKDString("批量增行数超过上限，请重试。", "FahValMapEdit_20", "fi-ai-formplugin"));
					return;
				}
				while (iterator.hasNext()) {
					serialnumber++;
					SingleLineMappingData inPutMappingData = new SingleLineMappingData();
					SingleLineMappingData outPutMappingData = new SingleLineMappingData();// 重新赋初值保证值不会叠加
					Object[] rowValueBuf = iterator.next();
					Date effectDate = rowValueBuf[regularIndex]==null?FahMappingConstant.effectDate : (Date)rowValueBuf[regularIndex];
					Date expireDate = rowValueBuf[regularIndex+1]==null?FahMappingConstant.expireDate : (Date)rowValueBuf[regularIndex+1];
					boolean enable = (boolean) rowValueBuf[regularIndex+2];
				    Date now = new Date();
				    Long createUserId = ContextUtil.getUserId();
					// 输入逻辑
					Object[] inPutValues = new Object[inPutFieldNumber.size()];
					int i = 0;
					for (Object[] fieldNumber : inPutFieldNumber) {
						switch ((DataValueTypeEnum)fieldNumber[1]) {
						case String:
						case Kingdee_BillDropDownList:
							inPutValues[i] = rowValueBuf[i];
							break;
						case Kingdee_CashFlow:
						case Kingdee_AccountTable:
						case FahValueSet:
							if (rowValueBuf[i] != null) {
								inPutValues[i] = ((DynamicObject)rowValueBuf[i]).get("number");
							}

							break;
						case BaseProp:
						case AssistProp:
						case Kingdee_AcctAssistDim:
							// Base and assistant values left empty are staged as 0 rather than
							// null.
							if (rowValueBuf[i] == null) {
								inPutValues[i] = 0L;
							} else {
								inPutValues[i] = ((DynamicObject)rowValueBuf[i]).get("id");
							}
							break;
						default:
							break;
						}
						i++;		
					}
					inPutMappingData.setMapValueType(1);
					inPutMappingData.setEffectDate(effectDate);
					inPutMappingData.setExpireDate(expireDate);
					inPutMappingData.setEnabled(enable);
					inPutMappingData.setSerialNumber(serialnumber);
					inPutMappingData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
					inPutMappingData.setValues(inPutValues);
					inPutMappingData.setStatus("A");
					inPutMappingData.setChangeType("A");
					inPutMappingData.setOrgGroupId(id);
					inPutMappingData.setOwnOrgId(id);
					inPutMappingData.setPageId(getUniquePageId(this.getView()));
					
					
					// 输出逻辑
					Object[] outValues = new Object[outFieldNumber.size()];
					int j = 0;
					// i keeps running from the input loop, so output values are read from the
					// buffer positions after the inputs.
					for (Object[] fieldNumber : outFieldNumber) {
						switch ((DataValueTypeEnum)fieldNumber[1]) {
						case String:
						case Kingdee_BillDropDownList:
							outValues[j] = ObjectConverterFactory.getString(rowValueBuf[i]);
							break;
						case Kingdee_CashFlow:
						case Kingdee_AccountTable:
						case FahValueSet:
							if (rowValueBuf[i] != null) {
								outValues[j] = ((DynamicObject)rowValueBuf[i]).get("number");
							}
							break;
						case BaseProp:
						case AssistProp:
						case Kingdee_AcctAssistDim:
							if (rowValueBuf[i] == null) {
								outValues[j] = 0L;
							} else {								
								outValues[j] = ((DynamicObject)rowValueBuf[i]).get("id");
							}
							break;
						default:
							break;
						}
						i++;
						j++;
					}
					//outValues中不包含effectDate，expireDaee与enable,没有给到outPutMappingData
					outPutMappingData.setEffectDate(effectDate);
					outPutMappingData.setExpireDate(expireDate);
					outPutMappingData.setEnabled(enable);
					outPutMappingData.setMapValueType(0);
					outPutMappingData.setSerialNumber(serialnumber);
					outPutMappingData.setMeta(MappingMetaCache.getMappingMetaCached((Long) getModel().getValue("struc_id"), Boolean.FALSE));
					outPutMappingData.setValues(outValues);
					outPutMappingData.setStatus("A");
					outPutMappingData.setChangeType("A");
					outPutMappingData.setOrgGroupId(id);
					outPutMappingData.setOwnOrgId(id);
					outPutMappingData.setPageId(getUniquePageId(this.getView()));
					
					inPutMappingData.setCreator(createUserId);
					inPutMappingData.setCreatetime(now);
					inPutMappingData.setModifor(createUserId);
					inPutMappingData.setModifytime(now);
					
					outPutMappingData.setCreator(createUserId);
					outPutMappingData.setCreatetime(now);
					outPutMappingData.setModifor(createUserId);
					outPutMappingData.setModifytime(now);
					
					insertData.add(inPutMappingData);
					insertData.add(outPutMappingData);
					// Writes every 3000 lines, i.e. 1500 rows, to keep the list bounded; the
					// remainder is written after the loop.
					if (insertData.size() == 3000) {// 达到3000条直接入表	
						DBValueSetAndMappingServiceImpl service = new DBValueSetAndMappingServiceImpl();
						service.insertTempMappingData(getPKId(), insertData);
						insertData = new LinkedList<>();	
					}
				}	
			}
		}
		if (!insertData.isEmpty()) {
			DBValueSetAndMappingServiceImpl service = new DBValueSetAndMappingServiceImpl();
			service.insertTempMappingData(getPKId(), insertData);
			insertData.clear();
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Handles the results of the modal dialogs opened from the toolbar and the tree.
		super.closedCallBack(evt);
		switch (evt.getActionId()) {
		case "fah_batchaddentry":
			if (StringUtils.isEmpty((Object) evt.getReturnData())) {
				break;
			}
			// Pending edits are flushed before the batch lines are staged, so both reach the temp
			// table.
			this.updateTemplateData(ObjectConverterFactory.getLong(this.getPageCache().get(ORG_ID)));
			
			LinkedList<Map<String, Object>> mulValues = (LinkedList<Map<String, Object>>) SerializationUtils
					.deSerializeFromBase64((String) evt.getReturnData());
			generateLineDataByBatchAdd(mulValues);
			int maxPage = getCurrentMaxPage();
			AbstractGrid.GridState entryState = ((EntryGrid) getControl(ENTRYENTITY)).getEntryState();
			// On the last page, or with no rows, the page is reloaded so the new lines appear;
			// elsewhere only the row total grows by the number of returned maps so the pager
			// offers more pages.
			if (maxPage == 0 || Objects.equals(entryState.getCurrentPageIndex(), maxPage)) {
				Map<Integer, Long[]> entryIdMap = getEntryIdMap();
				HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(
						this.getView().getPageCache().get(flexFieldNumMap), HashMap[].class);
				HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils
						.deSerializeFromBase64(this.getView().getPageCache().get(FahValMapEdit.fahValueSetMap));
				HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
						.deSerializeFromBase64(this.getView().getPageCache().get(accountMap));
				Set<Integer> needExcludeSerialNums = getNeedExcludeSerialNums();
				setValueToPageBySplitPage(this.getView(), 0,
						queryMapVal((Long) this.getModel().getValue("id"), Collections.singletonList(ObjectConverterFactory.getLong(getPageCache().get(ORG_ID))),
								null, needExcludeSerialNums, flexFieldNum, getUniquePageId(this.getView())),
						entryIdMap, flexFieldNum, fahValueSetMap, accountSetMap, true);
			} else {
				DataEntityState dataEntityState = getModel().getDataEntity(true).getDataEntityState();
                int needAddRow;
                if (dataEntityState.getEntryRowCount(ENTRYENTITY) == null){
                    needAddRow = 0;
                } else{
				    needAddRow = dataEntityState.getEntryRowCount(ENTRYENTITY);
                }
				dataEntityState.setEntryRowCount(ENTRYENTITY,  mulValues.size() + needAddRow);
			}
			break;
		case "baritem_showaclorg":
			// The maintenance dialog returns the whole serialized organization list, which
			// replaces the cache.
			String returnData = (String) evt.getReturnData();
			if (returnData != null) {
				this.getPageCache().put(ORG_CACHE, returnData);
			}
			break;

		case "tree_addrow":
			// Selected organizations already in the applicable list are marked custom and the tree
			// is rebuilt; selections not in the list are ignored.
			returnData = (String) evt.getReturnData();
			if (StringUtils.isNotEmpty(returnData)) {
				List<MappingValueTypeOrg> selectRows = (List<MappingValueTypeOrg>) SerializationUtils
						.deSerializeFromBase64(returnData);
				String orgCache = getPageCache().get(ORG_CACHE);
				if (StringUtils.isNotEmpty(orgCache)) {
					List<MappingValueTypeOrg> orgList = (List<MappingValueTypeOrg>) SerializationUtils
							.deSerializeFromBase64(orgCache);
					if (orgList != null && !orgList.isEmpty()) {
						for (MappingValueTypeOrg selectRow : selectRows) {
							MappingValueTypeOrg org = findOrgById(orgList, selectRow.getId());
							if (org != null) {
								org.setCustom(true);
							}
						}
						buildLeftTree(orgList);
						getPageCache().put(ORG_CACHE, SerializationUtils.serializeToBase64(orgList));
					}
				}
			}
			break;
		case "fah_mapentry_search":
			if (StringUtils.isEmpty((Object) evt.getReturnData())) {
				break;
			}
			// The filter is cached first so queryMapVal applies it; the reload keeps any
			// duplicate-group restriction and excluded serials.
			this.getPageCache().put(SEARCH_CACHE, (String)evt.getReturnData());
			Map<Integer, Long[]> entryIdMap = getEntryIdMap();
			HashMap<String, String>[] flexFieldNum = SerializationUtils.fromJsonString(
					this.getView().getPageCache().get(flexFieldNumMap), HashMap[].class);
			Set<Integer> needExcludeSerialNums = getNeedExcludeSerialNums();
			HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(FahValMapEdit.fahValueSetMap));
			HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(accountMap));
			String serialNumSetString = this.getView().getPageCache().get("filterSerialNums");
			Set<Integer> serialNumSet = null;
			if (!StringUtils.isEmpty(serialNumSetString)) {
				serialNumSet = (Set<Integer>) SerializationUtils.deSerializeFromBase64(serialNumSetString);
			}
			setValueToPageBySplitPage(this.getView(), 0,
					queryMapVal((Long) this.getModel().getValue("id"), getFilterOrg(),
							serialNumSet, needExcludeSerialNums, flexFieldNum, getUniquePageId(this.getView())),
					entryIdMap, flexFieldNum, fahValueSetMap, accountSetMap, true);
			break;
		default:
			break;
		}
	}

	private MappingValueTypeOrg findOrgById(List<MappingValueTypeOrg> orgList, Long id) {
		// Matches by primitive value; returns null when no organization has the id.
		for (MappingValueTypeOrg org : orgList) {
			if (org.getId().longValue() == id.longValue()) {
				return org;
			}
		}
		return null;
	}

	/**
	 * 映射校验内容和值变更，修改当前行字段颜色
	 * 
	 * @param view
	 * 
	 * @param rownum
	 * @param status
	 */
	protected void setCellStyle(IFormView view, int rownum, String status) {
		EntryGrid grid = ((EntryGrid) view.getControl(ENTRYENTITY));
		CellStyle item = new CellStyle();
		item.setFieldKey("check");
		item.setRow(rownum);
		// Status A shows red, every other status green.
		item.setForeColor("A".equals(status) ? "red" : "green");
		List<CellStyle> cellStyles = new ArrayList<>();
		cellStyles.add(item);
		grid.setCellStyle(cellStyles);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// A new grid row gets its check colour and, as applicable organization, the creating one
		// on root or with nothing focused, otherwise the focused tree node.
		super.afterAddRow(e);
		if (ENTRYENTITY.equals(e.getEntryProp().getName())) {
			int index = e.getRowDataEntities()[0].getRowIndex();
			// 更改样式
			setCellStyle(this.getView(), index, (String)getModel().getValue("check", index));
			// 设置默认组织
			TreeView treev = this.getControl("treeviewap");
			if (treev.getTreeState().getFocusNodeId() == null
					|| "root".equals(treev.getTreeState().getFocusNodeId())) {
				getModel().setValue("eorg", getModel().getValue("org"), index);
			} else {
				getModel().setValue("eorg", treev.getTreeState().getFocusNodeId(), index);
			}
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Cycles through tree nodes whose number or name contains the text: if the focused node is
		// a match, focus moves to the next match, wrapping from last to first; otherwise the first
		// match is focused. Order follows HashMap iteration, e.g. matches a, b, c with c focused
		// moves to a.
		String searchText = searchEnterEvent.getText();
		TreeView tree = this.getControl("treeviewap");
		if (StringUtils.isEmpty(searchText)) {
			return;
		}
		List<String> treeIdList = new ArrayList<>(16);
		HashMap<String, TreeNode> treeNodeMap = (HashMap<String, TreeNode>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get("treeNodeMap"));
		for (Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
			if (entry.getValue().getLongNumber().contains(searchText)
					|| entry.getValue().getText().contains(searchText)) {
				treeIdList.add(entry.getKey());
			}
		}
		if (treeIdList.isEmpty()) {
			return;
		}
		String selectedGroup = tree.getTreeState().getFocusNodeId();
		if (!StringUtils.isEmpty(selectedGroup) && treeIdList.contains(selectedGroup)) {
			int i = treeIdList.indexOf(selectedGroup);
			if (i == treeIdList.size() - 1) {
				TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
				if (!StringUtils.isEmpty(treeNode.getParentid())) {
					tree.expand(treeNode.getParentid());
				}
				tree.focusNode(treeNode);
			} else {
				TreeNode treeNode = treeNodeMap.get(treeIdList.get(i + 1));
				if (!StringUtils.isEmpty(treeNode.getParentid())) {
					tree.expand(treeNode.getParentid());
				}
				tree.focusNode(treeNode);
			}
		} else {
			TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
			if (!StringUtils.isEmpty(treeNode.getParentid())) {
				tree.expand(treeNode.getParentid());
			}
			tree.focusNode(treeNode);
		}
	}

	/**
	 * 获取页面唯一标识（view维度）
	 * 
	 * @param view
	 *            typenew当前界面view
	 * @return 页面唯一标识
	 */
	protected String getUniquePageId(IFormView view) {
		// Created lazily from a random UUID with dashes removed, cut to its first 15 characters
		// and cached, so every call on the same view returns the same id.
		String pageId = view.getPageCache().get(UNIQUE_PAGE_ID);
		if (StringUtils.isEmpty(pageId)) {
			String uuid = UUID.randomUUID().toString().replaceAll("-", "");
			pageId = uuid.substring(0, 15);
			view.getPageCache().put(UNIQUE_PAGE_ID, pageId);
		}
		return pageId;
	}

	private boolean isDataChanged() {
		// Only in edit status: compares lastchecktime with the stored modifytime and, when they
		// differ, shows an OK prompt whose callback closes the view, then returns true so callers
		// skip their action. A type that no longer exists counts as unchanged.
		if (isEdit()) {
			Date lastchecktime = (Date) this.getModel().getValue("lastchecktime");
			DynamicObject obj = QueryServiceHelper.queryOne("fah_valmap_typenew", "modifytime",
					new QFilter[] { new QFilter("id", QCP.equals, this.getPKId()) });
			if (obj != null && lastchecktime.getTime() != obj.getDate("modifytime").getTime()) {
				this.getView()
						.showConfirm(ResManager.loadKDString("系统检测页面数据存在更新，请重新进入页面。", "FahValMapEdit_38",
								"fi-ai-formplugin"), MessageBoxOptions.OK, new ConfirmCallBackListener("datachangeconfirm"));
				return true;
			}
		}

		return false;
	}

	/**
	 * 通用方法，查询值映射相关值
	 * @param id 
	 * @param groupIds
	 * @param filterSerialNums
	 * @param needExcludeSerialNums
	 * @param flexFieldNum
	 * @param uniquePageId
	 * @return
	 */
	private DataSet queryMapVal(long id, Collection<Long> groupIds, Set<Integer> filterSerialNums, Set<Integer> needExcludeSerialNums, HashMap<String, String>[] flexFieldNum, String uniquePageId) {
		// Turns the cached search filter, if any, into a SqlBuilder condition and delegates to
		// FahMappingUtils.queryMapVal with the organization ids, the serial-number include and
		// exclude sets (null for none), the column map and the page id.
		String searchInfo = this.getView().getPageCache().get(SEARCH_CACHE);
		SqlBuilder sqlBuilder;
		if (StringUtils.isEmpty(searchInfo)) {
			sqlBuilder = new SqlBuilder();
		} else {
			List<List<SimpleQFilterInfo1>> filterGroupCollection = (List<List<SimpleQFilterInfo1>>) SerializationUtils
				.deSerializeFromBase64(searchInfo);
			sqlBuilder = FilterUtils.toSqlBuilder3(filterGroupCollection);
		}
		return FahMappingUtils.queryMapVal(id, groupIds, filterSerialNums, needExcludeSerialNums, flexFieldNum, uniquePageId, sqlBuilder);
	}

}
