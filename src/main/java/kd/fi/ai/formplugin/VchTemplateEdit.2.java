package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.PermissonType;

/**
 * Edit form for voucher templates. It sets up new, copied, viewed and edited templates and limits
 * the organization choices to permitted ones.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack
{
	private Log logger = LogFactory.getLog(VchTemplateEdit.class);
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try
		{

			IDataModel model = this.getModel();
			this.getView().setVisible(Boolean.FALSE, new String[] { "oper" });
			// The page cache must hold a numeric key. 0 means a new template, and a missing or
			// non-numeric value throws into the catch below.
			Long pkValue = Long.parseLong(this.getPageCache().get("cache_pkvalue"));
			String pkListValue = (String)this.getView().getFormShowParameter().getCustomParam("orgfilter");
			this.getPageCache().put("orgfilter", pkListValue);
			Long currentSignOrgId = 0L;
			if (pkValue.longValue() == 0L)
			{
				String orgFilterObjId = (String)this.getView().getFormShowParameter().getCustomParam("createorg");
				if ((orgFilterObjId != null) && (orgFilterObjId.trim().length() != 0))
				{
					currentSignOrgId = Long.parseLong(orgFilterObjId);

				} else {
					RequestContext requestContext = RequestContext.get();
					// Falls back to the login organization when no createorg parameter is passed.
					// It is replaced by the first permitted organization if the user lacks
					// permission on it.
					currentSignOrgId = requestContext.getOrgId();/**获取当前登录组织 */
					List<String> orgIds = getAccountingPerminssionOrg();
					if (orgIds == null || orgIds.size() == 0)
											throw new KDBizException(ResManager.loadKDString("当前用户没有取得有权限的组织。",
													"VchTemplateEdit_0", "fi-ai-formplugin", new Object[0]));
									/**如果不包含则表示当前登录组织无权限，设置为第一个。 */
					if (!orgIds.contains(Long.toString(currentSignOrgId)) && (orgIds.size() > 0)) {
												currentSignOrgId = Long.parseLong(orgIds.get(0));
										}
				}
				// An organization id of 0 leaves createorg and the book type unset.
				if (currentSignOrgId.longValue() != 0L) {
					// The caching marker exists only while createorg is set here and is removed
					// right after, so the marker must not outlive this single setValue.
					this.getPageCache().put("caching", "caching");
					this.getModel().setValue("createorg", currentSignOrgId);
					this.getPageCache().remove("caching");
		/** 获取账簿类型 */
					this.loadBookType();
				}
				this.getView().setVisible(Boolean.FALSE, new String[] { "previewvoucher" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "btnsave" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
				
			}
			this.setBuildVchGenCombo();
			String status = (String)this.getView().getFormShowParameter().getCustomParam("status");
			String copyid = (String)this.getView().getFormShowParameter().getCustomParam("copyid");
			MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
			// COPY is checked before the saved key, so a copy request with a non-zero key still
			// takes this branch. The "#" suffix keeps the copied number distinct from the source,
			// and the control strategy is cleared.
			if (("COPY".equals(status)) && (StringUtils.isNotBlank(copyid))) {
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(copyid, vchTemplateType);
				this.setTemplateObj(vchTempObj);
				this.getModel().setValue("number", vchTempObj.getString("number") + "#");
				this.getModel().setValue("fdescription", vchTempObj.getString("name"));
				this.getModel().setValue("ctrlstrategy", null);
				String optionStr = (String)vchTempObj.get("newsortorder");
				if (StringUtils.isNotBlank(optionStr)) {
					this.getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = (VchTplEntryNewSortOption)SerializationUtils.fromJsonString(optionStr, VchTplEntryNewSortOption.class);
					if (op != null) {
						this.getModel().setValue("newsortorderdesc", op.toString());
					}
				}

				this.getView().setVisible(Boolean.TRUE, new String[] { "btnsave" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
			}
			else if (pkValue.longValue() != 0L) {
				if ("VIEW".equals(status)) {
					String isReport = (String)this.getView().getFormShowParameter().getCustomParam("isReport");
					if (StringUtils.isNotBlank(isReport)) {
						this.getView().setVisible(Boolean.FALSE, new String[] { "btnsave" });
						this.getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
					} else {
						this.getView().setVisible(Boolean.FALSE, new String[] { "btnsave" });
						this.getView().setVisible(Boolean.TRUE, new String[] { "btnmodify" });
					}

				}

				if ("EDIT".equals(status))
				{
					this.getView().setVisible(Boolean.TRUE, new String[] { "btnsave" });
					this.getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
				}
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
				this.setTemplateObj(vchTempObj);
				String optionStr = (String)vchTempObj.get("newsortorder");
				if (StringUtils.isNotBlank(optionStr)) {
					this.getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = (VchTplEntryNewSortOption)SerializationUtils.fromJsonString(optionStr, VchTplEntryNewSortOption.class);
					if (op != null) {
						this.getModel().setValue("newsortorderdesc", op.toString());
					}
				} else {
					// Templates saved without newsortorder get an option derived from fentryorder:
					// "1" gives first order 4 and second order 2, "2" gives 1 and 3, and "3" gives
					// 1 and 2. Any other value keeps the option's defaults. The values written at
					// the end of this branch replace those written here.
					VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
					this.getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					this.getModel().setValue("newsortorderdesc", op.toString());
					String sortType = (String)this.getModel().getValue("fentryorder");
					if ("1".equals(sortType)) {
						op.setFirstOrder4(Boolean.valueOf(true));
						op.setSecondOrder2(Boolean.valueOf(true));
					} else if ("2".equals(sortType)) {
						op.setFirstOrder1(Boolean.valueOf(true));
						op.setSecondOrder3(Boolean.valueOf(true));
					} else if ("3".equals(sortType)) {
						op.setFirstOrder1(Boolean.valueOf(true));
						op.setSecondOrder2(Boolean.valueOf(true));
					}
					this.getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					this.getModel().setValue("newsortorderdesc", op.toString());
				}
			} else {
				// For a new template the number parameter carries the source. The prefix
				// "@ai_eventclass" marks an event class and the rest is its id, so
				// "@ai_eventclass123" sets eventclass 123. A missing number ends in the catch
				// below.
				String billNo = (String)this.getView().getFormShowParameter().getCustomParam("number");
				boolean isEvent = billNo.indexOf("@ai_eventclass") == 0;
				model.setValue("isevent", Boolean.valueOf(isEvent));
				if (isEvent) {
					model.setValue("eventclass", Long.valueOf(billNo.substring("@ai_eventclass".length())));
					model.setValue("fsourcebill", "ai_eventclass");
					this.getView().setVisible(false, new String[] { "relationbills" });
					this.getView().setVisible(false, new String[] { "recommonfield" });
				} else {
					model.setValue("fsourcebill", billNo);
				}
				this.defaultValueSetting(model);
				this.getView().setVisible(false, new String[] { "belongsource" });
				this.getView().setVisible(false, new String[] { "belongsources" });
				VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
				op.setFirstOrder1(Boolean.valueOf(true));
				op.setSecondOrder2(Boolean.valueOf(true));
				this.getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
				this.getModel().setValue("newsortorderdesc", op.toString());
			}
			// For each entry row with assistant settings, the distinct item classes are cached
			// under "vch" plus the row index. Duplicate classes collapse in the set, and rows
			// without item class maps get no key.
			DynamicObjectCollection obc = model.getEntryEntity("vchentry");
			if ((obc != null) && (obc.size() > 0)) {
				for (int i = 0; i < obc.size(); i++) {
					String fassts = ((DynamicObject)obc.get(i)).getString("fassts");
					if (StringUtils.isNotBlank(fassts)) {
						VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
						if ((vchTplAsst == null) || (vchTplAsst.getItemClassMaps() == null)) {
							continue;
						}
						List<AbstractVchTplItemMap> itemClassMaps = vchTplAsst.getItemClassMaps();
						if ((itemClassMaps != null) && (itemClassMaps.size() > 0)) {
							Set<String> set = new HashSet(16);
							for (AbstractVchTplItemMap map : itemClassMaps) {
								set.add(map.getItemClass());
							}
							this.getPageCache().put("vch" + i, SerializationUtils.toJsonString(set));
						}
					}

				}

			}

			this.fillComboBox();

			// Only new templates take the cached book date. It becomes a one-row formula with key
			// 0 and an empty filter row list.
			if ("NEW".equals(status)) {
				String exp = this.getPageCache().get("bookdate");
				if (StringUtils.isNotBlank(exp)) {
					List<VchFormulaFilterSetRow> list = new ArrayList(1);
					VchExpireDate box = this.convertToNewDateBox(exp);
					VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
					VchTplExpression vchTplExpression = new VchTplExpression();

					vchTplExpression.setFilterCondition(null);
					vchTplExpression.setExpression(box.getExp());
					vchTplExpression.setExprTran(box.getDateName());
					vchTplExpression.setExprType(ExpressionType.Formula);
					vchTplExpression.setFilterString("{\"filterRow\":[],\"forList\":false}");
					row.setFieldExp(vchTplExpression);
					row.setPkValue(Long.valueOf(0L));
					list.add(row);
					box.setItems(list);
					this.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(box));
					this.getModel().setValue("fvoucherdatedesc", box.getDateName());
				}
			}
			this.setReOperCombo();
		} catch (Exception exception) {
				this.logger.error("######## 业务单据生成凭证控制," + exception.getMessage(), exception);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
				this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
			}
			this.initAutoBalControl();
		}
	

	/**
	 * 设置凭证生成操作下拉框
	 */
	private void setReOperCombo() {
		DynamicObject sourcebill = (DynamicObject) this.getModel().getValue("fsourcebill");
		if (sourcebill == null) {
			return;
		}
		// The source bill key is used as the bill type string.
		String billtype = (String) sourcebill.getPkValue();
		Map<String, String> buildVoucherOptFromBill = DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billtype);
		if (buildVoucherOptFromBill.isEmpty()) {
			this.getView().setVisible(false, new String[] { "reoper" });
			return;
		}
		List<ComboItem> allOperationFromBill = DapBuildVoucherCommonUtil.getAllOperationFromBill(billtype, true);
		Set<String> keySet = buildVoucherOptFromBill.keySet();

		// Keeps only operations that have a build-voucher option for the bill, in the order
		// returned by getAllOperationFromBill. The first one becomes the default when reoper is
		// empty.
		List<ComboItem> newOperationFromBill = allOperationFromBill.stream()
				.filter(v -> keySet.contains(v.getValue())).collect(Collectors.toList());
		if (!newOperationFromBill.isEmpty()) {
			ComboEdit combo = this.getControl("reoper");
			combo.setComboItems(newOperationFromBill);
			combo.selectedStore(newOperationFromBill.get(0));
			Object value = this.getModel().getValue("reoper");
			if (value == null || value.equals("")) {
				this.getModel().setValue("reoper", newOperationFromBill.get(0).getValue());
			}
		}
	}

	/**
	 * 设置新建模板的默认值
	 * @param model
	 */
	public void defaultValueSetting(IDataModel model) {
		int defIndex = 0;

		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;

		if (sourceBill != null) {
			String name = sourceBill.get("name").toString();
			// The description keeps at most 49 characters, so a 60-character name is cut to its
			// first 49.
			this.getModel().setValue("fdescription", name.length() > 49 ? name.substring(0, 49) : name);
		}

		MainEntityType morEntityType = this.readSrcMainET();
		this.defaultRowValueSetting(defIndex,morEntityType);
	}

	/**
	 * 默认行值
	 * @param defIndex				当前编辑行
	 * @param vchTemplateType		主实体类型
	 */
	public void defaultRowValueSetting(int defIndex, MainEntityType vchTemplateType) {

		DynamicProperty descProp = vchTemplateType.getProperty("description");
		DynamicProperty remarkProp = vchTemplateType.getProperty("remark");
		if (descProp != null) {
			this.getModel().setValue("fexplanationdesc", descProp.getDisplayName(), defIndex);
			this.getModel().setValue("fexplanation", "{description}", defIndex);
		}
		if (remarkProp != null) {
			this.getModel().setValue("fexplanationdesc", remarkProp.getDisplayName(), defIndex);
			this.getModel().setValue("fexplanation", "{remark}", defIndex);
		}
		Object explanationDesc = defIndex > 0 ? this.getModel().getValue("fexplanationdesc", defIndex - 1) : null;
		Object explanation = defIndex > 0 ? this.getModel().getValue("fexplanation", defIndex - 1) : null;
		if ((explanationDesc != null) && (explanation != null)) {
			this.getModel().setValue("fexplanationdesc", explanationDesc, defIndex);
			this.getModel().setValue("fexplanation", explanation, defIndex);
		}
		String loadKDString = ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin",
				new Object[0]);
		// The default direction is debit with code "1", and its caption is the localized text also
		// shown in fdcdesc.
		String defDcValue = "{\"items\":[{\"filterSet\":{\"exprTran\":\"\",\"description\":{\"zh_CN\":\"\"},\"exprType\":\"Formula\",\"blank\":true,\"localeExprTran\":{\"zh_CN\":\"\"}},\"dc\":\"1\",\"dcName\":\""
				+ loadKDString + "\"}]}";
		this.getModel().setValue("fdcvalue", defDcValue, defIndex);
		this.getModel().setValue("fdcdesc", loadKDString, defIndex);
		// The default currency is the book currency, with a fixed rate of 1 stored both as a
		// number and as a rate object.
		this.getModel().setValue("foricurrency", "@bookCurrencyID", defIndex);
		this.getModel().setValue("frate", Integer.valueOf(1), defIndex);
		this.getModel().setValue("fratedesc", Integer.valueOf(1), defIndex);
		VchTplRate rate = new VchTplRate();
		rate.setSourcetype("fix");
		rate.setFix("1");
		rate.setName("1");
		this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), defIndex);
	}

	/**
	 * 初始化自动平衡控制
	 */
	private void initAutoBalControl() {
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("vchentry");
		for (int rowindex = 0; rowindex < count; rowindex++) {
			// fautobal must be non-null on every row. Amount fields are editable only when auto
			// balance is off.
			boolean isAutoBal = ((Boolean) model.getValue("fautobal", rowindex)).booleanValue();
			this.getView().setEnable(Boolean.valueOf(!isAutoBal), rowindex,
					new String[] { "foriamountdesc", "flocalamountdesc" });
		}
	}

	/**
	 * 加载账簿类型
	 */
	private void loadBookType() {
		Long orgId = (Long) this.getModel().getValue("createorg_id");
		// An empty permitted list leaves booktype unset. A null list falls back to the first book
		// type with accounttype "1", which throws if none exists. Only one book type is ever
		// selected.
		List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(orgId));
		if (bookTypeIds != null) {
			if (bookTypeIds.size() > 0) {
				Long bookTypeID = bookTypeIds.get(0);
				this.getModel().setValue("booktype", new Long[] { bookTypeID });
				List<Long> bookTypes = new ArrayList(1);
				bookTypes.add(bookTypeID);
				this.bookTypeChange(bookTypes);
			}
		} else {
			DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype", "id",
					new QFilter[] { new QFilter("accounttype", "=", "1") });
			Long bookTypeID = Long.valueOf(((DynamicObject) booktypes.get(0)).getLong("id"));
			this.getModel().setValue("booktype", new Long[] { bookTypeID });
			List<Long> bookTypes = new ArrayList(1);
			bookTypes.add(bookTypeID);
			this.bookTypeChange(bookTypes);
		}
	}

	/**
	 * 设置生成方式下拉框
	 */
	private void setBuildVchGenCombo() {
		// AFTER is the only generation type offered, and afterBindData disables the combo.
		List<ComboItem> list = new ArrayList();
		ComboItem citem2 = new ComboItem();
		citem2.setCaption(
				new LocaleString(ResManager.loadKDString("事后", "VchTemplateEdit_3", "fi-ai-formplugin", new Object[0])));
		citem2.setValue(BuildVchGenType.AFTER.getValue());
		list.add(citem2);

		ComboEdit combo = this.getControl("buildvchgen");
		combo.setComboItems(list);
		combo.selectedStore(list.get(0));
		this.getView().getModel().setValue("buildvchgen", ((ComboItem) list.get(0)).getValue());
	}

	private List<String> getAccountingPerminssionOrg() {
		String permOrgs = (String) this.getView().getFormShowParameter().getCustomParam("permOrgs"); /**页面传递的当前用户有权限的组织 */
		// A missing, empty or "[]" permOrgs parameter falls back to organizations granted NEW
		// permission on ai_vchtemplate. Otherwise the parameter is read as a JSON list.
		if ((!StringUtils.isNotEmpty(permOrgs)) || (permOrgs.equals("[]"))) {
			List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("ai_vchtemplate", false, PermissonType.NEW);
			List<String> accOrgIdList = new ArrayList(comboItems.size());
			for (ComboItem cb : comboItems) {
				accOrgIdList.add(cb.getValue());
			}
			return accOrgIdList;
		}
		return (List) SerializationUtils.fromJsonString(permOrgs, List.class);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		List<String> accountingPerminssionOrg = getAccountingPerminssionOrg();

		/** 重置组织下拉过滤条件 */
		changeOrgFilterTypeFiler(accountingPerminssionOrg);
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("vchentry");
		for (int row = 0; row < entryRowCount; row++) {
			String acctName = (String) model.getValue("faccountdesc", row);
			// Rows whose account is taken from a source-bill property expression get their
			// assistant fields disabled. Leading spaces are ignored by the trim.
			if (!StringUtils.isEmpty(acctName)) {
				acctName = acctName.trim();
				boolean asstDescDisabled = (acctName.indexOf("GetSourceBillVCPropertyValue(") == 0)
						|| (acctName.indexOf("GetSourceBillPropertyValue(") == 0);
				this.getView().setEnable(Boolean.valueOf(!asstDescDisabled), row,
						new String[] { "fasstdesc", "fassts" });
			}
		}
		// Event templates hide the source bill and lock the event class. Other templates hide the
		// event class.
		boolean isEvent = ((Boolean) model.getValue("isevent")).booleanValue();
		if (isEvent) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "fsourcebill" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "eventclass" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "eventclass" });
		}
		this.getView().setEnable(Boolean.FALSE, new String[] { "buildvchgen" });
	}

	private void changeOrgFilterTypeFiler(List<String> ids) {
		// Null ids map to 0, duplicates collapse, and a non-numeric id throws. Any existing
		// organization filters are replaced by this single "in" filter.
		Set<Long> longIds = (Set) ids.stream().map(id -> Long.valueOf(id == null ? "0" : id))
				.collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", longIds);
		BasedataEdit acctorg = (BasedataEdit) this.getControl("createorg");
		List<QFilter> oldFilters = acctorg.getQFilters();
		if (oldFilters != null) {
			oldFilters.clear();
			oldFilters.add(qFilter);
			acctorg.setQFilters(oldFilters);
		} else {
			acctorg.setQFilter(qFilter);
		}
	}

}
