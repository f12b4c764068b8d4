package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.VchTplSuppcfitem;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * Form plugin that loads a stored voucher template object into the edit form's header fields and
 * its group and entry rows.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	private Log logger = LogFactory.getLog(VchTemplateEdit.class);

    private Map<String,List<VchTplField>> extFieldMap ;

	
	/**
	 * Copies the header fields, then parses fxml and fills groups, entries and their descriptions.
	 */
	private void setTemplateObj(DynamicObject vchTemplateObj) {
		getModel().setValue("buildbizvoucher", (Boolean) vchTemplateObj.get("buildbizvoucher"));
		getModel().setValue("fissyspreset", vchTemplateObj.get("fissyspreset"));
		
		getModel().setValue("number", vchTemplateObj.get("number"));
		getModel().setValue("fdescription", vchTemplateObj.get("name"));
		getModel().setValue("reoper", vchTemplateObj.get("reoper"));
		
		//原始单据
		DynamicObject sourceBillObj = (DynamicObject) vchTemplateObj.get("eventclass");
		// An event class takes precedence over a source bill. In that case fsourcebill holds the
		// entity key "ai_eventclass" instead of a bill id.
		if (sourceBillObj != null) {
            IDataModel model = (IDataModel)(this.getModel());
            model.setValue("isevent",Boolean.valueOf(true));
			model.setValue("eventclass", sourceBillObj.getPkValue());
			getModel().setValue("fsourcebill", "ai_eventclass");}
		else {
			sourceBillObj = (DynamicObject) vchTemplateObj.get("fsourcebill");
			if (sourceBillObj != null) {
				getModel().setValue("fsourcebill", sourceBillObj.getPkValue());
			}
		}
		
		//创建组织为空时取组织
		Object orgObj = vchTemplateObj.get("createorg")==null?vchTemplateObj.get("org"):vchTemplateObj.get("createorg");
		getModel().setValue("createorg",orgObj);
		// An org already on the form is kept; the template's org fills it only when it is empty.
		if(getModel().getValue("org")==null) {
			getModel().setValue("org", vchTemplateObj.get("org"));
		}
		// 参数字符串,此为控制策略
		String cstg=vchTemplateObj.getString("ctrlstrategy");
		// The control strategy comes from the stored value first. If that is blank, it comes from
		// the base data control strategy of the org. If that is also blank, "7" is used.
		if(cstg==null || cstg.trim().equals("")) {
			// orgObj is createorg, or org when createorg is null. Its primary key identifies the
			// org for the lookup.
			cstg=BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", ((DynamicObject) orgObj).getPkValue().toString());
			if(cstg==null || cstg.trim().equals("")) {
				cstg="7"; //默认控制策略
			}
		}
		getModel().setValue("ctrlstrategy", cstg);
		
		DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
		// The book type is copied only when the first row has a base data object. Otherwise the
		// field is cleared.
		DynamicObject dynamicObject=(dynamicObjectCollection==null || dynamicObjectCollection.isEmpty()) ? null : dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"); 
		if(dynamicObject!=null) {
			//会计核算体系
			getModel().setValue("booktype", vchTemplateObj.get("booktype"));
		}else {
			getModel().setValue("booktype", null);
		}
		
		//辅助核算体系
		DynamicObject acctTableObj = (DynamicObject) vchTemplateObj.get("faccttableid");
		if (acctTableObj != null) {
			getModel().setValue("faccttableid", acctTableObj.getPkValue());
			visableComassistField(Long.parseLong(acctTableObj.getPkValue().toString()));
		}
		
		getModel().setValue("oper", vchTemplateObj.get("oper"));
		getModel().setValue("unoper",vchTemplateObj.get("unoper"));
		
		// buildvchgen is always set to "2" whatever the stored template holds.
		getModel().setValue("buildvchgen", "2");
		

		String toJson = vchTemplateObj.getString("fxml");
		ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateObj.get("fxmllang");

		// With blank fxml, only the header fields above are filled, and the grouping, dates,
		// entries and similar fields keep their form values.
		if (!StringUtils.isBlank(toJson)) {
			VCHTemplate vchTemplate=null;
			
			// The header fields above are already set when this fails. The exception is logged
			// with its cause and replaced by a localized business message.
			try {
				vchTemplate = VCHTemplate.deserializeFromString(toJson,langJsons);
			}
			catch(Exception e) {
				logger.error("######## 业务单据生成凭证控制, 凭证模板有误,不能读取,序列化出错， ", e);
				throw new KDBizException(ResManager.loadKDString("凭证模板有误,不能读取", "VchTemplateEdit_18", "fi-ai-formplugin", new Object[0]));
			}
			
			if (vchTemplate.getUnionType() != null) {
				getModel().setValue("funiontype", vchTemplate.getUnionType().getValue());
			}
			getModel().setValue("fmatchfieldname", vchTemplate.getUnionFieldValue());
			getModel().setValue("fmatchfieldkey", vchTemplate.getUnionFieldKeys());
			
			if (vchTemplate.getEntryOrder() != null) {
				getModel().setValue("fentryorder", vchTemplate.getEntryOrder().getValue());
			}

			//凭证状态
			getModel().setValue("voucherstatus", vchTemplate.isSubmit() ? 2 : 1);
			//源单据
			setRelationVoucher(vchTemplate.getRelationshipSourcebill());
			
			// 凭证类型描述
			StringBuilder grpDesc = new StringBuilder();
			// The voucher type names are joined with '/', e.g. "X" and "Y" give "X/Y".
			int i = 0;
			for (VchTplVoucherType vchTempGrp : vchTemplate.getVchTypesSet().getItems()) {
				if (i > 0) {
					grpDesc.append('/');
				}
				grpDesc.append(vchTempGrp.getVchGrpName().getLocaleValue());
				i++;
			}
			getModel().setValue("fvchtypedesc", grpDesc.toString());
			// 凭证类型
			String vchGrpToJson = SerializationUtils.toJsonString(vchTemplate.getVchTypesSet());
			getModel().setValue("fvchtype", vchGrpToJson);

			getModel().setValue("facctorgid", vchTemplate.getAcctOrgSet());

			// 凭证日期表达式
			VchExpireDate vchDate=vchTemplate.getVchDateSet2();
			// The newer date expression is preferred. Without it, the old date field name is
			// converted into a VchExpireDate, and its date name becomes the description.
			if(vchDate!=null) {
				String json = SerializationUtils.toJsonString(vchDate);
				getModel().setValue("fvoucherdate2", json);
				getModel().setValue("fvoucherdatedesc", vchDate.getDescriptionString());
			}else {
				String dateFieldName = (String) vchTemplate.getVchDateSet();
				VchExpireDate box=this.convertToNewDateBox(dateFieldName);
				String json = SerializationUtils.toJsonString(box);
				getModel().setValue("fvoucherdate2", json);
				getModel().setValue("fvoucherdatedesc", box.getDateName());
			}
	
			// 业务日期表达式
			VchExpireDate bizDate=vchTemplate.getBizDateSet2();
			if(bizDate!=null) {
				String json = SerializationUtils.toJsonString(bizDate);
				getModel().setValue("fbizDate2", json);
				getModel().setValue("fbizDatedesc", bizDate.getDescriptionString());
			}else {
				String dateFieldName = (String) vchTemplate.getBizDateSet();
				VchExpireDate box=this.convertToNewDateBox(dateFieldName);
				String json = SerializationUtils.toJsonString(box);
				getModel().setValue("fbizDate2", json);
				getModel().setValue("fbizDatedesc", box.getDateName());
			}
			
			
			// The old date fields are still written next to the new expressions.
			getModel().setValue("fvoucherdate", vchTemplate.getVchDateSet());
			getModel().setValue("fbizDate", vchTemplate.getBizDateSet() );
			getModel().setValue("freferencedesc", vchTemplate.getReferencedescSet());
			getModel().setValue("freference", vchTemplate.getReferenceSet());

			getModel().setValue("attachment", vchTemplate.getAttachment());
			
			//分录合并选项
			if (vchTemplate.getEntryMergeOption()==null) {
				getModel().setValue("entrymergeoption", "");
				getModel().setValue("entrymergeoptiondesc", "");				
			}else {
				String entryMergeJson = SerializationUtils.toJsonString(vchTemplate.getEntryMergeOption());
				getModel().setValue("entrymergeoption", entryMergeJson);
				getModel().setValue("entrymergeoptiondesc", vchTemplate.getEntryMergeOption().toString());
			}

			VchTplCreator creator = vchTemplate.getCreatorSet();
			// Same for the creator: no creator setting clears both fields.
			if (creator == null) {
				getModel().setValue("fcreator", "");
				getModel().setValue("fcreatordesc", "");
			} else {
				String creatorJson = SerializationUtils.toJsonString(creator);
				getModel().setValue("fcreator", creatorJson);
				getModel().setValue("fcreatordesc", creator.getDescription());
			}
			
			//条件设置
			if(vchTemplate.getFilterSet() !=null) {
				getModel().setValue("conditiondesc", vchTemplate.getFilterSet().getExprDesc());
				String filterToJson = SerializationUtils.toJsonString(vchTemplate.getFilterSet());
				getModel().setValue("condition", filterToJson);
			} 

			//扩展字段
			String extFieldJson = vchTemplate.getExtVchTplFieldJson();
			IDataEntityType type=getModel().getDataEntity().getDataEntityType();
            DataEntityPropertyCollection properties = type.getProperties();
	         // Only keys that are properties of the header entity type are applied. Unknown keys
	         // are skipped silently, and values are set as they come from the JSON map.
	         if(StringUtils.isNotEmpty(extFieldJson)) {
	        	 Map<String,String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson,Map.class);
	        	 for(Map.Entry<String,String> fieldValue : extFieldMap.entrySet()) {
	        		 String key = fieldValue.getKey();
	        		 if(properties.containsKey(key)) {
	        			 getModel().setValue(key,fieldValue.getValue()); 
	        		 }
	        	 }
	         }
	         
			// 业务分组行,每个业务分组的分录
			if (vchTemplate.getBizGroups().size() > 0) {
				int rowCount = getModel().getEntryRowCount("bizgroupentry");
				// Rows are only added, never removed. When the form already has more rows than
				// there are groups, the extra rows stay as they were.
				if (rowCount < vchTemplate.getBizGroups().size()) {
					getModel().batchCreateNewEntryRow("bizgroupentry", vchTemplate.getBizGroups().size() - rowCount);
				}
				int row = 0;
				for (VchTplBizGroup bizGroup : vchTemplate.getBizGroups()) {
					// 凭证模板业务分组
					setVchTempBizGroup(bizGroup, row);
					row++;
				}
			}
			
			// 关联源单
			getModel().setValue("relationsource", vchTemplate.getRelationshipSourcebill());
			// 关联上游单据
			getModel().setValue("relationbills", vchTemplate.getRelationshipSourcebillcol().toArray());
			afterCreateCommon(vchTemplate);
			afterCreateCommonCol(vchTemplate);
		}
	}

	//凭证模板业务分组行
	private void setVchTempBizGroup(VchTplBizGroup bizGroup, int row) {
		// The current group row is set first, so the vchentry row count and new rows below apply
		// to this group's entries.
		getModel().setEntryCurrentRowIndex("bizgroupentry", row);
		// 业务分组id
		getModel().setValue("fbizgroupid", bizGroup.getId(), row);
		// 凭证模板过滤条件描述
		getModel().setValue("fbillfilterdesc", bizGroup.getFilterSet().getExprDesc(), row);
		// 凭证模板过滤条件
		String filterToJson = SerializationUtils.toJsonString(bizGroup.getFilterSet());
		getModel().setValue("fbillfiltercontext", filterToJson, row);

		// 模板分录
		if (bizGroup.getVchEntrys().size() > 0) {
			int rowCount = getModel().getEntryRowCount("vchentry");
			// Entry rows follow the same rule: rows are added up to the entry count, and surplus
			// rows are left alone.
			if (rowCount < bizGroup.getVchEntrys().size()) {
				getModel().batchCreateNewEntryRow("vchentry",
						bizGroup.getVchEntrys().size() - rowCount);
			}
			int entryRowIndex = 0;
			for (VchTplEntry vchTempEntry : bizGroup.getVchEntrys()) {
				// 凭证模板分录
				setVchTempEntry(vchTempEntry, entryRowIndex);
				entryRowIndex++;
			}
		}
	}
	
	//凭证模版分录行
	private void setVchTempEntry(VchTplEntry vchEntry, int row) {
		// Marks this row as the current vchentry row before its fields are written.
		getModel().setEntryCurrentRowIndex("vchentry", row);
		// 分录id
		getModel().setValue("fentryid", vchEntry.getId(), row);
		// 凭证分录类型
		getModel().setValue("fvchentrytypeid", vchEntry.getVchEntryTypeId(), row);
		// 科目
		getModel().setValue("faccountdesc", vchEntry.getAcctsSet().getAcctName(), row);
		String acctsToJson = SerializationUtils.toJsonString(vchEntry.getAcctsSet());
		getModel().setValue("faccounts", acctsToJson, row);
		// 辅助核算
		getModel().setValue("fasstdesc", vchEntry.getAsst().getDesc(), row);
		String asstsToJson = SerializationUtils.toJsonString(vchEntry.getAsst());
		getModel().setValue("fassts", asstsToJson, row);
		
		// 主核算项
		getModel().setValue("mainfasstdesc", vchEntry.getMainAsst().getDesc(), row);
		String asstMainToJson = SerializationUtils.toJsonString(vchEntry.getMainAsst());
		getModel().setValue("mainfassts", asstMainToJson, row);
		
		//辅助特征
		VchTplComAssist comassist = vchEntry.getComassist();
        getModel().setValue("fcomassist", SerializationUtils.toJsonString(comassist),row);
		getModel().setValue("fcomassistdesc", comassist.getDesc(),row);
		
		// 借贷方向
		StringBuilder grpDesc = new StringBuilder();
		int i = 0;
		for (VchTplDc dc : vchEntry.getDcs().getItems()) {
			if (i > 0) {
				grpDesc.append('/');
			}
			grpDesc.append(dc.getDcName());
			i++;
		}
		getModel().setValue("fdcdesc", grpDesc.toString(), row);
		// 借贷方向
		String vchDcToJson = SerializationUtils.toJsonString(vchEntry.getDcs());
		getModel().setValue("fdcvalue", vchDcToJson, row);
		//现金流量
		VchTplCashflow cashflow = vchEntry.getCashflow();
		
		String description = "";
		boolean flag = false;
		//现金流量描述,优先取新描述
		if(StringUtils.isEmpty(cashflow.getNewconstdesc())) {
			description = cashflow.getNewsuppcfitemdesc();
		}else {
			if(StringUtils.isEmpty(cashflow.getNewsuppcfitemdesc())) {
				description = cashflow.getNewconstdesc();
			}else {
				description = cashflow.getNewconstdesc()+ ","+ cashflow.getNewsuppcfitemdesc();
			}
		}
		
		// Both new descriptions are empty, so the old description and supdescription are combined
		// by the same rule. The flag records that the old fields were the source.
		if(StringUtils.isEmpty(description)) {
			if(StringUtils.isEmpty(cashflow.getDescription())) {
				description = cashflow.getSupdescription();
			}else {
				if(StringUtils.isEmpty(cashflow.getSupdescription())) {
					description = cashflow.getDescription();
				}else {
					description = cashflow.getDescription()+ ","+ cashflow.getSupdescription();
				}
			}
			flag = true;
		}
		
		//旧描述转到新字段
		if(flag && StringUtils.isNotEmpty(description)) {
			cashflow.setNewconstdesc( cashflow.getDescription());
			cashflow.setNewsuppcfitemdesc(cashflow.getSupdescription());
			//固定现金流量查询
			if(cashflow.getConstid() > 0) {
				DynamicObject account= QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name,masterid", new QFilter[] { new QFilter("id", "=", cashflow.getConstid())});
				if(account!=null) {
					List<VchTplCashflowConst> list =new ArrayList<VchTplCashflowConst>(1);
					VchTplCashflowConst item = new VchTplCashflowConst(); 
					item.setCashflowConstId(cashflow.getConstid());
					item.setCashflowConstName(account.getString("name"));
					item.setCashflowConstNumber( account.getString("number"));
					list.add(item);
					cashflow.setVchFixData(list);
				}
				// The constid is reset to 0 even when no gl_cashflowitem row matches, so an id
				// with no matching row is dropped, not kept.
				cashflow.setConstid(0L);
			}
			//补充现金流量查询
			if(cashflow.getSuppcfid() > 0) {
				DynamicObject suppcf= QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name,masterid", new QFilter[] { new QFilter("id", "=", cashflow.getSuppcfid())});
				if(suppcf!=null) {
					List<VchTplSuppcfitem> list =new ArrayList<VchTplSuppcfitem>(1);
					VchTplSuppcfitem item = new VchTplSuppcfitem(); 
					item.setSuppcfitemId(cashflow.getSuppcfid());
					item.setSuppcfitemName(suppcf.getString("name"));
					item.setSuppcfitemNumber(suppcf.getString("number"));
					list.add(item);
					cashflow.setVchFixSuppcfData(list);
				}
				// Same as for constid: the suppcfid is cleared whether or not the lookup found a
				// row.
				cashflow.setSuppcfid(0L);
			}
		}

		getModel().setValue("cashflowdesc", description, row);
		// This serializes the cashflow after the migration above, so the row stores the converted
		// form, not the old ids.
		getModel().setValue("cashflowvalue", SerializationUtils.toJsonString(cashflow), row);
		//计量单位
		VchTplMeasureUnit unit = vchEntry.getMeasureunit();
		getModel().setValue("measureunitdesc", unit.getDescription(), row);
		getModel().setValue("measureunitvalue", SerializationUtils.toJsonString(unit), row);
		//原币
		String belongSources = vchEntry.getBelongSources();
		// The currency lookup uses the bill named by belongSources when it is set, otherwise the
		// form's source bill id.
		if (StringUtils.isNotBlank(belongSources)) {
			getModel().setValue("foricurrency", VchtemplateGetDataUtil.additionCurrencyValue(vchEntry.getOriCurrencySet(),
					AiCommonFieldUtils.getRebillVoucherName(belongSources)), row);
		}else {
			getModel().setValue("foricurrency", VchtemplateGetDataUtil.additionCurrencyValue(vchEntry.getOriCurrencySet(),(String) getModel().getValue("fsourcebill_id")), row);
		}
		//汇率
		VchTplRate rate=new VchTplRate(); 
		// A non-empty rateSet is the old rate form and is converted here. "@autoCal" becomes the
		// book default rate, "1" becomes the fixed rate 1, and any other value is treated as a
		// field key on the source entity.
		if (StringUtils.isNotEmpty(vchEntry.getRateSet())) {
			if ("@autoCal".equals(vchEntry.getRateSet())) {
				rate.setSourcetype("fix");
				rate.setFix(vchEntry.getRateSet());
				rate.setName(ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0]));
			}else if (!"1".equals(vchEntry.getRateSet())){
				//汇率取字段
				rate.setSourcetype("field");
				rate.setExp(vchEntry.getRateSet());
				//匹配字段Caption
				MainEntityType srcMainET =this.readSrcMainET();
				List<ComboItem> rateItem = VchtemplateGetDataUtil.getRateItem(srcMainET);
				// The caption is taken from the first rate item whose value equals the key. With
				// no match, the rate name stays unset and fratedesc gets no text.
				for(ComboItem ci : rateItem) {
					if(vchEntry.getRateSet().equals(ci.getValue())) {
						rate.setName(ci.getCaption().getLocaleValue());
						break;
					}
				}
			}else {
				//固定汇率1
				rate.setSourcetype("fix");
				rate.setFix("1");
				rate.setName("1");
			}
			getModel().setValue("fratedesc", rate.getName(), row);
			getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), row);
			//去除老字段
			getModel().setValue("frate", "", row);
		}else {
			//新版汇率描述
			getModel().setValue("fratedesc", vchEntry.getRateDesc(), row);
			String rateNew = vchEntry.getRateNew();
			if (StringUtils.isNotEmpty(rateNew)) {
				getModel().setValue("fratenew",rateNew, row);
			}else {
				// There is neither an old nor a new rate, so an empty VchTplRate is serialized.
				getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), row);
			}
		}
		//原币金额
		getModel().setValue("foriamountdesc", vchEntry.getOriAmountDesc().toString(), row);
		getModel().setValue("foriamount", vchEntry.getOriAmountSet(), row);
		//本币金额
		getModel().setValue("flocalamountdesc", vchEntry.getLocalAmountDesc().toString(), row);
		getModel().setValue("flocalamount", vchEntry.getLocalAmountSet(), row);
		//数量
		getModel().setValue("quantitydesc", vchEntry.getQuantityDesc().toString(), row);
		getModel().setValue("quantity", vchEntry.getQuantitySet(), row);
		//单价
		getModel().setValue("pricedesc", vchEntry.getPriceDesc().toString(), row);
		getModel().setValue("price", vchEntry.getPriceSet(), row);
		//摘要
		getModel().setValue("fexplanationdesc", vchEntry.getExplanationDesc().toString(), row);
		getModel().setValue("fexplanation", vchEntry.getExplanationSet(), row);
		//业务号
		getModel().setValue("fbusinessnumdesc", vchEntry.getBusinessNumDesc().toString(), row);
		getModel().setValue("fbusinessnum", vchEntry.getBusinessNumSet(), row);
		VchExpireDate expireDate = vchEntry.getExpireDate();
		if(expireDate !=null) {
			getModel().setValue("expiredate", SerializationUtils.toJsonString(expireDate), row);
			getModel().setValue("expiredatedesc", expireDate.getDescriptionString(), row);
		}
		
		// Falls back to the expression text when the data scope has no description.
		String dsp = vchEntry.getDataScope().getDescription().toString();
		if(StringUtils.isBlank(dsp)) {
			dsp = vchEntry.getDataScope().getExprTran();
		}
		//数据范围
		getModel().setValue("fdatascopedesc", dsp, row);
		String dataScopeToJson = SerializationUtils.toJsonString(vchEntry.getDataScope());
		getModel().setValue("fdatascope", dataScopeToJson, row);
		
		getModel().setValue("fneedmerge", vchEntry.isNeedMerge(), row);
		//自动平衡
		getModel().setValue("fautobal", vchEntry.isAutoBal(), row);
		//可否冲销
		getModel().setValue("fcanchargeagainst", vchEntry.isCanChargeAgainst(), row);
		getModel().setValue("isuse", vchEntry.getIsuse(),row);

		
		
		//分录扩展字段
		DynamicObjectCollection vchEntryDyo = getModel().getEntryEntity("vchentry");
		IDataEntityType type=vchEntryDyo.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        String extFieldJson = vchEntry.getExtVchTplEntryFieldJson();
        // Entry extension keys are checked against the vchentry type, not the header type.
        if(StringUtils.isNotEmpty(extFieldJson)) {
        	 Map<String,String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson,Map.class);
        	 for(Map.Entry<String,String> fieldValue : extFieldMap.entrySet()) {
        		 String key = fieldValue.getKey();
        		 if(properties.containsKey(key)) {
        			 getModel().setValue(key,fieldValue.getValue(),row); 
        		 }
        	 }
        }
        
        getModel().setValue("belongsource", vchEntry.getBelongSource(),row);
        getModel().setValue("belongsources",vchEntry.getBelongSources(),row);
	}
 
}
