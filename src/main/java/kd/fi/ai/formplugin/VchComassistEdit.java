/*
 * Drives a dialog where each common assist item of a voucher template row is given a value source:
 * a bill field, a fixed value set in a wizard, or a formula expression. afterCreateNewData fills
 * the asstitemsubentry grid, either from a serialized VchTplComAssist passed by the caller or,
 * when that is blank or empty, from the account table's assist items. It also caches each item's
 * JSON in the page cache under its value source, builds the bill-field combo from base-data fields
 * whose referenced entity matches an item, and caches the source entity's field tree. Clicking a
 * description field opens a modal wizard, and closedCallBack writes that wizard's result back into
 * the current row. OK gathers all rows into a VchTplComAssist, validates it and returns the JSON
 * to the parent form.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchComAssistEntryInfo;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.event.AiEventProp;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

public class VchComassistEdit extends AbstractFormPlugin implements RowClickEventListener {

	private static final Log logger = LogFactory.getLog(VchComassistEdit.class);
	/**
	 * This set belongs to one form instance and is cleared before each item-class field is
	 * examined. searchBDFieldSecond adds the entity ids that are both item-class types of that
	 * field and wanted. The ItemClassProp branch of searchBDField then reads it.
	 */
	private HashSet<String> set = new HashSet<>(16);

	/**
	 * Page cache key for the serialized non-field list built in fillAcctItemExprFields; both
	 * wizards receive it under the same parameter name.
	 */
	protected static final String NON_FIELDS = "nonFields";
	/**
	 * Serves as the page cache key for the field tree JSON, the click key of the formula
	 * description field, and the close-callback action id of the formula wizard.
	 */
	protected static final String COMASSISTEXP = "asstfieldexpdesc";
	/**
	 * Used as a prefix with the row index appended, so the wizard data for the first row is cached
	 * under "asstJson0".
	 */
	protected static final String CacheKey_asstJson = "asstJson";// 辅助项 缓存 key

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on the two description fields open wizards (showComAssistSetForm and
		// showFormulaForm) instead of editing text directly.
		addClickListeners(new String[] { "asstexpdesc", "asstfieldexpdesc", "btnok", "btncancel" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		IPageCache pageCache = this.getPageCache();
		// JSON of a previously saved VchTplComAssist; when it is blank, or parses to no item-class
		// maps, the grid is rebuilt from the account table.
		String comAssistJson = (String) this.getView().getFormShowParameter().getCustomParam("fcomassist");
		String billName = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		Object accttableId = this.getView().getFormShowParameter().getCustomParam("accounttableid");
		// The subentry's row type, used to build each new grid row before it is appended.
		EntryProp asstItemEntryProp = (EntryProp) this.getModel().getDataEntityType()
				.getProperty("asstitemsubentry");
		// 获取所有的源项引用的辅助项档案
		Set<String> entrys = new HashSet<>(8);

		// Maps each item's value source string to that item's JSON, plus "comassistitems" for the
		// combo list; it is written to the page cache in one step at the end and read later by
		// getCurrComAssistInfo and both wizards.
		Map<String, String> comAssistCache = new HashMap<>(2);
		VchTplComAssist vchTplComAssist = null;
		boolean isNeedRebuild = false;
		if (StringUtils.isBlank(comAssistJson)) {
			isNeedRebuild = true;
		} else {
			vchTplComAssist = (VchTplComAssist) SerializationUtils.fromJsonString(comAssistJson,
					VchTplComAssist.class);
			List<VchComAssistEntryInfo> itemClassMaps = vchTplComAssist.getItemClassMaps();
			if (itemClassMaps.isEmpty()) {
				isNeedRebuild = true;
			}
		}

		if (isNeedRebuild) {
			// With no account table id, a rebuild leaves the grid empty, but the combo and field
			// tree below are still built.
			if (accttableId != null) {
				// The id is parsed from its string form, so a non-numeric value throws here and is
				// not caught.
				List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(Long.parseLong(accttableId.toString()));
				for (CommonAssistItem cai : comAssist) {
					DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());
					// Any exception while filling a row is logged and the row is still appended; a
					// null value source, for example, throws at toString before any field is set,
					// which leaves an empty row.
					try {
						comAssistCache.put(cai.getValuesource().toString(), SerializationUtils.toJsonString(cai));
						String valuesourcetype = cai.getValuesourcetype();
						if (valuesourcetype.equals("1")) {
							if (cai.getValuesource() != null) {
								entrys.add(cai.getValuesource().toString());
							}
						} else {
							entrys.add("bos_assistantdata_detail");
						}
						newRow.set("comassistsource", cai.getValuesource());
						newRow.set("comassistname", cai.getComassistname());

					} catch (Exception exp) {
						logger.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
					}
					this.getModel().createNewEntryRow("asstitemsubentry", newRow);
				}
			}
		} else {
			// Restores the saved rows in their stored order, setting the assist item plus the
			// stored values of all three modes.
			if (null == vchTplComAssist) {
				vchTplComAssist = (VchTplComAssist) SerializationUtils.fromJsonString(comAssistJson,
						VchTplComAssist.class);
			}
			List<VchComAssistEntryInfo> itemClassMaps = vchTplComAssist.getItemClassMaps();
			for (VchComAssistEntryInfo vcae : itemClassMaps) {
				CommonAssistItem cai = vcae.getComAssist();
				DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());
				try {
					comAssistCache.put(cai.getValuesource().toString(), SerializationUtils.toJsonString(cai));
					String valuesourcetype = cai.getValuesourcetype();
					if (valuesourcetype.equals("1")) {
						if (cai.getValuesource() != null) {
							entrys.add(cai.getValuesource().toString());
						}
					} else {
						entrys.add("bos_assistantdata_detail");
					}
					newRow.set("comassistsource", cai.getValuesource());
					newRow.set("comassistname", cai.getComassistname());

					newRow.set("asstbillfield", vcae.getComAssistItem());
					newRow.set("asstexpdesc", vcae.getComAssistdesc());
					newRow.set("asstfixed", vcae.getComAsst());

					newRow.set("asstfieldexpdesc", vcae.getExpdesc());
					newRow.set("asstfieldexp", vcae.getExp());
				} catch (Exception exp) {
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
				}
				this.getModel().createNewEntryRow("asstitemsubentry", newRow);
			}
		}
		List<ComboItem> items = new ArrayList<>();
		// The isevent parameter is unboxed to a primitive, so the caller must always supply it.
		boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		if (!isevent) {
			// billName is an entity number in bill mode but a numeric event-class id in event
			// mode, which is why the event branch parses it with Long.valueOf.
			items = buildPropComboItems(entrys, MetadataServiceHelper.getDataEntityType(billName));
		} else {
			items = buildPropComboItems(entrys, AiEventMetaUtil.getEntityType((Long.valueOf(billName))));
		}

		// The combo list is cached as JSON so getCurrComAssistInfo can later find the caption of
		// the chosen field by its value.
		comAssistCache.put("comassistitems", SerializationUtils.toJsonString(items));
		ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("asstbillfield");
		fieldEditor.setComboItems(items);

		pageCache.put(comAssistCache);
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		if (StringUtils.isNotBlank(sourceBill)) {
			MainEntityType srcMainEntityType = null;
			if (isevent == true) {
				srcMainEntityType = AiEventMetaUtil.getEntityType((Long.valueOf(sourceBill)));
			} else {
				srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
			}

			// The field tree is built only when a source bill is named; otherwise COMASSISTEXP
			// stays unset in the page cache.
			fillAcctItemExprFields(srcMainEntityType);
		}

	}

	/**
	 * Builds the Formula-type field tree of the source entity, including entry fields and id
	 * fields, and caches it as JSON under COMASSISTEXP with the non-field list under NON_FIELDS;
	 * for a null entity only an empty tree string is cached.
	 */
	protected void fillAcctItemExprFields(MainEntityType srcMainET) {
		if (srcMainET == null) {
			this.getPageCache().put(COMASSISTEXP, "");
		} else {
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainET);
			option.setReadEntryEntity(true);
			option.setExprType(ExpressionType.Formula);
			option.setIncludeID(true);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
			this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);
			this.getPageCache().put(COMASSISTEXP, toJson);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the change set is handled, and its row index selects which grid
		// row to clear.
		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();
		int currentRow = data.getRowIndex();
		// The three ways of setting a row's value exclude each other: choosing one clears the
		// others in the same row. Each clears the others only when its new value is set, so
		// clearing one cascades nowhere.
		if (propName.equals("asstbillfield")) {
			// A bill-field choice is tested against null, while the two description fields are
			// tested for non-blank text.
			if (data.getNewValue() != null) {
				// 辅助项选择单据字段，清空其他
				this.getModel().setValue("asstexpdesc", null, currentRow);
				this.getModel().setValue("asstfixed", null, currentRow);
				this.getModel().setValue("asstfieldexpdesc", null, currentRow);
				this.getModel().setValue("asstfieldexp", null, currentRow);
			}
		} else if (propName.equals("asstexpdesc")) {
			if (StringUtils.isNotBlank(data.getNewValue())) {
				// 辅助项固定值设置，清空其他
				this.getModel().setValue("asstbillfield", null, currentRow);
				this.getModel().setValue("asstfieldexpdesc", null, currentRow);
				this.getModel().setValue("asstfieldexp", null, currentRow);
			}
		} else if (propName.equals("asstfieldexpdesc")) {
			if (StringUtils.isNotBlank(data.getNewValue())) {
				// 辅助项单据字段表达式，清空其他
				this.getModel().setValue("asstbillfield", null, currentRow);
				this.getModel().setValue("asstexpdesc", null, currentRow);
				this.getModel().setValue("asstfixed", null, currentRow);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		// 点击确定
		if (ctlSource.getKey().equalsIgnoreCase("btnok")) {
			// Rows are read from the grid at click time, so values set by the wizards or typed in
			// are all included.
			VchTplComAssist result = getCurrComAssistInfo();
			String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());

			// 同分录字段校验
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(result, currentFormId, entitynumber, cacheValue);
			if (returnData.isStatus() == true) {
				// 回写数据
				this.getView().returnDataToParent(returnData.getDataStr());
				this.getView().close();
			} else if (returnData.isStatus() == false && StringUtils.isNotEmpty(returnData.getMessage())) {
				this.getView().showTipNotification(returnData.getMessage());
			}
		} else if (ctlSource.getKey().equalsIgnoreCase("btncancel")) {
			this.getView().close();
		} else if (ctlSource.getKey().equalsIgnoreCase("asstexpdesc")) {
			// 辅助项
			showComAssistSetForm();
		} else if (ctlSource.getKey().equalsIgnoreCase("asstfieldexpdesc")) {
			// 单据字段表达式
			showFormulaForm();
		}
	}

	/**
	 * 获取当前分录所有辅助项类型的信息
	 */
	private VchTplComAssist getCurrComAssistInfo() {
		VchTplComAssist result = new VchTplComAssist();
		IPageCache pageCache = this.getPageCache();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("asstitemsubentry");
		// An empty grid yields a VchTplComAssist with no item classes.
		if (entryEntity.isEmpty()) {
			return result;
		}
		for (DynamicObject entry : entryEntity) {
			Object comassistsource = entry.get("comassistsource");
			// Relies on afterCreateNewData having cached every row's item JSON under its value
			// source; a row with a null source throws here.
			String commonAssistItemstr = pageCache.get(comassistsource.toString());
			CommonAssistItem commonAssistItem = (CommonAssistItem) SerializationUtils.fromJsonString(commonAssistItemstr,
					CommonAssistItem.class);
			VchComAssistEntryInfo vai = new VchComAssistEntryInfo();
			vai.setComAssist(commonAssistItem);

			Object asstbillfield = entry.get("asstbillfield");
			Object asstexpdesc = entry.get("asstexpdesc");
			Object asstfixed = entry.get("asstfixed");
			Object asstfieldexpdesc = entry.get("asstfieldexpdesc");
			Object asstfieldexp = entry.get("asstfieldexp");
			// Modes are checked in the order bill field, fixed value, formula, with type codes
			// "2", "1" and "3"; a row with none of them is still added, carrying only its assist
			// item and no type.
			if (StringUtils.isNotBlank(asstbillfield)) {
				vai.setType("2");
				vai.setComAssistItem(asstbillfield.toString());
				// Cached combo items come back from JSON as maps, so the caption is a map keyed by
				// language code; under zh_CN a caption {"zh_CN": "Order.Customer"} gives
				// "Order.Customer", and a caption lacking the current language throws at toString.
				String comboItemCacheStr = pageCache.get("comassistitems");
				List<Object> comboItemCache = (List<Object>) SerializationUtils.fromJsonString(comboItemCacheStr,
						List.class);
				for (Object ci : comboItemCache) {
					LinkedHashMap<Object, Object> data = (LinkedHashMap<Object, Object>) ci;
					if (asstbillfield.equals(data.get("value"))) {
						Object caption = data.get("caption");
						if (StringUtils.isNotBlank(caption)) {
							LinkedHashMap<Object, Object> captioncol = (LinkedHashMap<Object, Object>) caption;
							String key = Lang.get().toString();
							Object ctname = captioncol.get(key);
							vai.setComAssistItemdesc(ctname.toString());
						}
					}
				}
			} else if (StringUtils.isNotBlank(asstexpdesc)) {
				vai.setType("1");
				// asstfixed must be non-null whenever asstexpdesc is set, which the wizard
				// callback ensures by setting both.
				vai.setComAsst(asstfixed.toString());
				vai.setComAssistdesc(asstexpdesc.toString());
			} else if (StringUtils.isNotBlank(asstfieldexpdesc)) {
				vai.setType("3");
				vai.setExpdesc(asstfieldexpdesc.toString());
				// Likewise asstfieldexp is expected whenever asstfieldexpdesc is filled in by the
				// formula callback.
				vai.setExp(asstfieldexp.toString());
			}
			result.addItemClass(vai);
		}
		return result;
	}

	private void showFormulaForm() {
		FormShowParameter showParameter = new FormShowParameter();
		IPageCache pageCache = this.getPageCache();
		showParameter.setFormId("ai_formula");
		// The wizard edits whichever grid row is current when the description field is clicked.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");

		String expression = (String) this.getModel().getValue("asstfieldexp", rowIndex);
		String descFldValue = (String) this.getModel().getValue("asstfieldexpdesc", rowIndex);
		// The current expression and its description are wrapped in a VchTplExpression so the
		// wizard opens showing the existing formula; the description is stored under the current
		// language only.
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString();
		description.put(Lang.get().toString(), descFldValue);
		exprObj.setDescription(description);
		String formulaJson = SerializationUtils.toJsonString(exprObj);
		//辅助项数据实体
		Object key = this.getModel().getValue("comassistsource", rowIndex);
		// The row's assist item JSON, looked up by its value source in the page cache filled at
		// creation.
		String commonAssistItem = pageCache.get(key.toString());
		showParameter.setCustomParam("commonAssistItem", commonAssistItem);
		showParameter.getCustomParams().put("formula", formulaJson);
		showParameter.getCustomParams().put("treenodes", this.getPageCache().get(COMASSISTEXP));
		showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
		CacheBuildTree.setBuild(showParameter, this.getPageCache());

		// 设置单据数据实体
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		if (StringUtils.isNotBlank(sourceBill)) {
			showParameter.getCustomParams().put("entitynumber", sourceBill);
			// The wizard receives "true" in event mode and an empty string otherwise.
			showParameter.getCustomParams().put("event", isevent == true ? "true" : "");
			showParameter.getCustomParams().put("build", sourceBill);

		}
		// The serialized function list is built once per page and reused on later opens; event
		// mode uses the "event" function set and bill mode uses "type".
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isevent == true ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		showParameter.setCustomParam("ai_button_key", "ai_formula-" + COMASSISTEXP);
		// Using COMASSISTEXP as the action id routes the wizard's return to the formula branch of
		// closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, COMASSISTEXP));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 设置辅助项，显示辅助项设置向导
	 */
	private void showComAssistSetForm() {
		FormShowParameter showParameter = new FormShowParameter();
		IPageCache pageCache = this.getPageCache();
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.setCustomParam("billEntityNumber", sourceBill);
		showParameter.setCustomParam("entitynumber", sourceBill);
		showParameter.setCustomParam("sourcebill", sourceBill);

		showParameter.setFormId("ai_comassistset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		int subindex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
		Object asstfixed = this.getModel().getValue("asstfixed", subindex);
		// The row's current wizard data is passed so the wizard can start from the previous
		// settings.
		showParameter.setCustomParam("asstfixed", asstfixed);
		//辅助项数据实体
		Object key = this.getModel().getValue("comassistsource", subindex);
		String commonAssistItem = pageCache.get(key.toString());
		// 非分录表达式
		showParameter.setCustomParam("treenodes", this.getPageCache().get(COMASSISTEXP));
		showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
		// Context parameters from this dialog's own show parameter are forwarded unchanged.
		showParameter.setCustomParam("accounttableid",
				this.getView().getFormShowParameter().getCustomParam("accounttableid"));
		showParameter.setCustomParam("orgId", this.getView().getFormShowParameter().getCustomParam("orgId"));
		showParameter.setCustomParam("commonAssistItem", commonAssistItem);
		// The row index is sent along so the wizard knows which grid row it is editing.
		showParameter.setCustomParam("index", subindex);
		showParameter.setCustomParam("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
		CacheBuildTree.setBuild(showParameter, this.getPageCache());
		showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		// The "asstexpdesc" action id routes the wizard's return to the fixed-value branch of
		// closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "asstexpdesc");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("asstexpdesc".equalsIgnoreCase(actionId)) {
			// 辅助项设置返回
			if (closedCallBackEvent.getReturnData() != null) {
				String returnData = (String) closedCallBackEvent.getReturnData();
				// 当前分录选中行索引
				int row = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
				if (StringUtils.isBlank(returnData)) {
					this.getModel().setValue("asstexpdesc", "", row);
					this.getModel().setValue("asstfixed", "", row);
				} else {
					VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnData,
							VchReturnData.class);
					VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(retData.getDataStr(),
							VchTplAgrss.class);
					
					// The raw wizard data is also cached per row index under the asstJson prefix.
					this.getPageCache().put(CacheKey_asstJson + row, retData.getDataStr());

					if (vchTplAgrss.getItems().size() == 0) {
						this.getModel().setValue("asstexpdesc", "", row);
						this.getModel().setValue("asstfixed", "", row);
					} else {
						// 辅助项设置后的值
						StringBuilder desp = new StringBuilder();
						// i counts names already appended, not loop passes, so empty names are
						// skipped without leaving a double slash: names "A", "", "B" give "A/B".
						int i = 0;
						for (VchTplAgrs vchTplAgrs : vchTplAgrss.getItems()) {
							if (StringUtils.isEmpty(vchTplAgrs.getAsstName()))
								continue;
							if (i > 0) {
								desp.append('/');
							}
							desp.append(vchTplAgrs.getAsstName());
							i++;
						}
						// A non-blank description makes propertyChanged clear the bill field and
						// formula of this row; if every name was empty the description is "" and
						// nothing is cleared, though asstfixed still receives the data.
						this.getModel().setValue("asstexpdesc", desp.toString(), row);
						this.getModel().setValue("asstfixed", retData.getDataStr(), row);
					}

				}
			}
		} else if (COMASSISTEXP.equalsIgnoreCase(actionId)) {
			// 单据字段表达式向导
			if (closedCallBackEvent.getReturnData() != null) {
				String returnData = (String) closedCallBackEvent.getReturnData();
				// 当前分录选中行索引
				int row = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnData,
						VchReturnData.class);
				// The returned data string holds a VchTplExpression whose expression and
				// description fill the row's formula fields.
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplExpression.class);
				this.getModel().setValue("asstfieldexp", filterObj.getExpression(), row);
				String desp = filterObj.getDescription().toString();
				if (StringUtils.isEmpty(desp)) {
					// When the description text is empty, the expression's translated form is
					// shown instead.
					desp = filterObj.getExprTran();
				}
				// A non-blank description makes propertyChanged clear this row's bill field and
				// fixed value.
				this.getModel().setValue("asstfieldexpdesc", desp, row);
			}
		}
	}

	/**
	 * The list always starts with a blank item of empty value; searchBDField then appends matching
	 * fields recursively from the source entity.
	 */
	protected List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType srcMainEntityType) {
		List<ComboItem> items = new ArrayList<>();
		// 空白节点
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);
		searchBDField(entityIds, srcMainEntityType, items, null, null, true, true);
		// Walking backward lets remove(i) run without shifting unvisited indexes and keeps the
		// last occurrence of each value: ["", "a", "b", "a"] becomes ["", "b", "a"]. This local
		// set shadows the field of the same name.
		if (items.size() > 1) {
			// 排重
			HashSet<String> set = new HashSet<>(items.size());
			for (int i = items.size() - 1; i >= 0; i--) {
				if (set.add(items.get(i).getValue()) == false) {
					// 重复
					items.remove(i);
				}
			}
		}
		return items;
	}

	/**
	 * Looks up the sibling property named by typePropName on the same entity. Every base-entity id
	 * it allows that also appears in entityIds is added to the set. Nothing is added to
	 * items here. The cast assumes that the sibling is an ItemClassTypeProp.
	 */
	protected void searchBDFieldSecond(Set<String> entityIds, EntityType entityType, List<ComboItem> items,
			String parentName, String parentKey, boolean searchSubEntity, boolean searchSubEntry,
			String typePropName) {

		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (typePropName.equals(prop.getName())) {
				ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
				// Only type ids that are also in entityIds are kept, so an item-class field offers
				// a combo entry only for wanted types.
				for (String typeId : typeProp.getBaseEntityIds()) {
					if (entityIds.contains(typeId)) {
						set.add(typeId);
					}
				}
			}
		}
	}

	protected void searchBDField(Set<String> entityIds, EntityType entityType, List<ComboItem> items, String parentName,
			String parentKey, boolean searchSubEntity, boolean searchSubEntry) {
		String parentNameNext;
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof ItemClassProp) {
				ItemClassProp itemClassProp = (ItemClassProp) prop;
				String typePropName = itemClassProp.getTypePropName();
				// This must run before the ItemClassProp case further down, because that case
				// reads only what searchBDFieldSecond has put into the set for this field.
				set.clear();
				searchBDFieldSecond(entityIds, entityType, items, parentName, parentKey, searchSubEntity, searchSubEntry,
						typePropName);
			}
			// Sub-entries are skipped when searchSubEntry is false, and plain entries are skipped
			// inside a nested search (non-null parentKey), so only top-level entries and their
			// sub-entries are entered.
			if (prop instanceof EntryProp) {
				if (prop instanceof SubEntryProp && searchSubEntry == false
						|| prop instanceof SubEntryProp == false && parentKey != null) {
					// 不搜索子分录或者是分录但不是顶层分录
					continue;
				}
				// Top-level entries recurse with a null key, so their fields keep bare names; a
				// sub-entry's key is "entry.subentry", and its caption extends the parent caption
				// with '.'.
				EntityType subEntityType = (EntityType) ((EntryProp) prop).getItemType();
				String parentKeySub = null;
				String parentNameSub = subEntityType.getDisplayName().toString();
				if (prop instanceof SubEntryProp) {
					parentKeySub = prop.getParent().getName() + "." + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				} else if (parentKey != null) {
					parentKeySub = parentKey + "." + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				}
				searchBDField(entityIds, subEntityType, items, parentNameSub, parentKeySub, true, searchSubEntry);
			} else if (prop instanceof BasedataProp) {
				// Base-data fields without an alias are ignored entirely, including any recursion
				// into their referenced entity.
				if (StringUtils.isNotBlank(prop.getAlias()) == false) {
					continue;
				}
				BasedataProp bdProp = (BasedataProp) prop;
				// Caption path: at the top level it is the field's display name, and nested fields
				// are prefixed, so parent "Customer" with field "Group" gives "Customer.Group".
				if (StringUtils.isEmpty(parentName)) {
					// 第一层
					parentNameNext = bdProp.getDisplayName().toString();
				} else {
					StringBuilder sbName = new StringBuilder();
					sbName.append(parentName).append('.').append(bdProp.getDisplayName());
					parentNameNext = sbName.toString();
				}

				// Item-class fields never recurse: they either add items for the wanted types
				// recorded in the set, or are skipped when none matched.
				if (prop instanceof ItemClassProp) {
					if (StringUtils.isEmpty(prop.getAlias())) {
						// 别名为空，过滤掉
						continue;
					}
					if (set == null || set.size() <= 0) {
						continue;
					} else {
						// Adds one item per matching id in the set, and all of them use the
						// same value. The later de-duplication step collapses them into one item.
						for (String s : set) {
							if (entityIds.contains(s)) {
								ComboItem item = new ComboItem();
								// Fields reached through a referenced entity are keyed
								// "parentKey.name"; fields of the main entity and its top-level
								// entries use only their own name.
								if (parentKey != null) {
									item.setValue(parentKey + "." + bdProp.getName());
								} else {
									item.setValue(bdProp.getName());
								}
								// A null parentName means a field of the main entity itself, so
								// the caption is the entity's display name joined to the field's,
								// e.g. "Order.Customer".
								if (parentName != null) {
									item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
								} else {
									StringBuilder sbName = new StringBuilder();
									sbName.append(entityType.getDisplayName()).append('.').append(bdProp.getDisplayName());
									parentNameNext = sbName.toString();
									item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
								}
								items.add(item);
							}
						}
					}
					continue;
				} else if (entityIds.contains(bdProp.getBaseEntityId())) {
					if (StringUtils.isEmpty(prop.getAlias())) {
						// 别名为空，过滤掉
						continue;
					}
					ComboItem item = new ComboItem();
					if (parentKey != null) {
						item.setValue(parentKey + "." + bdProp.getName());
					} else {
						item.setValue(bdProp.getName());
					}
					if (parentName != null) {
						item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
					} else {
						StringBuilder sbName = new StringBuilder();
						sbName.append(entityType.getDisplayName()).append('.').append(bdProp.getDisplayName());
						parentNameNext = sbName.toString();
						item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
					}
					items.add(item);
					continue;
				}
				// Other non-flex base-data fields are searched one hop deep: the recursion passes
				// searchSubEntity false, so nothing deeper is followed, and its non-null key with
				// searchSubEntry false skips every entry inside the referenced entity.
				if (searchSubEntity && prop instanceof FlexProp == false) {
					if (prop instanceof AiEventProp) {

						String propName = prop.getName();

						// The event field's referenced type is resolved through the ai_eventclass
						// row whose number equals the complex type name; with no such row the
						// field is skipped.
						DynamicObject one = QueryServiceHelper.queryOne("ai_eventclass", "id",
								new QFilter("number", "=", bdProp.getComplexType().getName()).toArray());
						if (one != null) {
							searchBDField(entityIds, AiEventMetaUtil.getEntityType(one.get("id")), items, parentNameNext,
									bdProp.getName(), false, false);
						}
					} else {
						// For ordinary base data the referenced entity's metadata is looked up by
						// its complex type name, with the field name as the key prefix for every
						// item found.
						searchBDField(entityIds, EntityMetadataCache.getDataEntityType(bdProp.getComplexType().getName()), items,
								parentNameNext, bdProp.getName(), false, false);
					}
				}
			}
		}
	}

}
