package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.formplugin.dao.FormDesignDao;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * 凭证模板编辑界面插件
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	private Log logger = LogFactory.getLog(VchTemplateEdit.class);

	/**
	 * 填充字段ComboBox
	 */
	private void fillComboBox() {
		// When the source entity cannot be read, no combo on the form is filled.
		MainEntityType srcMainET = readSrcMainET();
		if (srcMainET == null) {
			logger.info("srcMainET can not be null");
			return;
		}
		// 核算组织ComboBox
		fillAcctOrgItems(srcMainET);
		// 凭证日期ComboBox
		fillVchDateItems(srcMainET);
		// 分录附件ComboBox
		fillAttachmentItems(srcMainET);
		// 主实体过滤条件
		fillFields(srcMainET, "fbillfiltercontext", ExpressionType.Condition, true, null);

		fillOperCombo();
		// 借贷方分录字段
		fillEntryComboBox(srcMainET);
	}

	/**
	 * 填充借贷分录的下拉列表框
	 */
	private void fillEntryComboBox(MainEntityType srcMainET) {
		// 币别
		fillCurrencyItems(srcMainET);
		// 汇率
		fillCyRateItems(srcMainET);
		// 本位币金额
		fillFields(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class);
		// 摘要
		fillFields(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null);
		// 借方金额,贷方金额
		fillFields(srcMainET, "fdcvalue", ExpressionType.Formula, true, null);
		// 数据范围
		fillFields(srcMainET, "fdatascope", ExpressionType.Condition, true, null);
	}

	/*
	 * 填充触发操作
	 */
	private void fillOperCombo() {

		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		// When item1 of the tuple is true, the trigger list is fixed to a single "save" entry.
		// This bypasses the filter that would otherwise remove save.
		if (!sourceTuple.item1) {
			DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("fsourcebill");
			if (sourceBill != null) {
				setOperComboNew((String) sourceBill.getPkValue());
			} else
				clearOperCombo();
		} else {
			ComboItem citem = new ComboItem();
			LocaleString name = new LocaleString(
					ResManager.loadKDString("保存", "VchTemplateEdit_19", "fi-ai-formplugin"));
			citem.setCaption(name);
			citem.setValue("save");
			ComboEdit comboOper = this.getControl("oper");
			comboOper.setComboItems(Collections.singletonList(citem));
		}
	}

	/*
	 * 清空触发操作类下拉框
	 */
	private void clearOperCombo() {

		ComboEdit comboOper = this.getControl("oper");
		// The cancel-operation combo is cleared here as well, although setOperComboNew fills only
		// the trigger combo.
		comboOper.setComboItems(new ArrayList<ComboItem>());

		ComboEdit comboUnOper = this.getControl("unoper");
		comboUnOper.setComboItems(new ArrayList<ComboItem>());
	}

	private void setOperComboNew(String number) {
		// The previous operation is read before the combo items are replaced, so the default rule
		// below can tell whether the user had already chosen one.
		String oper = (String) this.getModel().getValue("oper");
		List<ComboItem> list = new ArrayList<ComboItem>();
		Set<String> opers = new HashSet<String>();
		// If the number is not a known entity object, the list stays empty. The combo is then
		// cleared and no default operation is set.
		if (QueryServiceHelper.exists("bos_entityobject", number)) {
			Set<String> filterOperMap = this.filterOperations();
			Map<String, String> operMap = FormDesignDao.getFormOperMap(number);
			for (Map.Entry<String, String> entry : operMap.entrySet()) {
				if (this.match(filterOperMap, entry.getKey())) {
					continue;
				}
				ComboItem citem = new ComboItem();
				// The caption is built by serialising the map value to JSON and parsing it back as
				// a LocaleString.
				LocaleString name = (LocaleString) SerializationUtils.fromJsonString(
						SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
				citem.setCaption(name);
				citem.setValue(entry.getKey());
				list.add(citem);
				opers.add(citem.getValue());
			}

			// "audit" can be missing from the form operation map, so it is looked up on the entity
			// metadata. A failed lookup is ignored, and audit is then simply not offered.
			if (!opers.contains("audit")) {
				Map<String, Object> autditOp = null;
				try {
					autditOp = EntityMetadataCache.getDataEntityOperate(number, "audit");
				} catch (Exception e) {
					// Intend to do nothing here
				}
				if (autditOp != null) {
					ComboItem citem = new ComboItem();
					citem.setCaption((LocaleString) SerializationUtils.fromJsonString(
							SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
					citem.setValue("audit");
					list.add(citem);
					opers.add("audit");
				}
			}
		}

		ComboEdit comboOper = this.getControl("oper");
		comboOper.setComboItems(list);
		// 默认‘审核’；‘立刻生成凭证’时仅在尚未选择操作时才设置
		if (BuildVchGenType.NOW.getValue().equals(this.getModel().getValue("buildvchgen").toString())) {
			if (StringUtils.isBlank(oper) && opers.contains("audit")) {
				this.getModel().setValue("oper", "audit");
			}
		} else {
			if (opers.contains("audit")) {
				this.getModel().setValue("oper", "audit");
			}
		}
	}

	private boolean match(Set<String> set, String key) {
		for (String str : set) {
			// Matching is by substring, not equality, so any operation key containing a filtered
			// word is dropped too. For example "saveandnew" is caught by "save" and "printsetting"
			// by "print".
			if (key.indexOf(str) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * 过虑不适合的操作(新增,修改,删除,保存)
	 * 
	 * @return 需要过虑的操作列表
	 */
	private Set<String> filterOperations() {
		Set<String> filterMap = new HashSet<String>(23);
		filterMap.add("new"); // 新增
		filterMap.add("modify"); // 修改
		filterMap.add("delete"); // 删除
		filterMap.add("save");// 保存
		filterMap.add("close");
		filterMap.add("option");
		filterMap.add("print");
		filterMap.add("submitandnew");
		filterMap.add("view");
		filterMap.add("printsetting");
		filterMap.add("refresh");
		filterMap.add("copy"); // 复制
		filterMap.add("assign");
		filterMap.add("import");
		filterMap.add("export");
		filterMap.add("track");
		filterMap.add("voucher");
		filterMap.add("push");
		filterMap.add("unsubmit"); // 撤回
		filterMap.add("unaudit"); // 反审核
		filterMap.add("invalid"); // 作废
		filterMap.add("unverify"); // 反核销
		filterMap.add("unsettle"); // 反结算
		return filterMap;
	}

	/*
	 * 填充核算组织ComboBox
	 */

	private void fillAcctOrgItems(MainEntityType srcMainET) {
		Set<String> entityIds = new HashSet<String>();
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		List<ComboItem> items = null;
		IDataModel model = this.getModel();
		boolean isEvent = (Boolean) model.getValue("isevent");

		items = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
		// 删除“对象”属性
		DapUtil.removeItemClassPropComboItem(items, srcMainET);
		// By default the second item is chosen. If the source entity declares a main org, the
		// index of the matching item is used instead, and the last match wins. For example, with 3
		// items and no main org, item 1 is preselected; with only 1 item nothing is set.
		int defComboIndex = 1;

		// 取得主实体的主核算组织
		String mainOrg = srcMainET.getMainOrg();
		if (mainOrg != null) {
			for (int i = 0; i < items.size(); i++) {
				ComboItem item = items.get(i);
				if (mainOrg.equals(item.getValue())) {
					defComboIndex = i;
				}
			}
		}

		ComboEdit fieldEditor = this.getView().getControl("facctorgid");
		fieldEditor.setComboItems(items);

		// Defaults apply only while the field is empty, so a value already saved on the template
		// is never overwritten.
		if (this.getModel().getValue("facctorgid") == null) { // 新建单据时
			if (items.size() > defComboIndex) {
				// 设置默认下拉选项
				fieldEditor.selectedStore(items.get(defComboIndex));
				// 设置默认值
				this.getModel().setValue("facctorgid", items.get(defComboIndex).getValue());
			}
		}
	}

	/**
	 * 填充凭证日期下拉框
	 */
	private void fillVchDateItems(final MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		String currLCId = Lang.get().toString();

		// 选项1：空
		ComboItem blankItem = new ComboItem();
		// A blank first entry lets the date be left unset. The same list feeds both fvoucherdate
		// and fbizDate.
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		if (srcMainET != null) {
			for (IDataEntityProperty prop : srcMainET.getProperties()) {
				if (prop instanceof BookdateProp) {
					BookdateProp bookdateProp = (BookdateProp) prop;
					// The page cache keeps the name of the last book-date property found.
					this.getPageCache().put("bookdate", bookdateProp.getName());
				}

				// 如果是时间属性
				if (prop instanceof DateTimeProp && StringUtils.isNotEmpty(prop.getAlias())) {
					DateTimeProp dateProp = (DateTimeProp) prop;
					// Date properties with time-zone conversion type 2 are left out of the list.
					if (dateProp.getTimeZoneTransType() == 2) {
						continue;
					}

					ComboItem item = new ComboItem();
					item.setValue(dateProp.getName());
					dateProp.getClientType();
					item.setCaption(new LocaleString(currLCId, VchtemplateGetDataUtil.buildPropCaption(dateProp)));
					items.add(item);

				}
			}

			// These fixed entries are added only when a source entity exists and always come after
			// the entity's own date fields.
			ComboItem item = new ComboItem();
			item.setValue("newdate");
			item.setCaption(new LocaleString(currLCId, VchExpireDate.newDateAlias()));
			items.add(item);

			ComboItem item1 = new ComboItem();
			item1.setValue("lastdate");
			item1.setCaption(new LocaleString(currLCId, VchExpireDate.lastDateAlias()));
			items.add(item1);
		}

		ComboEdit fieldEditor = this.getView().getControl("fvoucherdate");
		fieldEditor.setComboItems(items);

		ComboEdit bizDateEditor = this.getView().getControl("fbizDate");
		bizDateEditor.setComboItems(items);
	}

	/**
	 * 填充分录附件下拉框
	 */
	private void fillAttachmentItems(final MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		String currLCId = Lang.get().toString();

		// 选项1：单据数
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("bill");
		blankItem.setCaption(new LocaleString(
				ResManager.loadKDString("单据数", "VchTemplateEdit_33", "fi-ai-formplugin")));
		items.add(blankItem);

		// 选项2：单据附件数
		ComboItem blankItem1 = new ComboItem();
		blankItem1.setValue("auto");
		blankItem1.setCaption(
				new LocaleString(ResManager.loadKDString("单据附件数", "VchTemplateEdit_34", "fi-ai-formplugin")));
		items.add(blankItem1);

		// 选项3：单据数+单据附件数
		ComboItem blankItem2 = new ComboItem();
		blankItem2.setValue("billauto");
		blankItem2.setCaption(
				new LocaleString(ResManager.loadKDString("单据数+单据附件数", "VchTemplateEdit_35", "fi-ai-formplugin")));
		items.add(blankItem2);

		Boolean value = (Boolean) this.getModel().getValue("isevent");

		items.addAll(VchtemplateGetDataUtil.getAttachmentItem(srcMainET, value.booleanValue()));

		// The constant "1" is always the last entry, after the fixed entries and the
		// entity-specific ones.
		ComboItem blankItem3 = new ComboItem();
		blankItem3.setValue("1");
		blankItem3.setCaption(new LocaleString("1"));
		items.add(blankItem3);

		ComboEdit fieldEditor = this.getView().getControl("attachment");
		fieldEditor.setComboItems(items);
	}

	// 币别
	private void fillCurrencyItems(final MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		// 默认选项：空
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		// 记账本位币
		ComboItem acctBookItem = new ComboItem();
		acctBookItem.setValue("@bookCurrencyID");
		acctBookItem.setCaption(new LocaleString(Lang.get().toString(),
				ResManager.loadKDString("记账本位币", "VchTemplateEdit_21", "fi-ai-formplugin")));
		items.add(acctBookItem);

		// 根据源单id
		String billtype = (String) this.getModel().getValue("fsourcebill_id");
		items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(billtype)));

		// 关联源单
		Object value = this.getModel().getValue("relationsource_id");
		if (value != null && !"".equals(value))
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(value + "")));

		// 关联源单数据包
		DynamicObjectCollection relats = (DynamicObjectCollection) this.getModel().getValue("relationbills");
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");// 数据包
				if (relbill != null)
					items.addAll(
							VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
			}
			// The general voucher's currency fields are offered only when at least one related
			// bill is set.
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType("gl_voucher")));
		}
		ComboEdit fieldEditor = this.getView().getControl("foricurrency");
		fieldEditor.setComboItems(items);
	}

	// 汇率
	private void fillCyRateItems(final MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();

		// 默认选项：1
		ComboItem item1 = new ComboItem();
		item1.setValue("1");
		item1.setCaption(new LocaleString(Lang.get().toString(), "1"));
		items.add(item1);

		// 自动计算
		ComboItem acctBookItem = new ComboItem();
		acctBookItem.setValue("@autoCal");
		acctBookItem.setCaption(new LocaleString(Lang.get().toString(),
				ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin")));
		items.add(acctBookItem);
		// 根据当前源单
		String billtype = (String) this.getModel().getValue("fsourcebill_id");
		items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(billtype)));

		// 根据关联源单
		Object value = this.getModel().getValue("relationsource_id");
		if (value != null && !"".equals(value))
			items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(value + "")));

		// 根据关联源单数据包
		DynamicObjectCollection relats = (DynamicObjectCollection) this.getModel().getValue("relationbills");
		// Unlike the currency list, no general voucher fields are added here.
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");// 数据包
				if (relbill != null)
					items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
			}
		}

		ComboEdit fieldEditor = this.getView().getControl("frate");
		fieldEditor.setComboItems(items);
	}

	/**
	 * 填充列表字段控件
	 * 
	 * @param srcMainET
	 *            源单主实体
	 * @param key
	 *            要取得控件key
	 * @param type
	 *            要取得字段的类型(字段,公式)
	 * @param readChildEntity
	 *            是否读取单据分录字段
	 * @param cls
	 *            要过虑显示的字段的类型, 如果不限制字段类型则为null
	 * @return 字段树根节点
	 */
	private TreeNode fillFields(final MainEntityType srcMainET, final String key, ExpressionType type,
			boolean readChildEntity, Class<?> cls) {
		if (srcMainET == null) {
			// Without a source entity, the cached tree for this key is reset to an empty string so
			// readers of the cache get no nodes. The tree built in the other branch is only
			// returned.
			this.getPageCache().put(key, "");
			return null;
		}

		EntityFieldTreeOption option = EntityFieldTreeOption.create();
		option.setEntityType(srcMainET);
		option.setReadEntryEntity(readChildEntity);
		option.setExprType(type);
		option.setFieldType(cls);
		EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
		TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());

		return tree;
	}

	/**
	 * 显示凭证分组设置界面
	 */
	private void showVchGroupSet() {

		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId("ai_vchgroupset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		String vchGroupJson = (String) this.getModel().getValue("fvchtype");

		showParameter.setCustomParam("vchgroupset", vchGroupJson);

		Object cacheFbillFilterContext = this.getPageCache().get("fbillfiltercontext");

		showParameter.setCustomParam("treenodes", cacheFbillFilterContext);
		// 判断是否存在事件型模板，同时设置xml
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		this.setShowParameter(showParameter, isEvent, id, null);
		DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
		if (createorg != null)
			showParameter.setCustomParam("orgid", createorg.getPkValue());
		// Negative row indices keep form-level cache entries apart from entry rows, which are 0 or
		// more. -2 is the voucher group setting and -3 is the header condition, so this key must
		// match the one rebuilt in receiveVchGroupSet.
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);

		String cachedValue = this.getPageCache().get(cacheKey);
		showParameter.setCustomParam("ai_vchtemplatecachekey", cachedValue);
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");

		CloseCallBack closeCallBack = new CloseCallBack(this, "fvchtypedesc");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	private void receiveVchGroupSet(ClosedCallBackEvent closedCallBackEvent) {
		// 获取对话框返回值
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue("fvchtype", "");
				this.getModel().setValue("fvchtypedesc", "");
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);

				VchTplVoucherTypes vchTempGrps = SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplVoucherTypes.class);

				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);

				// An empty group list is treated like a blank return: both fields and the page
				// cache entry are cleared.
				if (vchTempGrps.getItems().size() == 0) {
					this.getModel().setValue("fvchtype", "");
					this.getModel().setValue("fvchtypedesc", "");
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
					for (VchTplVoucherType vchTempGrp : vchTempGrps.getItems()) {
						// Groups with no name are skipped, and i counts only the names actually
						// written, so the text never starts with '/'. For example, names A,
						// (none), B give "A/B".
						if (null != vchTempGrp.getVchGrpName() && vchTempGrp.getVchGrpName().size() != 0) {
							if (i > 0)
								sBuilder.append('/');

							sBuilder.append(vchTempGrp.getVchGrpName().getLocaleValue());
							i++;
						}
					}
					// The group cache is written before the model fields, under the same -2 key
					// used when the dialog was opened.
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

					this.getModel().setValue("fvchtype", retData.getDataStr());
					this.getModel().setValue("fvchtypedesc", sBuilder.toString());
				}
			}
		}
	}

	/**
	 * 显示数据范围编辑对话框
	 * 
	 * @param entityKey
	 *            分录名称
	 * @param sourceCtrlKey
	 *            源控件关键字
	 * @param fieldNodes
	 *            字段树节点json
	 */
	private void showConditionForm(String entityKey, String sourceCtrlKey, String fieldNodes) {
		FormShowParameter showParameter = this.getFormShowParameter();

		showParameter.setFormId("ai_condition");

		String conditionJson;
		String cacheKey;
		String isEvent = "";

		if (null != entityKey) { // 分录
			int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
			conditionJson = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
			// 事件型和数据包模板处理
			String stringId = getCurrentryRowEntityName(rowIndex);
			String id = readSourceBill();
			isEvent = this.getPageCache().get("event");
			// A row whose entity name is blank or equals the source bill uses the source bill.
			// Otherwise the dialog is set up for the row's own entity.
			if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
				this.setShowParameter(showParameter, isEvent, id, null);
			} else {
				this.setShowParameter(showParameter, isEvent, stringId, null);
			}
		} else { // 单据头
			conditionJson = (String) this.getModel().getValue(sourceCtrlKey);
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -3);
			String id = readSourceBill();
			isEvent = this.getPageCache().get("event");
			this.setShowParameter(showParameter, isEvent, id, null);
		}

		String cachedValue = this.getPageCache().get(cacheKey);
		showParameter.setCustomParam("ai_vchtemplatecachekey", cachedValue);

		showParameter.setCustomParam("ai_button_key", "ai_condition-" + sourceCtrlKey);

		showParameter.getCustomParams().put("formula", conditionJson);

		// The XML variant is "event" only when the page cache holds a non-blank "event" value;
		// otherwise it is "bill".
		VchTemplateEdit.customiseXML(this.getPageCache(), showParameter,
				StringUtils.isNotBlank(isEvent) ? "event" : "bill");

		CloseCallBack closeCallBack = new CloseCallBack(this, sourceCtrlKey);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		this.getView().showForm(showParameter);
	}

	private void receiveDataScopeSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String filterFldKey,
			String descFldKey) {
		// 获取对话框返回值
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			int row = this.getModel().getEntryCurrentRowIndex(entityKey);

			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue(filterFldKey, "", row);
				this.getModel().setValue(descFldKey, "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);

				VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(),VchTplExpression.class);

				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);

				// The field stores the raw JSON of the expression, and descFldKey holds only the
				// display text.
				this.getModel().setValue(filterFldKey, retData.getDataStr(), row);

				String dsp = filterObj.getDescription().toString();
				// When the expression has no description, the translated expression text is shown
				// instead.
				if (StringUtils.isBlank(dsp)) {
					dsp = filterObj.getExprTran();
				}

				List<SimpleFilterRow> rows = filterObj.getFilterCondition().getFilterRow();
				// The page cache entry is kept only while the filter has at least one row; an
				// empty filter removes it.
				if (rows == null || rows.isEmpty())
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				else
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

				this.getModel().setValue(descFldKey, dsp, row);
			}

		}
	}

}
