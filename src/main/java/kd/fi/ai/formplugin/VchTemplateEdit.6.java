package kd.fi.ai.formplugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapUtil;

/**
 * Form plugin that edits a voucher template. It builds both the persisted template object and the
 * serialized template from the form model.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	private Set<String> extTplHeadFieldKey;

	private void save() {

		if (!this.checkTplValidate()) {
			return;
		}

		Long pkValue = 0L;
		String pkStr = (String) getPageCache().get("cache_pkvalue");
		// The org-switch flag is read and removed in the same save, so it affects only this save.
		// While it is set, pkValue stays 0 and a new template object is created instead of loading
		// the cached one.
		String isSwitchingOrg = (String) this.getPageCache().get("isSwitchingOrg");
		this.getPageCache().remove("isSwitchingOrg");
		if (!StringUtils.isBlank(pkStr) && StringUtils.isBlank(isSwitchingOrg)) {
			pkValue = Long.parseLong(((String) getPageCache().get("cache_pkvalue")));
		}
		// Modify permission is checked only for an existing record. A new record (pkValue 0) skips
		// this check.
		if (pkValue.longValue() != 0 && !checkModifyPermission((Long) this.getModel().getValue("createorg_id"))) {
			getView().showMessage(
					ResManager.loadKDString("当前用户没有修改权限。", "VchTemplateEdit_86", "fi-ai-formplugin", new Object[0]));
			return;
		}

		DynamicObject vchTempObj;
		MainEntityType vchTemplateType = (MainEntityType) EntityMetadataCache.getDataEntityType("ai_vchtemplate");
		if (pkValue.longValue() == 0L) {
			vchTempObj = this.createTmplateObj(vchTemplateType);
		} else {
			vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
		}
		// The object is filled from the model before the saveCheck flag is tested. A "false" flag
		// cancels only this save, because it is removed before returning.
		this.getTemplateObj(vchTemplateType, vchTempObj);

		if ("false".equals(this.getPageCache().get("saveCheck"))) {
			this.getPageCache().remove("saveCheck");
			return;
		}
		OperationResult operationResult = this.invokeOperationService("ai_vchtemplate", "save",
				new DynamicObject[] { vchTempObj });
		if (!operationResult.isSuccess()) {
			getView().showOperationResult(operationResult);
		} else {
			// pkValue here is still the value from before the save, so it is 0 for a new template.
			// It is replaced with the saved id only below.
			updatevchTempObjU(pkValue, this.getPageCache().get("oldOrg"),
					(Long) this.getModel().getValue("createorg_id"));
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
					"VchTemplateEdit_9", "fi-ai-formplugin", new Object[0]));
			getView().setReturnData("saveSuccess");
			getView().setVisible(Boolean.TRUE, new String[] { "previewvoucher" });
			// The saved id is cached so the next save loads and updates this record instead of
			// creating another one.
			if (operationResult.getSuccessPkIds().size() > 0) {
				pkValue = (Long) operationResult.getSuccessPkIds().get(0);
				getPageCache().put("cache_pkvalue", pkValue.toString());
			}
		}
		if (pkValue.longValue() != 0L) {
			DapCache.clearTemplateCache(pkValue);
		}

		/**
		 * 加载单据业务字段申明
		 */
		VCHTemplate tempTemplate = DapCache.getTemplate(vchTempObj.getLong("id"), vchTempObj.getString("fxml"));
		// This runs whether or not the save succeeded. It reloads business field declarations for
		// the template built from vchTempObj and writes them back into the config cache for the
		// same source bill and event class.
		String entityKey = vchTempObj.getString("fsourcebill_id");
		DapConfig cfg = DapCache.getDapConfigCache(entityKey, tempTemplate.getEventClassId());
		DapCache.loadingBizField(tempTemplate, cfg);
		DapCache.updateDapConfigCache(entityKey, tempTemplate.getEventClassId(), cfg);
	}

	private boolean checkModifyPermission(Long createOrg) {
		String formId = "ai_vchtemplate";
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		int result = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), createOrg, appId,
				formId, "4715a0df000000ac");
		// Only a result of 1 grants the permission, and any other value refuses it.
		if (result == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 检测用户对指定业务单元是否有新增权限 权限点:47156aff000000ac
	 */
	private boolean checkAddPermission(Long bizUnit) {
		String formId = "ai_vchtemplate";
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		int result = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), bizUnit, appId,
				formId, "47156aff000000ac");
		if (result == 1) {
			return true;
		}
		return false;
	}

	private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
		// The operation is executed by the type configured for this entity and operation key, not
		// by the key itself.
		Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
		String type = (String) op.get("type");
		OperationResult rtn = OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
		return rtn;
	}

	private void getTemplateObj(MainEntityType vchTemplateType, DynamicObject vchTemplateObj) {
		IDataModel model = this.getModel();
		vchTemplateObj.set("number", model.getValue("number"));
		DynamicObject createorg = (DynamicObject) model.getValue("createorg");
		if (createorg != null) {
			vchTemplateObj.set("createorg", createorg);
		}
		// org and useorg always take the create org, even when it is null. createorg above is set
		// only when non-null.
		vchTemplateObj.set("org", model.getValue("createorg"));
		vchTemplateObj.set("useorg", model.getValue("createorg"));
		vchTemplateObj.set("faccttableid", model.getValue("faccttableid"));
		vchTemplateObj.set("booktype", model.getValue("booktype"));
		vchTemplateObj.set("reoper", model.getValue("reoper"));
		vchTemplateObj.set("buildbizvoucher", (Boolean) model.getValue("buildbizvoucher"));
		String ctg = (String) model.getValue("ctrlstrategy");
		// The fallback order is the value on the form, then the base data control strategy for the
		// create org, then "7". When there is no create org, the lookup gets an empty org id.
		if (StringUtils.isEmpty(ctg)) {
			String orgId = "";
			if (createorg != null) {
				orgId = String.valueOf(createorg.getPkValue());
			}
			ctg = BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", orgId);
			if (StringUtils.isEmpty(ctg)) {
				ctg = "7";
			}
		}
		vchTemplateObj.set("ctrlstrategy", ctg);
		vchTemplateObj.set("oper", model.getValue("oper"));
		vchTemplateObj.set("unoper", model.getValue("unoper"));
		vchTemplateObj.set("buildvchgen", model.getValue("buildvchgen"));
		boolean isevent = (boolean) model.getValue("isevent");
		Set<String> entityIds = new HashSet(3);
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		MainEntityType mainET = readSrcMainET();
		List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, mainET, false, true, false);
		DapUtil.removeItemClassPropComboItem(items, vchTemplateType);
		// 核算组织业务字段
		String value = (String) model.getValue("facctorgid");
		String bizOrgField = "";
		// The stored value is the caption of the combo item whose value matches, compared ignoring
		// case. If several items match, the last one wins. If none match, an empty string is
		// stored.
		for (ComboItem c : items) {
			if (value.equalsIgnoreCase((String) c.getValue())) {
				bizOrgField = c.getCaption().toString();
			}
		}
		vchTemplateObj.set("facctorgid", bizOrgField);
		// 核算日期业务字段
		vchTemplateObj.set("fvoucherdatedesc", model.getValue("fvoucherdatedesc"));
		// 凭证类型
		vchTemplateObj.set("fvchtypedesc", model.getValue("fvchtypedesc"));
		// 业务日期
		vchTemplateObj.set("fbizDatedesc", model.getValue("fbizDatedesc"));

		vchTemplateObj.set("name", this.getModel().getValue("fdescription"));
		Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
		DynamicObject sourceBillObj = (DynamicObject) sourceTuple.item2;
		BasedataProp sourceBillProp = null;

		// For an event class, the event class id goes into eventclass and fsourcebill is fixed to
		// "ai_eventclass". Otherwise the source bill id goes directly into fsourcebill.
		if (((Boolean) sourceTuple.item1).booleanValue()) {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("eventclass");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, "ai_eventclass");
		} else {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());
		}
		BasedataProp acctTableProp = (BasedataProp) vchTemplateType.getProperty("faccttableid");
		DynamicObject acctTableObj = (DynamicObject) this.getModel().getValue("faccttableid");
		if (acctTableObj != null) {
			acctTableProp.getRefIdProp().setValue(vchTemplateObj, acctTableObj.getPkValue());
		}

		String newSortOrder = (String) this.getModel().getValue("newsortorder");
		vchTemplateObj.set("newsortorder", newSortOrder);
		VCHTemplate vchTemplate = getVchTemplate();
		Map<String, String> jsonDatas = vchTemplate.serializeToString();

		// Only the "json" entry of the serialized map is persisted.
		vchTemplateObj.set("fxml", jsonDatas.get("json"));
	}

	private DynamicObject createTmplateObj(MainEntityType vchTemplateType) {
		DynamicObject vchTempObj = new DynamicObject(vchTemplateType);
		// A new template starts with status "C", enabled "1" and not system preset. The creator is
		// a stub object that carries only the current user id.
		vchTempObj.set("status", "C");
		String currUserId = RequestContext.get().getUserId();
		BasedataProp creatorProp = (BasedataProp) vchTemplateType.getProperty("creator");
		DynamicObject creatorDo = ORM.create().newDynamicObject(creatorProp.getBaseEntityId());
		creatorDo.set("id", currUserId);
		vchTempObj.set("creator", creatorDo);
		vchTempObj.set("createtime", new Date());

		vchTempObj.set("enable", "1");
		vchTempObj.set("fissyspreset", Boolean.valueOf(false));
		return vchTempObj;
	}

	private VCHTemplate getVchTemplate() {
		VCHTemplate vchTemplate = new VCHTemplate();
		vchTemplate.setBillNo((String) this.getModel().getValue("number"));
		ILocaleValue<String> description = (ILocaleValue) this.getModel().getValue("fdescription");
		this.copyLocaleValue(description, vchTemplate.getDescription());
		Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
		DynamicObject srcBill = (DynamicObject) sourceTuple.item2;
		if (((Boolean) sourceTuple.item1).booleanValue()) {
			vchTemplate.setEvent(true);
			vchTemplate.setEventClassId(srcBill.getLong("id"));
			vchTemplate.setSourceBill(srcBill.getDataEntityType().getName());
		} else if (srcBill != null) {
			vchTemplate.setSourceBill((String) srcBill.getPkValue());
		}
		DynamicObject acctTable = (DynamicObject) this.getModel().getValue("faccttableid");
		if (acctTable != null) {
			vchTemplate.setAcctTableId((Long) acctTable.getPkValue());
		}
		DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue("booktype");
		if (bookTypes != null) {
			List<Long> bookTypeIds = new ArrayList(bookTypes.size());
			for (DynamicObject bookType : bookTypes) {
				bookTypeIds.add(Long.valueOf(bookType.getLong("fbasedataid_id")));
			}
			vchTemplate.setBookTypeIds(bookTypeIds);
		}
		vchTemplate.setBuildbizvoucher((Boolean) this.getModel().getValue("buildbizvoucher"));
		String vchGroup = (String) this.getModel().getValue("fvchtype");
		if (!StringUtils.isBlank(vchGroup)) {
			VchTplVoucherTypes vchGroupSet = (VchTplVoucherTypes) SerializationUtils.fromJsonString(vchGroup,
					VchTplVoucherTypes.class);
			vchTemplate.setVchTypesSet(vchGroupSet);
		}
		String acctOrg = (String) this.getModel().getValue("facctorgid");
		vchTemplate.setAcctOrgSet(acctOrg);

		String vchDate2 = (String) this.getModel().getValue("fvoucherdate2");
		if (StringUtils.isNotBlank(vchDate2)) {
			VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(vchDate2, VchExpireDate.class);
			vchTemplate.setVchDateSet2(ed);
		}

		String creator = (String) this.getModel().getValue("fcreator");
		if (StringUtils.isNotBlank(creator)) {
			VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(creator,
					VchTplCreator.class);
			vchTemplate.setCreatorSet(vchTplCreator);
		}
		String bizDate2 = (String) this.getModel().getValue("fbizDate2");
		if (StringUtils.isNotBlank(bizDate2)) {
			VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(bizDate2, VchExpireDate.class);
			vchTemplate.setBizDateSet2(ed);
		}

		String vchDate = (String) this.getModel().getValue("fvoucherdate");
		vchTemplate.setVchDateSet(vchDate);
		String bizDate = (String) this.getModel().getValue("fbizDate");
		vchTemplate.setBizDateSet(bizDate);

		String reference = (String) getModel().getValue("freference");
		vchTemplate.setReferenceSet(reference);
		String referenceDesc = (String) getModel().getValue("freferencedesc");
		vchTemplate.setReferencedescSet(referenceDesc);

		String paymentstatus = (String) getModel().getValue("paymentstatus");
		vchTemplate.setPaymentstatus(paymentstatus);

		String payer = (String) getModel().getValue("payer");
		vchTemplate.setPayer(payer);

		vchTemplate.setAttachment((String) getModel().getValue("attachment"));

		String conditionStr = (String) this.getModel().getValue("condition");

		if (StringUtils.isNotBlank(conditionStr)) {
			VchTplExpression filterSet = (VchTplExpression) SerializationUtils.fromJsonString(conditionStr,
					VchTplExpression.class);
			vchTemplate.setFilterSet(filterSet);
		}
		// 归集类型
		String type = getModel().getValue("funiontype") + "";
		if ("1".equals(type)) {
			vchTemplate.setUnionType(GLVoucherUnionType.UnionAll);
		} else if ("2".equals(type)) {
			vchTemplate.setUnionType(GLVoucherUnionType.UnionByFields);
		} else {
			vchTemplate.setUnionType(GLVoucherUnionType.Single);
		}
		// 归集的匹配字段
		String field = getModel().getValue("fmatchfieldkey") + "";
		vchTemplate.setUnionFieldKeys(field);
		// 匹配字段介绍
		String fieldValu = getModel().getValue("fmatchfieldname") + "";
		vchTemplate.setUnionFieldValue(fieldValu);
		String entryOrder = getModel().getValue("fentryorder") + "";
		// The entry order is matched against the enum values as text. Anything unmatched,
		// including null, becomes OriginalOrder.
		if (entryOrder.equalsIgnoreCase(VCHEntryOrder.FirstDebit.getValue() + ""))
			vchTemplate.setEntryOrder(VCHEntryOrder.FirstDebit);
		else if (entryOrder.equalsIgnoreCase(VCHEntryOrder.TemplateOrder.getValue() + ""))
			vchTemplate.setEntryOrder(VCHEntryOrder.TemplateOrder);
		else {
			vchTemplate.setEntryOrder(VCHEntryOrder.OriginalOrder);
		}
		String entryMerge = (String) this.getModel().getValue("entrymergeoption");
		if (StringUtils.isNotBlank(entryMerge)) {
			VchTplEntryMergeOption entryMergeOption = (VchTplEntryMergeOption) SerializationUtils
					.fromJsonString(entryMerge, VchTplEntryMergeOption.class);
			vchTemplate.setEntryMergeOption(entryMergeOption);
		}

		/**
		 * 处理其他字段，自定义插件中动态加载的
		 */
		this.loadExtFieldInfo();
		// extTplHeadFieldKey is read only after loadExtFieldInfo has run on the line above.
		Set<String> fieldSet = extTplHeadFieldKey;
		// 动态获取MainEntityType
		MainEntityType entityType = (MainEntityType) this.getModel().getDataEntity().getDataEntityType();

		JSONObject extObj = new JSONObject();
		DataEntityPropertyCollection propColl = entityType.getProperties();
		// A property is copied when its name, or its name with every "desc" removed, is an
		// extension key. For example, a property named "fpayerdesc" is included when "fpayer" is a
		// key.
		for (IDataEntityProperty prop : propColl) {
			// 字段标识
			String propName = prop.getName();
			// 带desc的字段也按去掉desc后的标识匹配
			String nodescPropName = propName.replace("desc", "");
			if (!fieldSet.contains(propName) && !fieldSet.contains(nodescPropName)) {
				continue;
			}
			extObj.put(propName, getModel().getValue(propName));
		}
		vchTemplate.setExtVchTplFieldJson(extObj.toJSONString());

		// 保存规则
		int rowCount = this.getModel().getEntryRowCount("bizgroupentry");
		// The builder below moves the current row of both entries while it reads each group. Both
		// current rows are saved here and restored after the loop, so the form keeps the row the
		// user had selected.
		int currBizEntryRowIndex = this.getModel().getEntryCurrentRowIndex("bizgroupentry");
		int currVchEntryRowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			VchTplBizGroup bizGroup = this.getVchTempBizGroup(rowIndex);
			if (bizGroup != null) {
				// Seq is 1-based and counts only the groups that are kept. For example, if rows 0,
				// 1 and 2 exist and row 1 returns null, the kept groups get seq 1 and 2.
				bizGroup.setSeq(vchTemplate.getBizGroups().size() + 1);
				vchTemplate.getBizGroups().add(bizGroup);
			}
		}
		this.getModel().setEntryCurrentRowIndex("bizgroupentry", currBizEntryRowIndex);
		this.getModel().setEntryCurrentRowIndex("vchentry", currVchEntryRowIndex);

		// Only voucher status "2" marks the voucher as submitted.
		boolean siSub = "2".equals(this.getModel().getValue("voucherstatus"));
		vchTemplate.setSubmit(siSub);
		// A null relation source also becomes the text "null".
		vchTemplate.setRelationshipSourcebill(getModel().getValue("relationsource_id") + "");
		Object commonInfo = getModel().getValue("commonfielddesc");
		if (StringUtils.isNotBlank(commonInfo)) {
			Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(commonInfo.toString(),
					Map.class);
			vchTemplate.setTargetField(map.get("targetfield"));
			vchTemplate.setSourceField(map.get("sourcefield"));
		}
		Object relationbills = getModel().getValue("relationbills");

		if (relationbills != null) {
			DynamicObjectCollection relationbillscol = (DynamicObjectCollection) relationbills;
			vchTemplate.setRelationshipSourcebillcol(relationbillscol.stream()
					.map(v -> v.get("fbasedataid_id").toString()).collect(Collectors.toList()));

			Object info = getModel().getValue("recommoninfo");
			if (info != null && info != "") {
				@SuppressWarnings("unchecked")
				Map<String, String> infoMap = (Map<String, String>) SerializationUtils.fromJsonString(
						info.toString(), Map.class);
				vchTemplate.setSourceAndTargetFieldcol(infoMap);
			}

		}

		return vchTemplate;
	}

	// 将日期字段标识转换为新的日期设置
	private VchExpireDate convertToNewDateBox(String dateFieldName) {
		String fieldAlias;
		// The two special names are matched ignoring case. Any other name is looked up on the
		// source entity for its display name, and the alias stays null when the source entity type
		// cannot be read.
		if (dateFieldName.equalsIgnoreCase("newdate")) {
			fieldAlias = VchExpireDate.newDateAlias();
		} else if (dateFieldName.equalsIgnoreCase("lastdate")) {
			fieldAlias = VchExpireDate.lastDateAlias();
		} else {
			MainEntityType srcMainET = this.readSrcMainET();
			if (srcMainET != null) {
				fieldAlias = srcMainET.getProperty(dateFieldName).getDisplayName().getLocaleValue();
			} else {
				fieldAlias = null;
			}
		}
		VchExpireDate box = new VchExpireDate();
		box.setSourcetype("exp");
		box.setDateName(fieldAlias);
		box.setExp(dateFieldName);
		return box;
	}

	// 读取业务分组行及其分录，没有过滤条件也没有分录时返回null
	private VchTplBizGroup getVchTempBizGroup(int rowIndex) {
		// Making this row current is what makes the vchentry count and rows below belong to this
		// business group. Its caller must restore the current row afterwards.
		this.getModel().setEntryCurrentRowIndex("bizgroupentry", rowIndex);
		DynamicObject row = this.getModel().getEntryRowEntity("bizgroupentry", rowIndex);
		VchTplBizGroup bizGroup = new VchTplBizGroup();
		String id = row.getString("fbizgroupid");
		if (StringUtils.isBlank(id)) {
			// A row without a stored group id gets a fresh random id on every build. This method
			// does not write the id back to the row.
			id = UUID.randomUUID().toString();
		}
		bizGroup.setId(id);
		String str = row.getString("fbillfiltercontext");
		if (!StringUtils.isBlank(str)) {
			VchTplExpression filterSet = (VchTplExpression) SerializationUtils.fromJsonString(str,
					VchTplExpression.class);
			bizGroup.setFilterSet(filterSet);
		}
		int entryRowCount = this.getModel().getEntryRowCount("vchentry");
		for (int entryRowIndex = 0; entryRowIndex < entryRowCount; entryRowIndex++) {
			VchTplEntry vchTempEntry = this.getVchTempEntry(entryRowIndex);
			if (vchTempEntry != null) {
				vchTempEntry.setSeq(bizGroup.getVchEntrys().size() + 1);
				bizGroup.getVchEntrys().add(vchTempEntry);
			}
			rowIndex++;
		}
		// A group with a blank filter and no entries is dropped, and the caller skips null
		// results.
		if (bizGroup.getFilterSet().isBlank() && bizGroup.getVchEntrys().size() == 0) {
			return null;
		}
		return bizGroup;
	}
}
