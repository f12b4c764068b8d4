package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * Form plugin for editing voucher template entry rows. preSetVoucherInfo fills one row with
 * default account, assist, explanation, expiry date, cash flow, currency, rate and amount
 * settings.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    private Log logger = LogFactory.getLog(VchTemplateEdit.class);
    /**
     * Stays TRUE except while the rate fields are being cleared, and is set back to TRUE right
     * after.
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;

    private void preSetVoucherInfo(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        // Only values containing "-" start the prefill. Null or other values leave the row
        // untouched.
        if(newValue == null || !newValue.toString().contains("-")) {
           return;     
        }
        try {
        	// If the old value already had "-", the row was prefilled before, so it is left alone
        	// and its edited settings are kept.
        	if(oldValue != null && oldValue.toString().contains("-")) {
        		return;
        	}
			IDataModel model = getModel();
			String json_ac = "{\"status\":true,\"dataStr\":\"{\\\"handinput\\\":\\\"0\\\",\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"mappingid\\\":0,\\\"acctName\\\":\\\"id\\\",\\\"acctNumber\\\":\\\"\\\",\\\"exp\\\":\\\"account.id\\\",\\\"accts\\\":[],\\\"factorMaps\\\":[],\\\"vchTplAcccounts\\\":{\\\"items\\\":[]}}\",\"formId\":\"ai_vchacct-faccountdesc\"}";
			VchReturnData retData = SerializationUtils.fromJsonString(json_ac, VchReturnData.class);
			VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
			// All the put and clear calls below use this one per-row key, each with its own
			// retData.
			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
			// Starts empty, so the size checks below skip setting assist fields when fillFieldAsst
			// is not called.
			HashMap<String, String> map = new HashMap<>(2);
			   /*设置特殊辅助项*/
			Set<String> allAsstTypeID = new HashSet<>();
			
     			String sourceType = vchTempAccts.getSourcetype();
            if("conditionexp".equalsIgnoreCase(sourceType)) {
                allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");

                // Saved as "vch"+row so a row added later can look up which special assist types
                // this row carries.
                getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
            }
			// An empty account name clears both account fields and this row's cache entry.
			if("".equals(vchTempAccts.getAcctName())) {
				model.setValue("faccounts", "", row);
				model.setValue("faccountdesc", "", row);
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			} else {
				model.setValue("faccounts", retData.getDataStr(), row);
				String acctName = vchTempAccts.getAcctName();
				model.setValue("faccountdesc", acctName, row);
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);

				if(!StringUtils.isEmpty(acctName)){
					acctName = acctName.trim();
					// When the account name starts with a GetSourceBillVCPropertyValue( or
					// GetSourceBillPropertyValue( call, the assist fields are disabled and
					// cleared.
					boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0 || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
					getView().setEnable(!asstDescDisabled, row, new String[]{"fasstdesc", "fassts"});
					if(asstDescDisabled) {
						model.setValue("fasstdesc", "", row);
						model.setValue("fassts", "", row);
					}
				}
				/*根据前面的分录找出最近变更的一行，取值进行设置*/
				String isAdd = (String)getPageCache().get("isAdd");//是否为增加新分录
				// The flag is removed as soon as it is read, so it applies to this one change
				// only.
				getPageCache().remove("isAdd");
				String newFasstdesc = "";
				String newFassts = "";
				VchTplAsst newVchTplAsst = new VchTplAsst();
				// These lists, newVchTplAsst and the two strings are shared by every fillFieldAsst
				// call in this pass. Each call receives the results of the previous one.
				List<AbstractVchTplItemMap> newVchLists = new ArrayList<>(16);
				List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<>(16);
				// An existing row refills its assist values from the "fassts" held in the page
				// cache, which is also used only once.
				if("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)){//当前行不是新增行的情况
					String fassts = (String)getPageCache().get("fassts");
					getPageCache().remove("fassts");
					if(allAsstTypeID!=null && allAsstTypeID.size()>0 && StringUtils.isNotBlank(fassts)){
						VchTplAsst vchTplAsst = SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
						map = fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists,newVchTplAsst);
					}
					if(map.size()>0){
						newFasstdesc = map.get("fasstdesc");
						newFassts = map.get("fassts");
						getModel().setValue("fassts",newFassts,row);
						if(StringUtils.isNotBlank(newFasstdesc)){
							// Cuts at the last "/", so "A/B/" becomes "A/B".
							getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
						}
					}
				}else if(row >0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)){//当前行是新增行的情况
					// A new row walks back from the nearest earlier row. The loop stops once every
					// special assist type has been filled.
					for(int i=row-1;i>=0 && allAsstTypeID.size()!=0 ;i--){
						if(i==row){
							getModel().setValue("fasstdesc","",row);
						}
						String allAsstTypeIDCache = (String)getPageCache().get("vch"+i);
						if(!StringUtils.isNotBlank(allAsstTypeIDCache)){
							continue;
						}
						Set<String> allAsstTypeIDSet = SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
						if(allAsstTypeIDSet!=null&allAsstTypeIDSet.size()>0){
							String fassts = (String)model.getValue("fassts",i);
							if(StringUtils.isNotBlank(fassts)){
								VchTplAsst vchTplAsst = SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
								/** 当前需要取值的特殊辅助项*/
								Set<String> result = new HashSet<>();
								result.addAll(allAsstTypeID);
								// Only types that this row needs and that row i also carries are
								// taken from row i.
								result.retainAll(allAsstTypeIDSet);
								map = fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists,newVchTplAsst);
								// Types that are already filled are dropped, so a nearer row wins
								// over a farther one.
								allAsstTypeID.removeAll(result);
								if(map.size()>0){
									newFasstdesc = map.get("fasstdesc");
									newFassts = map.get("fassts");
									getModel().setValue("fassts",newFassts,row);
									if(StringUtils.isNotBlank(newFasstdesc)){
										getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
									}
								}
							}
						}
					}
				} else{
					getModel().setValue("fassts","",row);
					getModel().setValue("fasstdesc","",row);
				}
			}
            
            // Defaults the explanation to the {edescription} expression.
            String json_ex = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"{edescription}\\\",\\\"exprTran\\\":\\\"{摘要}\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"exprDesc\\\":\\\"{摘要}\\\"}\",\"formId\":\"ai_expression-fexplanationdesc\"}";
            retData = SerializationUtils.fromJsonString(json_ex, VchReturnData.class);
            VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
            getModel().setValue("fexplanation", filterObj.getExpression(), row);
            String desp = filterObj.getDescription().toString();
            // A non-blank translated text is shown and cached. A blank one clears both the
            // description and the cache entry.
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
                EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
            } else {
                desp = "";
                EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
            }

            getModel().setValue("fexplanationdesc", desp, row);
            
		
			String json_ed = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"items\\\":[{\\\"pkValue\\\":0,\\\"fieldExp\\\":{\\\"expression\\\":\\\"expiredate\\\",\\\"exprTran\\\":\\\"到期日\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"到期日\\\"},\\\"exprDesc\\\":\\\"到期日\\\"},\\\"filterSet\\\":{\\\"exprTran\\\":\\\"\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":true,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"\\\"}}}],\\\"exp\\\":\\\"\\\",\\\"dateName\\\":\\\"\\\",\\\"singleField\\\":\\\"expiredate\\\",\\\"descriptionString\\\":\\\"到期日\\\"}\",\"formId\":\"ai_formulafilterset-expiredatedesc\"}";
			retData = SerializationUtils.fromJsonString(json_ed, VchReturnData.class);
			VchExpireDate expireDate = SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
			// An expiry setup with no items clears both fields and the cache entry.
			if(expireDate.getItems().size() == 0) {
				getModel().setValue("expiredate", "", row);
				getModel().setValue("expiredatedesc", "", row);
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			} else {
				String description = expireDate.getDescriptionString();
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				getModel().setValue("expiredate", retData.getDataStr(), row);
				getModel().setValue("expiredatedesc", description, row);
			}

			String json_ms = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"fieldmappingid\\\":0,\\\"description\\\":\\\"id\\\",\\\"exp\\\":\\\"maincfitem.id\\\",\\\"cashFName\\\":\\\"id\\\",\\\"suppcfitemid\\\":0,\\\"suppcfid\\\":0,\\\"supmappingid\\\":0,\\\"supexp\\\":\\\"suppcfitem.id\\\",\\\"supCashName\\\":\\\"id\\\",\\\"supdescription\\\":\\\"id\\\",\\\"vchMainDataMapping\\\":[],\\\"vchSupDataMapping\\\":[]}\",\"formId\":\"ai_cashflowitem-cashflowdesc\"}";
			retData = SerializationUtils.fromJsonString(json_ms, VchReturnData.class);
			VchTplCashflow cashflow = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
			getModel().setValue("cashflowvalue", retData.getDataStr(), row);
			// Uses the main description, the supplementary one, or both joined by a comma. With
			// "id" and "id" the result is "id,id".
			String str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription() :
				StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription() : cashflow.getDescription() + ","
				+ cashflow.getSupdescription();
			getModel().setValue("cashflowdesc", str, row);
			if(StringUtils.isEmpty(str)) {
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			} else {
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			}
			String bookType = VchtemplateGetDataUtil.additionCurrencyValue("currency", "gl_voucher");
			getModel().setValue("foricurrency", bookType, row);
			String kdString = ResManager.loadKDString("汇率","VchTemplateEdit_95","fi-ai-formplugin",new Object[0]);
			String json_hl = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"field\\\",\\\"fix\\\":\\\"\\\",\\\"exp\\\":\\\"localrate\\\",\\\"name\\\":\\\"" +  kdString + "\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
			retData = SerializationUtils.fromJsonString(json_hl, VchReturnData.class);
			VchTplRate vchTplRate = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			getModel().setValue("fratedesc", vchTplRate.getName());
			getModel().setValue("fratenew",retData.getDataStr());
			if (StringUtils.isNotEmpty(vchTplRate.getFix()) ) {
				String currency = (String) getModel().getValue("foricurrency", row);
				// A fixed rate type "1" is allowed only when the currency is "@bookCurrencyID".
				// Any other currency shows a tip and clears all three rate fields.
				if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
					IsPropertyChanged = Boolean.FALSE;
					getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率”。","VchTemplateEdit_5","fi-ai-formplugin",new Object[0]));
					getModel().setValue("frate", null, row);
					getModel().setValue("fratenew", null, row);
					getModel().setValue("fratedesc", null, row);
					IsPropertyChanged = Boolean.TRUE;
				}
			}
			// The cache entry depends on exp, not on fix.
			if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			}else {
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			}
			kdString = ResManager.loadKDString("原币借方","VchTemplateEdit_96","fi-ai-formplugin",new Object[0]);
			// Original-currency amount defaults to debitori and local amount to debitlocal. Each
			// description follows the same blank-text rule as the explanation.
			String json_or = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitori\\\",\\\"exprTran\\\":\\\""+ kdString + "\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"" + kdString + "\\\"},\\\"exprDesc\\\":\\\""+ kdString + "\\\"}\",\"formId\":\"ai_expression-foriamountdesc\"}";
			retData = SerializationUtils.fromJsonString(json_or, VchReturnData.class);
			filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
			getModel().setValue("foriamount", filterObj.getExpression(), row);
			desp = filterObj.getDescription().toString();
			if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
				desp = filterObj.getExprTran();
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			} else {
				desp = "";
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			}
			getModel().setValue("foriamountdesc", desp, row);
			kdString = ResManager.loadKDString("借方","VchTemplateEdit_97","fi-ai-formplugin",new Object[0]);
			String json_lo = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitlocal\\\",\\\"exprTran\\\":\\\""+ kdString + "\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"" + kdString + "\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"" + kdString + "\\\"},\\\"exprDesc\\\":\\\"借方\\\"}\",\"formId\":\"ai_expression-flocalamountdesc\"}";
			retData = SerializationUtils.fromJsonString(json_lo, VchReturnData.class);
			filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
			getModel().setValue("flocalamount", filterObj.getExpression(), row);
			desp = filterObj.getDescription().toString();
			if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
				desp = filterObj.getExprTran();
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			} else {
				desp = "";
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			}
			getModel().setValue("flocalamountdesc", desp, row);
		} catch (Exception e) {
			logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}

    }

}
