package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.VchTempDataRulePermUtil;

/**
 * This form plugin edits a voucher template. It writes dialog results into the current vchentry
 * row and its page cache entry, and it holds an edit lock while the template is modified.
 */
public class VchTemplateEdit extends AbstractFormPlugin
		implements BeforeF7SelectListener, IConfirmCallBack {

	private Boolean IsPropertyChanged = Boolean.TRUE;

	private void rateChangeEvent(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String)closedCallBackEvent.getReturnData();
			VchReturnData retData = SerializationUtils.<VchReturnData>fromJsonString(returnStr,VchReturnData.class);
			VchTplRate vchTplRate=SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			// 设置显示值
			getModel().setValue("fratedesc", vchTplRate.getName());
			// 设置改变值
			getModel().setValue("fratenew", retData.getDataStr());
			int rowindex = getModel().getEntryCurrentRowIndex("vchentry");
			// 更新缓存
			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowindex);
			// 如果当前选中的行数大，则退出
			int count = getModel().getEntryRowCount("vchentry");
			// fratedesc and fratenew have already been written to the current row. This bounds
			// check only guards the currency rule and the cache update that follow, and rowindex
			// can be -1 when no row is selected.
			if (rowindex < 0 || rowindex >= count)
				return;

			if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
				String currency = (String)getModel().getValue("foricurrency",rowindex);
				// The fixed rate "1" is kept only when the row currency is "@bookCurrencyID". For
				// any other currency, a fix of "1" clears frate, fratenew and fratedesc for the
				// row. This matches the defaults that checkEntryData assigns.
				if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
					// The flag is FALSE only while the three rate fields are cleared, and it is
					// set back to TRUE straight after. Any new write that belongs to this reset
					// must stay between the two assignments.
					IsPropertyChanged = Boolean.FALSE;
					getView().showTipNotification(
							ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率”。",
									"VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
					getModel().setValue("frate",null,rowindex);
					getModel().setValue("fratenew",null,rowindex);
					getModel().setValue("fratedesc",null,rowindex);
					IsPropertyChanged = Boolean.TRUE;
				}
			}
			// 只有汇率需要
			if (StringUtils.isNotEmpty(vchTplRate.getExp())) {				
				// Only a rate with an expression is cached for the row. Otherwise the row's entry
				// is cleared, so an earlier expression is not reused.
				EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey,retData);
			} else {
				EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
			}
		}
	}
	
	private void receiveEntryMergeOption(ClosedCallBackEvent closedCallBackEvent) {
		String str = (String)closedCallBackEvent.getReturnData();
		if(str != null){
			// A null return means nothing was chosen and the fields keep their values. A blank
			// string explicitly clears both fields.
			if(StringUtils.isBlank(str)){
				this.getModel().setValue("entrymergeoption", "");
				this.getModel().setValue("entrymergeoptiondesc", "");
			}
			else{
				VchTplEntryMergeOption op = SerializationUtils.<VchTplEntryMergeOption>fromJsonString(str,VchTplEntryMergeOption.class);
				this.getModel().setValue("entrymergeoption", str);
				this.getModel().setValue("entrymergeoptiondesc",op.toString() );
			}
		}
	}
	
	private void receiveNewSortOption(ClosedCallBackEvent closedCallBackEvent) {
		String str = (String)closedCallBackEvent.getReturnData();
		if (str != null) {
			if (StringUtils.isBlank(str)) {
				this.getModel().setValue("newsortorder", "");
				this.getModel().setValue("newsortorderdesc", "");
			}
			else {
				VchTplEntryNewSortOption op = SerializationUtils.<VchTplEntryNewSortOption>fromJsonString(str,VchTplEntryNewSortOption.class);				
				this.getModel().setValue("newsortorder", str);
				this.getModel().setValue("newsortorderdesc", op.toString());
			}
		}
	}
	
	private void receiveCashflow(ClosedCallBackEvent closedCallBackEvent) {
		String returnStr = (String)closedCallBackEvent.getReturnData();
		if (returnStr != null) {
			int row = getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("cashflowvalue", "", row);
				getModel().setValue("cashflowdesc", "", row);
			}
			else {
				// 获取描述
				VchReturnData retData = SerializationUtils.<VchReturnData>fromJsonString(returnStr,VchReturnData.class);
				VchTplCashflow cashflow = SerializationUtils.<VchTplCashflow>fromJsonString(retData.getDataStr(),VchTplCashflow.class);
				// 更新缓存
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey",row);
				
				getModel().setValue("cashflowvalue", retData.getDataStr(), row);
				// The new descriptions are joined with a comma, for example "A" and "B" give
				// "A,B", and "A" and "" give "A". When both are empty, the older description pair
				// is used the same way.
				String str = StringUtils.isEmpty(cashflow.getNewconstdesc()) ? cashflow.getNewsuppcfitemdesc() : StringUtils.isEmpty(cashflow.getNewsuppcfitemdesc()) ? cashflow.getNewconstdesc() : cashflow.getNewconstdesc() +","+ cashflow.getNewsuppcfitemdesc();
				if (StringUtils.isEmpty(str)) {
					str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription() : StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription() : cashflow.getDescription() +","+cashflow.getSupdescription();
				}
				getModel().setValue("cashflowdesc", str, row);
				
				// An empty final description drops the row's cache entry, so a stale cash flow
				// setting is not kept.
				if (StringUtils.isEmpty(str))
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
				else 
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey,retData);
			}
		}
	}

	private void receiveMeasureUnit(ClosedCallBackEvent closedCallBackEvent) {
		String returnStr = (String)closedCallBackEvent.getReturnData();
		// An empty return leaves the row unchanged. Only a whitespace-only string reaches the
		// clearing branch below.
		if (StringUtils.isNotEmpty(returnStr)) {
			int row = getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("measureunitvalue", "", row);
				getModel().setValue("measureunitdesc", "", row);
			}
			else {
				VchReturnData retData = SerializationUtils.<VchReturnData>fromJsonString(returnStr,VchReturnData.class);
				VchTplMeasureUnit vchMeasure =SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMeasureUnit.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey",row);
				if (StringUtils.isNotEmpty(vchMeasure.getSourcefield())) {
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey,retData);
				} else {
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
				}
				getModel().setValue("measureunitvalue", retData.getDataStr(),row);
				getModel().setValue("measureunitdesc",vchMeasure.getDescription(),row);		
			}
		}
	}
	
	private void receiveDcSet(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String)closedCallBackEvent.getReturnData();
			int row = getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("fdcvalue", "", row);
				getModel().setValue("fdcdesc", "", row);
			}
			else {
				VchReturnData retData = SerializationUtils.<VchReturnData>fromJsonString(returnStr,VchReturnData.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey",row);
				VchTplDcs vchTempDcs =SerializationUtils.<VchTplDcs>fromJsonString(retData.getDataStr(), VchTplDcs.class);
				// An empty item list clears both fields and the row's cache entry.
				if (vchTempDcs.getItems().size() == 0) {					
					getModel().setValue("fdcvalue", "", row);
					getModel().setValue("fdcdesc", "", row);	
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
					// Items with an empty name are skipped, and i counts only appended names, so
					// no slash leads or doubles. For example, names "D", "", "C" give "D/C".
					for (VchTplDc vchTempDc : vchTempDcs.getItems()) {
						if (StringUtils.isEmpty(vchTempDc.getDcName()))
							continue;
						
						if (i > 0) {
							sBuilder.append('/');
						}
						sBuilder.append(vchTempDc.getDcName());
						i++;
					}
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
					getModel().setValue("fdcvalue", retData.getDataStr(), row);
					getModel().setValue("fdcdesc", sBuilder.toString(), row);
				}
			}
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("btnnew".equalsIgnoreCase(key)) {
			newTemplate();
		} else if ("btnsave".equalsIgnoreCase(key)) {
			boolean checkMultiRelationBillBelongsources  =checkMultiRelationBillBelongsources();
			if(!checkMultiRelationBillBelongsources){
				checkErrorVchtemplateToSave(ResManager.loadKDString("存在分录行的分录所属为空，请选择分录所属单据值。", "VchTemplateEdit_40",
                        "fi-ai-formplugin", new Object[0]));
				return;
			}
			save();
			this.getView().returnDataToParent("123");
		} else if ("previewvoucher".equals(key)) {
			VchTempletePreVoucher.selectForPreVoucher(this, "select_previewbill");
		} else if ("btnclose".equals(key)) {
			// 清除DC缓存(所有)
			for (int row = this.getModel().getEntryRowCount("vchentry"); row > 0; row--) {
				this.getPageCache().remove("vch" + (row - 1));
			}
			//释放单据锁
			String templeteId = this.getPageCache().get("templeteId");
			if (StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
	            HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
	            if (!map.isEmpty() && StringUtils.isNotBlank(map.get("id"))) {
	                // The lock is released only when its holder id equals the current user, so
	                // closing this form never drops another user's edit lock.
	                if (Long.parseLong(map.get("id")) == ContextUtil.getUserId()) {
	                    releaseLock(templeteId);
	                }
	            }				
			}
		} else if ("btnmodify".equals(key)) {
			// Function permission is checked first, then the data rule for this template, then the
			// organisation, and the first failure stops the edit.
			boolean permission= this.checkPermission("4715a0df000000ac");
			if (!permission) {
				this.getView().showMessage(
						ResManager.loadKDString("当前用户没有修改权限。", "VchTemplateConfigsListPlugin_40",
								"fi-ai-formplugin", new Object[0])
						
						);
				return;
			}
			
			permission = VchTempDataRulePermUtil.checkOptDataRule("4715a0df000000ac",
					new QFilter[]{new QFilter("id", "=", Long.parseLong(this.getPageCache().get("templeteId")))});
			if (!permission) {
				this.getView()
				.showErrorNotification(
						ResManager.loadKDString("很抱歉！您没有当前[凭证模板]的[修改]操作的数据规则权限，请联系管理员。",
										"VchTemplateEdit_43",
										"fi-ai-formplugin", new Object[0]));
				return;
			}
			String useOrgIDStr = this.getPageCache().get("orgfilter");
			if(!StringUtils.isNotBlank(useOrgIDStr)){
				this.getView().showTipNotification(
				String.format(ResManager.loadKDString("请先在凭证模板列表页面选择核算组织。", "VchTemplateEdit_88",
                        "fi-ai-formplugin", new Object[0])));
				return;
			}
			Long useOrgID = Long.parseLong(useOrgIDStr);
			// 取组织
			DynamicObject orgObject = (DynamicObject) this.getModel().getValue("createorg");
			if (orgObject != null) {
				Long createOrg = orgObject.getLong("id");
				if (useOrgID.intValue() != createOrg.intValue()) {
					this.getView().showTipNotification(
					String.format(ResManager.loadKDString("不能修改非本组织创建的数据。", "VchTemplateConfigsListPlugin_46",
	                        "fi-ai-formplugin", new Object[0]))
					);
					return;
				}
			}
			
			String templeteId = this.getPageCache().get("templeteId");
			if (StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
				Set<Long> lockIDs = new HashSet<Long>();
				try {
					Set<Long> set = new HashSet<Long>(1);
		    		set.add( pkValue);
					lockIDs = MutexVchTempleteUtil.requireMutex("ai_vchtemplete", set, 60);
					// An empty result means the lock is held elsewhere. The holder's name is shown
					// instead, or an empty name when no holder record is found.
					if(lockIDs.isEmpty()){
						HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
						String name = map.isEmpty() ? "" : map.get("name");	
						this.getView().showConfirm(
								String.format(
										ResManager.loadKDString("%s正在编辑，请稍后再试或联系系统管理员。", "VchTemplateConfigsListPlugin_44",
												"fi-ai-formplugin", new Object[0]),name),MessageBoxOptions.OK);
					}else{//获取锁成功，隐藏修改按钮
						this.getView().setVisible(false, "btnmodify");
						this.getView().setVisible(true, "btnsave");
					}
					
				} catch (Exception e) {
					// On failure, whatever locks were obtained are released in a separate new
					// transaction. A failing release only rolls back that inner transaction and is
					// not propagated. lockIDs is still empty if requireMutex itself threw.
					try (TXHandle x = TX.requiresNew()) {
		                try {
		                	MutexVchTempleteUtil.batchRelease("ai_vchtemplete", lockIDs);
		                } catch (Throwable releaseError) {
		                    x.markRollback();
		                }
					}
				}
		    }
		}
	}
	
	/**
	 * This returns false when relation bills exist and any entry row has a blank belongsources.
	 * With no relation bills, every row passes.
	 */
	private boolean checkMultiRelationBillBelongsources(){
		Object obj = getModel().getValue("relationbills");
		Boolean check = true;
		if(obj != null){
			DynamicObjectCollection rb = (DynamicObjectCollection)obj;
			if(!rb.isEmpty()){
				// 有关联单据时，每个分录行都必须设置分录所属
				DynamicObjectCollection colls  = getModel().getEntryEntity("vchentry");
				for (DynamicObject col : colls) 
				{
					if(StringUtils.isBlank(col.get("belongsources"))){
						check = false;
					}
				}
			}
		}
		return check;
	}
	private void checkEntryData(ChangeData data) {
		DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
		String entitynumber = null == bill ? null : bill.getString("number");

		int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
		// For example, row 2 gives "vchentry-foricurrency2".
		String currentFormId = "vchentry-foricurrency" + rowIndex;

		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		String cacheValue = this.getPageCache().get(cacheKey);
		Object input = this.getModel().getValue("foricurrency");
		VchReturnData returnData = EntityFieldUtil.validateDiffEntry(input, currentFormId, entitynumber, cacheValue);
		if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
			this.getModel().beginInit();
			this.getModel().setValue("foricurrency", data.getOldValue());// 恢复旧值
			this.getModel().endInit();
			this.getView().showTipNotification(returnData.getMessage());
		}

		// Book currency gets a fixed rate of 1. Every other currency defaults to "@autoCal" with
		// the localised book default rate name.
		if ("@bookCurrencyID".equals(data.getNewValue())) {
			VchTplRate rate = new VchTplRate();
			rate.setSourcetype("fix");
			rate.setFix("1");
			rate.setName("1");
			this.getModel().setValue("fratedesc", 1, data.getRowIndex());
			this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate),data.getRowIndex());

		} else {
			String desc = ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0]);
			VchTplRate rate = new VchTplRate();
			rate.setSourcetype("fix");
			rate.setFix("@autoCal");
			rate.setName(desc);
			this.getModel().setValue("fratedesc", desc, data.getRowIndex());
			this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate),data.getRowIndex());
		}
	}

}
