package kd.fi.ai.formplugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * Form plugin for editing voucher templates.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	// 拓展模板分录字段key
	private Set<String> extTplEntryFieldKey;

	/**
	 * Builds a template entry from row rowIndex of "vchentry" and runs its save checks, reporting
	 * each failure through checkErrorVchtemplateToSave. Returns null when the built entry is
	 * blank, but only after those checks have run.
	 */
	private VchTplEntry getVchTempEntry(int rowIndex) {
		VchTplEntry vchTempEntry = new VchTplEntry();
		// All single-language descriptions below are stored under this default-language key only.
		String localeId = Lang.defaultLang().toString();

		getModel().setEntryCurrentRowIndex("vchentry", rowIndex);
		DynamicObject vchEntryRow = (DynamicObject) this.getModel().getEntryRowEntity("vchentry", rowIndex);
		String id = vchEntryRow.getString("fentryid");
		// The new id is not written back to the row, so an unsaved row gets a different id on
		// every call.
		if (StringUtils.isBlank(id)) {
			id = UUID.randomUUID().toString();
		}
		vchTempEntry.setId(id);
		DynamicObject vchEntryTypeObj = vchEntryRow.getDynamicObject("fvchentrytypeid");
		if (vchEntryTypeObj != null) {
			// The cast requires the primary key to be a Long.
			long vchEntryTypeId = (long) vchEntryTypeObj.getPkValue();
			vchTempEntry.setVchEntryTypeId(vchEntryTypeId);
			ILocaleString entryTypeName = vchEntryTypeObj.getLocaleString("name");
			vchTempEntry.setVchEntryTypeName(new LocaleString());
			this.copyLocaleValue((ILocaleValue) entryTypeName, vchTempEntry.getVchEntryTypeName());
		}
		boolean autoBal = vchEntryRow.getBoolean("fautobal");
		vchTempEntry.setAutoBal(autoBal);
		String strAccts = vchEntryRow.getString("faccounts");
		if (StringUtils.isNotBlank(strAccts)) {
			VchTplAccts acctSet = SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
			if (autoBal) {
				String sourceType = acctSet.getSourcetype();
				// An auto-balance row accepts only "conditionexp" or "fix" as the account source
				// type.
				if (!"conditionexp".equals(sourceType) && !"fix".equals(sourceType)) {
					String message = ResManager.loadKDString("自动平衡行只能设置固定值类型科目。",
							"VchTemplateEdit_10", "fi-ai-formplugin", new Object[0]);
					checkErrorVchtemplateToSave(message);
				}
			}
			List<VchTplAcctFactorMap> factorMaps = acctSet.getFactorMaps();
			for (VchTplAcctFactorMap map : factorMaps) {
				// Both keys must be non-null because trim is called on them. The loop stops at the
				// first bad map, so the message is reported once per list.
				if (StringUtils.isEmpty(map.getSourceFieldKey().trim()) && StringUtils.isEmpty(map.getExpdescentity().trim())) {
					String message = ResManager.loadKDString("科目影响因素来源字段未设置。",
							"VchTemplateEdit_11", "fi-ai-formplugin", new Object[0]);
					checkErrorVchtemplateToSave(message);
					break;
				}
			}
			vchTempEntry.setAcctsSet(acctSet);
		}
		String strAssts = vchEntryRow.getString("fassts");
		if (StringUtils.isNotBlank(strAssts)) {
			VchTplAsst asst = SerializationUtils.fromJsonString(strAssts, VchTplAsst.class);
			List<VchTplAsstDimFactorSource> factorMaps = asst.getAsstFactors();
			for (VchTplAsstDimFactorSource map : factorMaps) {
				// Exactly one of the source field and the entity expression must be filled. For
				// example, a field alone gives 1 and passes, while both filled give 2 and fail,
				// and neither filled gives 0 and fails.
				int i = 0;
				if (!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
					i++;
				}
				if (!StringUtils.isEmpty(map.getEntityExp().trim())) {
					i++;
				}
				if (i != 1) {
					String message = ResManager.loadKDString("核算维度映射来源字段或表达式应选且只选择一项。",
							"VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]);
					checkErrorVchtemplateToSave(message);
					break;
				}
			}

			vchTempEntry.setAsst(asst);
		}
		String strMainAssts = vchEntryRow.getString("mainfassts");
		if (StringUtils.isNotBlank(strMainAssts)) {
			VchTplMainAsst mainasst = SerializationUtils.fromJsonString(strMainAssts, VchTplMainAsst.class);
			List<VchTplAsstDimFactorSource> factorMaps = mainasst.getAsstFactors();
			// Same one-of-two rule as the accounting dimensions above, applied to the main
			// dimensions.
			for (VchTplAsstDimFactorSource map : factorMaps) {
				int i = 0;
				if (!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
					i++;
				}
				if (!StringUtils.isEmpty(map.getEntityExp().trim())) {
					i++;
				}
				if (i != 1) {
					String message = ResManager.loadKDString("核算维度映射来源字段或表达式应选且只选择一项。",
							"VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]);
					checkErrorVchtemplateToSave(message);
					break;
				}
			}
			vchTempEntry.setMainAsst(mainasst);
		}
		String dcValue = vchEntryRow.getString("fdcvalue");
		if (StringUtils.isNotBlank(dcValue)) {
			VchTplDcs dcs = SerializationUtils.fromJsonString(dcValue, VchTplDcs.class);
			vchTempEntry.setDcs(dcs);
		}
		String cashflowValue = vchEntryRow.getString("cashflowvalue");
		if (StringUtils.isNotBlank(cashflowValue)) {
			VchTplCashflow cf = SerializationUtils.fromJsonString(cashflowValue, VchTplCashflow.class);
			vchTempEntry.setCashflow(cf);
			if (StringUtils.isNotBlank(strAccts) && cf.getSourcetype() != null && (
					(cf.getSourcetype().equalsIgnoreCase("mapping") && cf.getFieldmappingid() != 0) || cf.getSourcetype()
							.equalsIgnoreCase("fix") && cf.getConstid() != 0)) {
				VchTplAccts acctSet = SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
				List<Long> accids = new ArrayList<Long>();
				String type = acctSet.getSourcetype();
				if ("fix".equals(type)) {
					accids.add(acctSet.getConstid());
				} else if ("mapping".equals(type)) {
					DynamicObject accMap = BusinessDataServiceHelper.loadSingle(acctSet.getMappingid(),
							"ai_accountmaptype", "id,entryentity,entryentity.accfield,entryentity.accfield.id");
					DynamicObjectCollection entrys = accMap.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entrys) {
						accids.add(entry.getLong("accfield.id"));
					}
				}
			}
		}
		String measureUnitValue = vchEntryRow.getString("measureunitvalue");
		if (StringUtils.isNotBlank(measureUnitValue)) {
			VchTplMeasureUnit cf = SerializationUtils.fromJsonString(measureUnitValue, VchTplMeasureUnit.class);
			vchTempEntry.setMeasureunit(cf);
		}
		String currency = vchEntryRow.getString("foricurrency");
		// A blank original currency falls back to the book currency placeholder.
		if (StringUtils.isBlank(currency)) {
			vchTempEntry.setOriCurrencySet("@bookCurrencyID");
		} else {
			vchTempEntry.setOriCurrencySet(VchtemplateGetDataUtil.deletionCurrencyValue(currency));
		}
		vchTempEntry.setRateDesc(vchEntryRow.getString("fratedesc"));
		vchTempEntry.setRateNew(vchEntryRow.getString("fratenew"));
		String oriAmount = vchEntryRow.getString("foriamount");
		String oriAmountDesc = vchEntryRow.getString("foriamountdesc");
		// A blank amount becomes "@autoCal", and its description is set to the localized
		// auto-calculated text. A row where both amounts end up as "@autoCal" is rejected below
		// unless it is an auto-balance row.
		if (StringUtils.isBlank(oriAmount)) {
			vchTempEntry.setOriAmountSet("@autoCal");
			vchTempEntry.getOriAmountDesc().setItem(localeId,
					ResManager.loadKDString("系统自动计算",
							"VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
		} else {
			vchTempEntry.setOriAmountSet(oriAmount);
			vchTempEntry.getOriAmountDesc().setItem(localeId, oriAmountDesc);
		}
		String localAmount = vchEntryRow.getString("flocalamount");
		String localAmountDesc = vchEntryRow.getString("flocalamountdesc");
		if (StringUtils.isBlank(localAmount)) {
			vchTempEntry.setLocalAmountSet("@autoCal");
			vchTempEntry.getLocalAmountDesc().setItem(localeId,
					ResManager.loadKDString("系统自动计算",
							"VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
		} else {
			vchTempEntry.setLocalAmountSet(localAmount);
			vchTempEntry.getLocalAmountDesc().setItem(localeId, localAmountDesc);
		}
		// 原币金额和本位币金额均为自动计算且不是自动平衡行时无法保存凭证模板
		if (!autoBal && "@autoCal".equals(vchTempEntry.getOriAmountSet())
				&& "@autoCal".equals(vchTempEntry.getLocalAmountSet())) {
			checkErrorVchtemplateToSave(ResManager.loadKDString("一行分录不允许原币金额和本位币金额均为自动计算。",
					"VchTemplateEdit_38", "fi-ai-formplugin", new Object[0]));
		}
		vchTempEntry.setQuantitySet(vchEntryRow.getString("quantity"));
		vchTempEntry.getQuantityDesc().setItem(localeId, vchEntryRow.getString("quantitydesc"));
		vchTempEntry.setPriceSet(vchEntryRow.getString("price"));
		vchTempEntry.getPriceDesc().setItem(localeId, vchEntryRow.getString("pricedesc"));
		String explanation = vchEntryRow.getString("fexplanation");
		if (!StringUtils.isBlank(explanation)) {
			vchTempEntry.setExplanationSet(explanation);
		}
		String explanationDesc = vchEntryRow.getString("fexplanationdesc");
		vchTempEntry.getExplanationDesc().setItem(localeId, explanationDesc);

		String businessNum = vchEntryRow.getString("fbusinessnum");
		if (!StringUtils.isBlank(businessNum)) {
			vchTempEntry.setBusinessNumSet(businessNum);
		}
		String businessNumDesc = vchEntryRow.getString("fbusinessnumdesc");
		vchTempEntry.getBusinessNumDesc().setItem(localeId, businessNumDesc);

		String comassist = vchEntryRow.getString("fcomassist");
		if (StringUtils.isNotBlank(comassist)) {
			VchTplComAssist comasst = SerializationUtils.fromJsonString(comassist, VchTplComAssist.class);
			vchTempEntry.setComassist(comasst);
		}
		String dataScope = vchEntryRow.getString("fdatascope");
		if (!StringUtils.isBlank(dataScope)) {
			VchTplExpression filter = SerializationUtils.fromJsonString(dataScope, VchTplExpression.class);
			vchTempEntry.setDataScope(filter);
		}
		String expireDate = vchEntryRow.getString("expiredate");
		if (StringUtils.isNotBlank(expireDate)) {
			VchExpireDate ed = SerializationUtils.fromJsonString(expireDate, VchExpireDate.class);
			vchTempEntry.setExpireDate(ed);
		}
		boolean needMerge = vchEntryRow.getBoolean("fneedmerge");
		vchTempEntry.setNeedMerge(needMerge);
		boolean canChargeAgainst = vchEntryRow.getBoolean("fcanchargeagainst");
		vchTempEntry.setCanChargeAgainst(canChargeAgainst);
		boolean isuse = vchEntryRow.getBoolean("isuse");
		vchTempEntry.setIsuse(isuse);
		// 拓展模板分录字段
		Set<String> fieldSet = extTplEntryFieldKey;
		IDataEntityType entityType = (IDataEntityType) this.getModel().getEntryEntity("vchentry")
				.getDynamicObjectType();
		JSONObject extObj = new JSONObject();
		DataEntityPropertyCollection propColl = entityType.getProperties();
		for (IDataEntityProperty prop : propColl) {
			String propName = prop.getName();
			String nodescPropName = propName.replace("desc", "");
			if (fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
				// The value is read by the explicit rowIndex, not by the current row.
				extObj.put(propName, this.getModel().getValue(propName, rowIndex));
			}
		}
		vchTempEntry.setExtVchTplEntryFieldJson(extObj.toJSONString());
		if (vchTempEntry.getDcs().getItems().isEmpty()) {
			checkErrorVchtemplateToSave(ResManager.loadKDString("请设置借贷方向。", "VchTemplateEdit_14",
					"fi-ai-formplugin", new Object[0]));
		}
		if (StringUtils.isBlank(vchTempEntry.getOriCurrencySet())) {
			checkErrorVchtemplateToSave(ResManager.loadKDString("请设置原币。", "VchTemplateEdit_15",
					"fi-ai-formplugin", new Object[0]));
		}
		if (StringUtils.isBlank(vchTempEntry.getOriAmountSet())) {
			checkErrorVchtemplateToSave(ResManager.loadKDString("请设置原币金额。",
					"VchTemplateEdit_16", "fi-ai-formplugin", new Object[0]));
		}
		if (StringUtils.isBlank(vchTempEntry.getLocalAmountSet())) {
			checkErrorVchtemplateToSave(ResManager.loadKDString("请设置本位币金额。",
					"VchTemplateEdit_17", "fi-ai-formplugin", new Object[0]));
		}
		// String concatenation turns a null value into the text "null", never into null or an
		// empty string.
		vchTempEntry.setBelongSource(getModel().getValue("belongsource", rowIndex) + "");
		vchTempEntry.setBelongSources(getModel().getValue("belongsources", rowIndex) + "");

		if (vchTempEntry.isBlank()) {
			return null;
		}
		return vchTempEntry;
	}

	/**
	 * Returns 0 when no creating organization is set. When one is set, its primary key must be a
	 * Long.
	 */
	private long getCreateOrgId() {
		DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
		long orgId = 0L;
		if (createOrg != null) {
			orgId = (long) createOrg.getPkValue();
		}
		return orgId;
	}

	/**
	 * Returns 0 when no account table is set. When one is set, its primary key must be a Long.
	 */
	private long getAcctTableId() {
		DynamicObject acctTabObj = (DynamicObject) this.getModel().getValue("faccttableid");
		long acctTabId = 0L;
		if (acctTabObj != null) {
			acctTabId = (long) acctTabObj.getPkValue();
		}
		return acctTabId;
	}

	/**
	 * Copies every locale entry from the source into the target. Target entries for locales absent
	 * from the source are left unchanged.
	 */
	private void copyLocaleValue(ILocaleValue<String> srcValue, LocaleString tgtValue) {
		for (Map.Entry<String, String> entry : srcValue.entrySet()) {
			tgtValue.setItem(entry.getKey(), entry.getValue());
		}
	}

}
