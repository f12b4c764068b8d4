package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * Voucher template edit plugin. It opens the account and auxiliary settings dialogs for the
 * current vchentry row and writes their results back into that row.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	/**
	 * 弹出科目设置界面
	 */
	private void showAcctsSetForm() {
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setFormId("ai_vchacct");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		int currentrowindex = this.getModel().getEntryCurrentRowIndex("vchentry");
		// 获取已配置科目信息, 包含科目设置和取值设置
		String acctsJson = (String)this.getModel().getValue("faccounts", currentrowindex);
		acctsJson = (String)getModel().getValue("faccounts", currentrowindex);
		showParameter.setCustomParam("vchaccounts", acctsJson);

		// 获取创建组织
		Long orgid = getCreateOrgId();
		getPageCache().put("orgid", orgid.toString());
		showParameter.setCustomParam("orgid", orgid);

		long bookTypeID = 0L;

		showParameter.setCustomParam("booktypeid", bookTypeID);
		// 当前事件类
		boolean isevent = (Boolean)this.getModel().getValue("isevent");
		if (isevent == true) {
			showParameter.setCustomParam("obj", ((DynamicObject)this.getModel().getValue("eventclass")).getPkValue().toString());
		} else {
			showParameter.setCustomParam("obj", ((DynamicObject)this.getModel().getValue("fsourcebill")).getPkValue().toString());
		}

		showParameter.setCustomParam("isevent", isevent);

		//获得科目表ID
		long acctTableId = getAcctTableId();
		// Account table lookup order: the template's own table first, then the table of the
		// organisation's book for book type 0.
		if(acctTableId == 0L) {
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgid, bookTypeID);
			if(null != book) {
				acctTableId = book.getAccountTableId();
			}
			if(acctTableId == 0L) {
				// 没有科目表时，把组织下各账簿的科目表传给界面
				DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id id", (new QFilter("org", "=", orgid)).toArray());
				List<Long> list = new ArrayList<>();
				for (DynamicObject dyn : dyns) {
					list.add(Long.valueOf(dyn.getLong("id")));
				}

				showParameter.setCustomParam("accttablelist", SerializationUtils.toJsonString(list));
			}
		}

		// Without an account table the dialog is not opened.
		if (acctTableId == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
			return;
		}

		showParameter.setCustomParam("accttableid", acctTableId);

		// The cache key contains the row index, so each row keeps its own cached settings.
		String key = CacheKey.getKey("ai_vchtemplatecachekey", currentrowindex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(key));
		showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
		showParameter.setCustomParam("ai_row_index", currentrowindex);

		String treenodesJson = getFieldBySrcType("fdcvalue");
		showParameter.setCustomParam("treenodes", treenodesJson);

		String build = this.readSourceBill();
		String build2 = this.getCurrentryRowEntityName(currentrowindex);
		String event = getPageCache().get("event");
		// The event value is passed to one dialog only and then removed from the page cache.
		if(StringUtils.isNotBlank(event)) {
			showParameter.setCustomParam("event", event);
			getPageCache().remove("event");
		}
		// The row's own entity name wins when it is set and differs from the source bill.
		if(!StringUtils.isBlank(build2) && !build2.equals(build)) {
			showParameter.setCustomParam("build", build2);
		} else {
			showParameter.setCustomParam("build", build);
		}

		// The action id tells the close handler that this result holds account settings.
		CloseCallBack closeCallBack = new CloseCallBack(this, "faccountdesc");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}


	/**
	 * 打开辅助项设置页面
	 */
	private void showAsstsSetForm() {
		int currentrowindex;
		String asstsJson;
		VchTplAccts vchTempAccts;
		VchTplAsst assts;
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setFormId("ai_vchasst");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		currentrowindex = this.getModel().getEntryCurrentRowIndex("vchentry");

		// 科目设置信息
		String acctsJson = (String)this.getModel().getValue("faccounts", currentrowindex);
		String acctsDescJson = (String)this.getModel().getValue("faccountdesc", currentrowindex);
		// Auxiliary items depend on the accounts, so the account description must be filled first.
		if (StringUtils.isBlank(acctsDescJson)) {
			this.getView().showMessage(ResManager.loadKDString("请先设置科目。", "VchTemplateEdit_94", "fi-ai-formplugin", new Object[0]));
			return;
		}
		vchTempAccts = (VchTplAccts)SerializationUtils.fromJsonString(acctsJson, VchTplAccts.class);

		// 获取辅助项设置信息, 包含辅助项名称取值设置和项目类映射设置
		asstsJson = (String)this.getModel().getValue("fassts", currentrowindex);
		assts = null;
		if (StringUtils.isBlank(asstsJson)) {
			assts = new VchTplAsst();
		}
		else{
			assts = (VchTplAsst)SerializationUtils.fromJsonString(asstsJson, VchTplAsst.class);
		}
		// This adjusts assts before it is serialized, so the dialog receives the item maps the
		// accounts require.
		updateAsstFromAcct(vchTempAccts, assts);

		// 科目设置返回的类型
		showParameter.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
		// 辅助项设置
		showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));
		showParameter.setCustomParam("accttype", vchTempAccts.getSourcetype());
		// 原始的辅助项值
		showParameter.setCustomParam("origin", SerializationUtils.toJsonString(updateAsstTypeId(vchTempAccts,"0")));
		String build = this.readSourceBill();
		String build2 = this.getCurrentryRowEntityName(currentrowindex);
		String event = getPageCache().get("event");
		if(StringUtils.isNotBlank(event)) {
			showParameter.setCustomParam("event", event);
			getPageCache().remove("event");
		}
		if(!StringUtils.isBlank(build2) && !build2.equals(build)) {
			showParameter.setCustomParam("build", build2);
		} else {
			showParameter.setCustomParam("build", build);
		}
		DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
		if(createorg != null) {
			showParameter.setCustomParam("orgid", createorg.getPkValue());
		}
		//Callback key
		String key = CacheKey.getKey("ai_vchtemplatecachekey", currentrowindex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(key));
		showParameter.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");

		//树节点数据
		String treenodesJson = getFieldBySrcType("fdcvalue");
		showParameter.getCustomParams().put("treenodes", treenodesJson);

		// The action id tells the close handler that this result holds auxiliary settings.
		CloseCallBack closeCallBack = new CloseCallBack(this, "fasstdesc");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 根据科目的需要，调整一下辅助项的选项
	 * 如果选择的是固定科目，则系统会将固定科目设置的辅助项过滤出来，辅助项设置界面只用过滤被选中的辅助项即可。
	 * 如果选择的是映射科目，则系统会将映射科目对应的辅助项都过滤出来，辅助项界面需要过滤出被选中的辅助项。
	 * @param vchTempAccts
	 * @param assts
	 */
	private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
		// 科目设置的类型, fix: 固定科目, mapping: 映射科目
		String sourceType = vchTempAccts.getSourcetype();
		Set<String> allAsstTypeID = new HashSet<>();
		String handInput = vchTempAccts.getHandinput();
		if ("fix".equalsIgnoreCase(sourceType)) {
			if(!"1".equals(handInput)) {
				Long acctID = vchTempAccts.getConstid();
				DynamicObject acct = null;
				try {
					// Any load failure is reported as an account configuration error.
					acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
				} catch (Exception e) {
					throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置", "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
				}

				DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");

				for (DynamicObject assitem : checkitementry) {
					DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
					if (asstactitem != null) {
						allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
					}
				}
			} else {
				// 手工录入时按科目编码查询
				String accoutNumber = vchTempAccts.getAcctNumber();
				// Several leaf accounts can share a number. The auxiliary types of all of them are
				// combined.
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("number", "=", accoutNumber));
				filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
				DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));

				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");

					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(asstactitem.getString("id"));
						}
					}
				}
			}
		} else {
			if ("mapping".equalsIgnoreCase(sourceType)) {
				Long mappingID = vchTempAccts.getMappingid();
				DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype", "id,entryentity.id,entryentity.accfield");
				DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
				Set<Object> accIds = new HashSet<Object>();
				for (DynamicObject mapEntry : entryentity) {
					DynamicObject acct = mapEntry.getDynamicObject("accfield");
					if (acct == null) {
						continue;
					}
					// Collects master ids so the query below returns the account version that is
					// valid in the creating organisation.
					accIds.add(acct.get("masterid"));
				}
				QFilter qf = new QFilter("masterid", "in", accIds);
				// The creating organisation must be set for mapping accounts.
				DynamicObject createorg = (DynamicObject)getModel().getValue("createorg");
				DynamicObject[] accts = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview",
						createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem", qf.toArray());
				if (accts != null && accts.length > 0) {
					for (DynamicObject acct : accts) {
						DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
						for (DynamicObject assitem : checkitementry) {
							DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
							if (asstactitem != null) {
								allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
							}
						}
					}
				}
			} else if ("conditionexp".equalsIgnoreCase(sourceType)){
				allAsstTypeID = updateAsstTypeId(vchTempAccts,handInput);
			}
		}

		// An expression account leaves the auxiliary settings unchanged.
		if ("exp".equalsIgnoreCase(sourceType)) {
			return;
		}

		boolean itemMapDeleteFlag = false;
		List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
		for (Iterator<AbstractVchTplItemMap> acctItemMapIt=acctItemMap.iterator();acctItemMapIt.hasNext();) {
			AbstractVchTplItemMap x = acctItemMapIt.next();
			if (!allAsstTypeID.contains(x.getItemClass())) {
			}
		}

		// 编辑项目映射, 可以将没有设置的项目类添加进来
		Set<String> currentItemIDs = assts.getAllItemID();
		for (String acctItemID : allAsstTypeID) {
			if (!currentItemIDs.contains(acctItemID)) {
				VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
				itemMap.setItemClass(acctItemID);
				assts.getItemClassMaps().add(itemMap);
			}
		}

		if (itemMapDeleteFlag) {
			// 项目映射有删除, 对应的辅助项也要删除
			Set<String> allFactorEntitys = new HashSet<String>();
			for (AbstractVchTplItemMap itemMap : acctItemMap) {
				// A dimension map id of 0 means no map is set.
				if (itemMap.getAsstDimMapID() == 0) {
					continue;
				}
				DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(itemMap.getAsstDimMapID(), "ai_asstdimmaptype",
						"id,fieldmapentry.entityid");
				DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
				for (DynamicObject map : mapentry) {
					allFactorEntitys.add(map.getString("entityid"));
				}
			}
			List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
			for (Iterator<VchTplAsstDimFactorSource> asstFactorsIt=asstFactors.iterator();asstFactorsIt.hasNext();) {
				VchTplAsstDimFactorSource x = asstFactorsIt.next();
				// Keeps only the factors whose entity appears in some remaining dimension map.
				if (!allFactorEntitys.contains(x.getFactorKey())) {
					asstFactorsIt.remove();
				}
			}
		}
	}
	/**
	 * Returns the auxiliary type ids of the template's leaf accounts, less the item classes marked
	 * as newly added in the stored fassts. Example: accounts give {1,2,3} and {2} is new, so {1,3}
	 * is returned.
	 */
	private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts,String handInput) {

		Set<String> asstTypeIdsAll = new HashSet<>();
		Set<String> asstTypeIds = new HashSet<>();

		Set<String> accoutNumbers = new HashSet<>();
		List<QFilter> filters = new ArrayList<>();
		Set<Long> accountIds = new HashSet<>();
		List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
		// "1" means hand input, so accounts are matched by number; any other value matches by
		// account id.
		if("1".equals(handInput)) {
			for(VchTplAccount vchTplAccount : vchTplAccounts){
				accoutNumbers.add(vchTplAccount.getAccountNumber());
			}
			filters.add(new QFilter("number", "in", accoutNumbers));
		}else {
			for(VchTplAccount vchTplAccount : vchTplAccounts){
				accountIds.add(vchTplAccount.getAccountid());
			}
			filters.add(new QFilter("id", "in", accountIds));
		}
		filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
		DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));
		String asst = (String)this.getModel().getValue("fassts");
		if(StringUtils.isNotBlank(asst)){
			VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(asst, VchTplAsst.class);
			List<AbstractVchTplItemMap> list = vchTplAsst.getItemClassMaps();
			if(vchTplAsst != null && list.size()>0) {
				for (int i = 0; i < list.size(); i++) {
					//判断是否为新增 新增才不能选
					if (list.get(i).isNewAdd()) {
						asstTypeIdsAll.add(list.get(i).getItemClass());
					}
				}
			}
		}

		for (DynamicObject acct : accts) {
			DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");

			for (DynamicObject assitem : checkitementry) {
				DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
				if (asstactitem != null) {
					asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
				}
			}
		}
		//(一个数组中取出的数据除去另外一个数组存在的数据) 当前辅助项-已新增的辅助项= 选出的辅助项
		Set<String> result = new HashSet<>();
		result.addAll(asstTypeIds);
		result.removeAll(asstTypeIdsAll);
		return result;
	}

	/**
	 * 接收科目值设置返回回来的值.
	 */
	@SuppressWarnings("unchecked")
	private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
		// Stays empty unless fillFieldAsst runs, so the size checks below skip the model update.
		HashMap<String, String> map = new HashMap<String, String>(2);
		// No return data means the modal was closed without a result, and the row is left as it
		// is. A blank result clears both account fields.
		if (closedCallBackEvent.getReturnData() == null) {
			return ;
		}

		// 接收模态页面可能的返回值
		String str = (String)closedCallBackEvent.getReturnData();

		IDataModel model = getModel();
		int row = model.getEntryCurrentRowIndex("vchentry");

		// 将科目值的配置信息设置到模型中
		if (StringUtils.isBlank(str)) {
			model.setValue("faccounts", "", row);
			model.setValue("faccountdesc", "", row);
			return ;
		}

		// 返回的数据VchReturnData
		VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(str, VchReturnData.class);
		// 返回数据中的科目值配置信息VchTplAccts
		VchTplAccts vchTempAccts = (VchTplAccts)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
		// 将科目值数据放到缓存
		// 缓存的KEY包含entryindex, 可以唯一区别其他行的缓存数据
		String key = CacheKey.getKey("ai_vchtemplatecachekey", row);
		Set<String> allAsstTypeID = new HashSet<String>();

		String sourceType = vchTempAccts.getSourcetype();
		// Caches this row's auxiliary type set under "vch"+row so that rows added later can find
		// types they share with this row.
		if("conditionexp".equalsIgnoreCase(sourceType)){
			allAsstTypeID = updateAsstTypeId(vchTempAccts,"0");
			getPageCache().put("vch" +row, SerializationUtils.toJsonString(allAsstTypeID));
		}

		// An empty account name means the user cancelled, so the row and its cache entry are
		// cleared. A null name takes the other branch.
		if ("".equals(vchTempAccts.getAcctName())) {
			// 取消时，清空科目设置数据
			model.setValue("faccounts", "", row);
			model.setValue("faccountdesc", "", row);
			EntityFieldUtil.clearPageCache(getPageCache(), key, retData);
		} else {
			model.setValue("faccounts", retData.getDataStr(), row);
			//以GetSourceBillVCPropertyValue(或GetSourceBillPropertyValue(开头的科目值，禁用并清空辅助项描述和辅助项设置。
			String acctName = vchTempAccts.getAcctName();
			model.setValue("faccountdesc", acctName, row);
			EntityFieldUtil.putPageCache(getPageCache(), key, retData);
			if (!StringUtils.isEmpty(acctName)) {
				acctName = acctName.trim();
				// A value that starts with a source-bill property function gets its auxiliary
				// items from that expression. The auxiliary fields are disabled and cleared for
				// it.
				boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(")==0 || acctName.indexOf("GetSourceBillPropertyValue(")==0;
				this.getView().setEnable(!asstDescDisabled, row , "fasstdesc", "fassts");
				if (asstDescDisabled) {
					model.setValue("fasstdesc", "", row);
					model.setValue("fassts", "", row);
				}
			}

			// The isAdd flag applies to one return only and is removed when read.
			String  isAdd = getPageCache().get("isAdd");
			getPageCache().remove("isAdd");
			String  newFasstdesc  = "",newFassts = "";
			VchTplAsst newVchTplAsst = new VchTplAsst();
			List<AbstractVchTplItemMap> newVchLists =  new ArrayList<>(16);
			List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<>(16);
			if("conditionexp".equalsIgnoreCase(sourceType)&& !"true".equals(isAdd)) {
				VchTplAsst vchTplAsst;
				// 过滤项目类

				String fassts = getPageCache().get("fassts");
				getPageCache().remove("fassts");

				if (allAsstTypeID != null && allAsstTypeID.size() >0 && StringUtils.isNotBlank(fassts)) {
					vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
					map = fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists, newVchTplAsst);
				}
				if (map.size() > 0) {
					newFasstdesc = map.get("fasstdesc");
					newFassts = map.get("fassts");
					this.getModel().setValue("fassts", newFassts, row);
					if (StringUtils.isNotBlank(newFasstdesc)) {
						// Drops the text from the last "/" on, e.g. "A/B/" becomes "A/B".
						this.getModel().setValue("fasstdesc", newFasstdesc.substring(0,newFasstdesc.lastIndexOf("/")), row);
					}
				}
			}else if(row>0 && "conditionexp".equalsIgnoreCase(sourceType)&& "true".equals(isAdd)){
				// Walks earlier rows from nearest to first, copying auxiliary settings from rows
				// whose cached type set shares types with this row. Each shared type is taken from
				// the nearest such row only, because it is then removed from allAsstTypeID. The
				// loop stops once no types are left. Example: this row {1,2,3}, row-1 cached {2},
				// row-2 cached {2,3}: row-1 supplies 2, row-2 supplies 3.
				for (int i =row-1;i>=0;i--) {
					if(allAsstTypeID.size()==0){
						break;
					}
					if(i== row){
						this.getModel().setValue("fasstdesc", "", row);
					}
					String allAsstTypeIDCache = getPageCache().get("vch"+i);
					if(StringUtils.isNotBlank(allAsstTypeIDCache)){
						Set<String> allAsstTypeIDSet = (Set<String>) SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
						if(allAsstTypeIDSet != null & allAsstTypeIDSet.size() >0){
							VchTplAsst vchTplAsst;
							String fassts = (String) model.getValue("fassts",i);
							if(StringUtils.isNotBlank(fassts)){
								vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
								// 过滤项目类
								Set<String> result = new HashSet<String>();
								result.addAll(allAsstTypeID);
								result.retainAll(allAsstTypeIDSet);
								// The same item list, factor list and target object are passed on
								// every call, so matches from several earlier rows go to one
								// result.
								map = fillFieldAsst(result,vchTplAsst,newFasstdesc,newFassts,newVchLists,newVchSourceLists,newVchTplAsst);
								allAsstTypeID.removeAll(result);
								if(map.size() >0 ) {
									newFasstdesc = map.get("fasstdesc");
									newFassts = map.get("fassts");
									this.getModel().setValue("fassts", newFassts, row);
									if (StringUtils.isNotBlank(newFasstdesc) ){
										//去掉最后的"/"
										this.getModel().setValue("fasstdesc", newFasstdesc.substring(0,newFasstdesc.lastIndexOf("/")), row);
									}
								}
							}
						}
					}
				}
			}else{
				// 清空之前设置的辅助项
				if("mapping".equalsIgnoreCase(sourceType))return;
				model.setValue("fassts", "", row);
				model.setValue("fasstdesc", "", row);
			}
		}
	}


}
