/*
 * Drives a modal form that edits how one voucher template line picks its account, using one of
 * five source types: fix, mapping, exp, conditionexp or commonmapping. afterCreateNewData reads
 * the caller's custom parameters, caches base-data mapping sets and restores an incoming
 * VchTplAccts JSON into the model through setVchTempAccts. afterBindData then builds the formula
 * field tree and the source-field combo items. Description fields open child formula or
 * account-set forms, and closedCallBack routes each result by action id back into model fields.
 * propertyChanged keeps type-specific fields and the two entries consistent, and the OK button
 * validates, rebuilds a VchTplAccts with getVchTempAccts and returns it to the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

public class VchAcctEdit extends AbstractFormPlugin {
    private static final String Key_FFactorName = "ffactorname";
    private static final String Key_FFactorSource = "ffactorsource";
    private static final String Key_FFactorKey = "ffactorkey";
    private static final String Key_FactorEntity = "factorentity";
    private static final String Key_Accountset = "ai_accountset";
    private static final String ACCOUNT="account";
    private static final String ACCOUNTNUMBER="accountnumber";
    public static final String HANDINPUT = "handinput";
    
    /**
     * Key both for the custom parameter holding the incoming VchTplAccts JSON and for the
     * page-cache copy of that raw string; getVchTempAccts rereads the parameter to fall back on
     * the old account list.
     */
    public static final String CacheKey_acctsJson = "vchaccounts";
    /**
     * Page-cache key for the current VchTplAcccounts JSON of a conditional account. It is written
     * when a conditionexp setting is loaded or returned from the account-set form, read by
     * showVchAccout, and removed by every named type in acctTypeChange, so a type switch forgets
     * it.
     */
    public static final String CacheKey_acctJson = "vchaccount"; 
    public static final String CacheKey_OrgID = "orgid";
    /**
     * Page-cache key for a JSON map from destination base-data number to the source entity numbers
     * mapped onto it; built in loadMappingData and read by fillSourceFields.
     */
    private static final String MAPPING_MAP = "MappingMap";
    /**
     * Page-cache key for a JSON map from destination base-data number to the id of its
     * ai_basedatamapping record, used to preset the fieldmapping column on factor rows.
     */
    private static final String FieldMapData_MAP = "FieldMapData";
    /**
     * Page-cache key for the JSON set of every destination base-data number in ai_basedatamapping;
     * a factor entity found in this set makes the fieldmapping column visible.
     */
    private static final String DEST_SET = "DestSet";
    private static final String Key_FieldMapping = "fieldmapping";
    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    
    /**
     * Model field holding the account expression; for conditionexp it instead stores the whole
     * VchReturnData JSON returned by the account-set form, which getVchTempAccts parses back.
     */
    private static final String EXP = "expval";
    private static final String EXP_DESC = "expdesc";
    private static final String EXPCON_DESC = "expcondesc";
    private static final String ENTITY_EXP = "expvalentity";
    private static final String ENTITY_EXP_DESC = "expdescentity";
    
    /**
     * Entry of the common mapping, with one row per input flex property of the chosen
     * accountcommonmap structure.
     */
    private static final String Flex_Mapping_Entry = "flexmappingentry";
    private static final String Flex_MappingType = "mappingtype";
    private static final String Flex_MappingName = "mappingname";
    private static final String Flex_MappingIsmustInput = "ismustinput";
    private static final String Flex_MappingSourcefield = "sourcefield";
    private static final String Flex_MappingExpstr = "mappingexpstr";
    private static final String Flex_MappingExp = "mappingexp";
    
    
    private static final String Flex_CommonMapping = "accountcommonmap";
    private static final String NON_FIELDS = "nonFields";
    /**
     * Source bill number or event id from the sourcebill parameter; several methods reassign it
     * from the parameter before use, and locals of the same name shadow it in afterBindData,
     * getFormShowParameter and searchComboItem.
     */
    private String sourceBill;
    /**
     * Factor entity id to its datatype, taken from the selected account map's fieldmapentry as a
     * side effect of getAcctFactorFromAcctMapping and never cleared; fillSourceFields treats
     * datatype "1" as assistant data.
     */
    private Map<String, String> sourceTypeMap = new HashMap<String, String>();
    private Log logger = LogFactory.getLog(VchAcctEdit.class);
    static final String MUTEX_DATAOBJID = "dataObjId";
    static final String MUTEX_GROUPID = "groupId";
    static final String MUTEX_ENTITYKEY = "entityKey";
    static final String MUTEX_OPERATIONKEY = "operationKey";
    static final String MUTEX_ISSTRICT = "isStrict";

    @Override
    public void initialize() {
        super.initialize();
        // The three description fields and the flex expression column all route to child forms
        // through click.
        this.addClickListeners(new String[] { EXP_DESC, 
                ENTITY_EXP_DESC, EXPCON_DESC, Flex_MappingExpstr});
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // loadMappingData must run first, because it fills the DEST_SET and FieldMapData_MAP cache
        // entries that setVchTempAccts reads when restoring a mapping setting below.
        loadMappingData();
        Object booktypeObj = this.getView().getFormShowParameter().getCustomParam("booktypeid");
        if(booktypeObj!=null){
        	this.getPageCache().put("booktypeid",String.valueOf(booktypeObj));
        }
        Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgid");
        if(orgIdObj!=null){
        	// orgid is parsed with Long.parseLong, so it must be a numeric string; it fills the
        	// org field that the account lookups of this form use.
        	Long orgid  = Long.parseLong(orgIdObj.toString());
        	this.getModel().setValue("org", orgid);
        }
        Object accttableidObj = this.getView().getFormShowParameter().getCustomParam("accttableid");
        if(null != accttableidObj) {
        	Long accttableid  = Long.parseLong(accttableidObj.toString());
        	Long orgid = null;
        	if(orgIdObj!=null){
        		orgid = Long.parseLong(orgIdObj.toString());;
        	}
        	// With an account table given, the account picker is limited to leaf accounts of that
        	// table and the account-map picker to maps for this table and source bill. This branch
        	// also parses booktypeid, so the caller passes it together with accttableid.
        	changeAccountFiler(accttableid,orgid);
        	String booktypeidstr = this.getView().getFormShowParameter().getCustomParam("booktypeid").toString();
        	sourceBill = ( String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        	changeAccountMapFiler(accttableid, orgid,Long.parseLong(booktypeidstr));
        }
        // A missing accttableid counts as 0, and 0 means no account table, so the account is typed
        // by number: e.g. accttableid "0" gives isHandInput true, showing accountnumber and hiding
        // the account picker. The flag is cached as "true" or "false" for getVchTempAccts and the
        // child forms.
        String accttableidtr = accttableidObj == null ? "0": accttableidObj.toString();
        boolean isHandInput = Long.parseLong(accttableidtr) == 0;
        
        this.getPageCache().put(HANDINPUT, String.valueOf(isHandInput));
        this.getView().setVisible(isHandInput, new String[] { ACCOUNTNUMBER });
        this.getView().setVisible(!isHandInput, new String[] { ACCOUNT });// 手工录入影藏科目基础资料
        
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_acctsJson);
        // The raw JSON is cached unchanged. A saved fixed account is reopened as a conditional
        // account holding that one account (see transObj); with no saved JSON the form starts as
        // conditionexp, which ignores the hand-input flag.
        if(StringUtils.isNotBlank(str)){
        	VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(str, VchTplAccts.class);
        	this.getPageCache().put(CacheKey_acctsJson, str);
        	if("fix".equals(vchTempAccts.getSourcetype())) { // 固定科目转换为条件科目
        		vchTempAccts = transObj(vchTempAccts);
        	}
            setVchTempAccts(vchTempAccts);
        }else{
            acctTypeChange("conditionexp",isHandInput);
        }
        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());
   }
    /**
     * Wraps a fixed-account setting as a conditionexp setting: the fixed constid becomes the
     * account id of a single VchTplAccount item, and the name is copied to both levels. Handinput
     * is set to "0", so setVchTempAccts treats the account as picked from a table; fields other
     * than the name and constid are not carried over.
     */
    private VchTplAccts transObj(VchTplAccts vchTempAccts) {
    	VchTplAccts vchTplAccts = new VchTplAccts();
    	vchTplAccts.setAcctName(vchTempAccts.getAcctName());
    	vchTplAccts.setHandinput("0");
    	vchTplAccts.setSourcetype("conditionexp");
    	VchTplAcccounts vchTplAcccounts = new VchTplAcccounts();
    	VchTplAccount vchTplAccount = new VchTplAccount();
    	vchTplAccount.setAccountid(vchTempAccts.getConstid());
    	vchTplAccount.setAcctName(vchTempAccts.getAcctName());
    	List<VchTplAccount> items = new ArrayList<VchTplAccount>();
    	items.add(vchTplAccount);
    	vchTplAcccounts.setItems(items);
    	vchTplAccts.setVchTplAcccounts(vchTplAcccounts);
    	return vchTplAccts;
    }

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isNotBlank(sourceBill)) {
            // isevent selects how sourcebill is read: true means a numeric event id resolved by
            // AiEventMetaUtil, otherwise an entity number looked up in the metadata cache.
            boolean isevent = Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
            MainEntityType srcMainEntityType =null;
            if(isevent){
                srcMainEntityType= AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            }else{
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            this.fillAcctItemExprFields(srcMainEntityType);
        }
        // fillSourceFields runs even without a source bill; its searchComboItem call then returns
        // early and leaves the combo alone.
        this.fillSourceFields();
    }
   
    /**
     * Caches the field tree for the formula form under the EXP_DESC page-cache key: an empty
     * string when there is no source entity type, otherwise the bill tree of formula fields
     * including entries and ids. The non-field nodes go as JSON under NON_FIELDS, which the
     * conditionexp branch of setVchTempAccts forwards.
     */
    private void fillAcctItemExprFields(MainEntityType srcMainET) {
        if(srcMainET==null){
            this.getPageCache().put(EXP_DESC, "");// 加载缓存， tree数据
        }else{
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Formula);
            option.setIncludeID(true);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(EXP_DESC, toJson);// 加载缓存， tree数据
        }
    }
    
    

    /**
     * Limits the accountmap picker to ai_accountmaptype records visible to the org, filtered by
     * account table unless accttableid is 0. A map with no billtypes applies to every source bill;
     * otherwise it is kept only when one billtype equals sourcebill ignoring case. Example: M1
     * without billtypes and M2 with billtype ar_bill, with sourcebill AR_BILL, keep both ids; with
     * sourcebill ap_bill only M1 is kept.
     */
    private void changeAccountMapFiler(Long accttableid ,Long orgid,long bookTypeId) {
    	List<QFilter> qFilters = new ArrayList<>();
    	if (accttableid!=0l) {
        	QFilter acctTableFilter = new QFilter("mulaccttable.fbasedataid", "=", accttableid);
        	qFilters.add(acctTableFilter);
		}
        Set<Long> pks = new HashSet<>();
        DynamicObject[] maps = SysBasePropDataDaoImpl.queryBaseDataObjects("ai_accountmaptype", orgid,
			 "id,billtypes", qFilters.toArray(new QFilter[0]));
        nextMap:
        for (DynamicObject map : maps) {
        	DynamicObjectCollection billtypes = map.getDynamicObjectCollection("billtypes");
        	if (billtypes.size() == 0) {
				pks.add(map.getLong("id"));
			}else {
				for(DynamicObject billtype : billtypes) {
		            String billtypeid = billtype.getString("fbasedataid_id");
		            sourceBill = ( String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
		            if(sourceBill != null && sourceBill.equalsIgnoreCase(billtypeid)) {
					    pks.add(map.getLong("id"));
		            	// Once one billtype matches, the map's id is added and its remaining
		            	// billtypes are skipped by jumping to the next map.
		            	continue nextMap;
		            }
				}
			}
		}
        BasedataEdit acct = (BasedataEdit) this.getControl("accountmap");
        acct.setQFilter(new QFilter("id", "in", pks));
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if (ctlSource.getKey().equalsIgnoreCase(Key_btnOK))
        {
            // Validation runs before the result is built, so a factor or flex row with neither
            // source field nor expression stops the save with an error notification and the form
            // stays open.
            String message = this.validateVchTempAccts();
            if (message!=null && message.trim().length()>0) {
                this.getView().showErrorNotification(message);
                return;
            }
            VchTplAccts vchTempAccts = this.getVchTempAccts();
            // A null result means getVchTempAccts already showed a tip for a missing or invalid
            // account, so the form simply stays open.
            if(vchTempAccts==null){
                return;
            }
            String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            // The built setting goes to validateDiffEntry with the button key, source bill and
            // template cache value; only a true status returns the serialized VchReturnData to the
            // parent and closes the form, otherwise its message, if any, is shown as a tip.
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempAccts,currentFormId,entitynumber,cacheValue);
            if (returnData.isStatus()){
                // ok
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            } else {
                if (!(returnData.isStatus()) && StringUtils.isNotEmpty(returnData.getMessage())){
                    this.getView().showTipNotification(returnData.getMessage());
                }
            }
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_btnCancel)){
            this.getView().close();
        } else if(ctlSource.getKey().equalsIgnoreCase(EXP_DESC)){// 科目属性值
            // Each description click opens a child form whose close callback carries the clicked
            // key as action id, which closedCallBack uses to route the result; the expression
            // field and its description field are passed as a pair.
            this.showFormulaForm(EXP,EXP_DESC);
        }else if(ctlSource.getKey().equalsIgnoreCase(ENTITY_EXP_DESC)){// 明细分录属性值
             this.showFormulaForm(ENTITY_EXP,ENTITY_EXP_DESC);
        }else if(ctlSource.getKey().equalsIgnoreCase(EXPCON_DESC)){// 选择条件
             this.showVchAccout(EXPCON_DESC);
        }else if(ctlSource.getKey().equalsIgnoreCase(Flex_MappingExpstr)) {
        	this.showFormulaForm(Flex_MappingExp, Flex_MappingExpstr);
        }
    }
    private void showVchAccout(String expconDesc) {
        // getFormShowParameter throws a business exception when sourcebill is blank, so the
        // account-set form cannot open without a source bill.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId(Key_Accountset);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String  vchAcctJson= this.getPageCache().get(CacheKey_acctJson);
        // acctExp is the cached account list JSON when one exists, or an empty string otherwise.
        String acctExp = "";
        if(!StringUtils.isEmpty(vchAcctJson)) {
        	acctExp =vchAcctJson;
        }else {
        	if(!StringUtils.isBlank(vchAcctJson)) {
        		VchTplAccts vchTempAccts =(VchTplAccts) SerializationUtils.fromJsonString(vchAcctJson, VchTplAccts.class);
            	if(vchTempAccts!=null){
            		VchTplAcccounts vchTplAcccounts = vchTempAccts.getVchTplAcccounts();
            		acctExp = SerializationUtils.toJsonString(vchTplAcccounts);
            	}
        	}
        }
        // Account table, org, hand-input flag, template cache key, tree nodes, table list and
        // isevent are forwarded from this form's own parameters, so the account-set form runs in
        // the same context.
        showParameter.setCustomParam("accttableid", getView().getFormShowParameter().getCustomParam("accttableid"));
        showParameter.setCustomParam("orgid", getView().getFormShowParameter().getCustomParam("orgid"));
        showParameter.setCustomParam("vchacctset",acctExp);
    	CacheBuildTree.setBuild(showParameter,getPageCache());
        showParameter.setCustomParam(HANDINPUT,this.getPageCache().get(HANDINPUT));
        showParameter.setCustomParam("ai_button_key", getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey", getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        showParameter.getCustomParams().put("treenodes", getView().getFormShowParameter().getCustomParam("treenodes"));
        showParameter.getCustomParams().put("accttablelist", getView().getFormShowParameter().getCustomParam("accttablelist"));
        showParameter.getCustomParams().put(HANDINPUT,this.getPageCache().get(HANDINPUT));
        showParameter.getCustomParams().put("isevent", getView().getFormShowParameter().getCustomParam("isevent"));
        // The action id EXPCON_DESC routes the result to receiveAcctExpressionSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, expconDesc);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }
    
    /**
     * Starts a show parameter for forms that need the source bill, storing it under
     * billEntityNumber, entitynumber and sourcebill; callers set the form id. A blank sourcebill
     * throws KDBizException, which aborts the click or load that called it.
     */
    private FormShowParameter getFormShowParameter() {
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        if(StringUtils.isBlank(sourceBill)){
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据。", "VchAcctEdit_0",
					"fi-ai-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billEntityNumber", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCustomParam("sourcebill", sourceBill); // For parser formula calculating
        return showParameter;
    }
    
    /**
     * Opens ai_formula modally for one field pair: exp names the model field with the expression
     * and expdesc the one with its description. The current values are wrapped in a Formula
     * VchTplExpression, the description stored under the default language, and passed as the
     * formula parameter; expdesc is also the close-callback action id, so closedCallBack knows
     * which pair to fill.
     */
    private void showFormulaForm(String exp,String expdesc) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");
        String expression = (String)this.getModel().getValue(exp);
        String descFldValue= (String)this.getModel().getValue(expdesc);
        
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        
        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        
        showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
        
        showParameter.getCustomParams().put("formula", formulaJson);
        CacheBuildTree.setBuild(showParameter,getPageCache());
        
        sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        showParameter.getCustomParams().put("entitynumber", sourceBill);// For parser formula calculating
        
        // isevent is read through Boolean.parseBoolean, as in afterBindData, so a missing value
        // counts as false.
        boolean isEvent = Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
        
    	// The function list is serialized once and kept in the page cache, so later formula forms
    	// reuse the XML; event sources get the event function set, bill sources the type set.
    	String funcsXML = this.getPageCache().get("functiontypes");
        if(StringUtils.isBlank(funcsXML)){
        	FunctionTypes functionTypes = DapFunctionTypes.get(isEvent?"event":"type");
        	funcsXML = FunctionTypes.serializeToXML(functionTypes);
        	this.getPageCache().put("functiontypes", funcsXML);
        }
        
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        
        showParameter.setCloseCallBack(new CloseCallBack(this, expdesc));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the key given to the CloseCallBack; ids other than these four are
        // ignored.
        if (EXP_DESC.equalsIgnoreCase(actionId))
        {
            receiveExpressionSet(closedCallBackEvent);
        } else if(ENTITY_EXP_DESC.equalsIgnoreCase(actionId)) {
            receiveEntryExpressionSet(closedCallBackEvent);
        } else if(EXPCON_DESC.equalsIgnoreCase(actionId)) {
            receiveAcctExpressionSet(closedCallBackEvent);
        }
        else if(Flex_MappingExpstr.equalsIgnoreCase(actionId)) {
            receiveEntryCommonExpressionSet(closedCallBackEvent);
        }
    }
    
    /**
     * Applies the account-set form's result. Null return data changes nothing, and a blank string
     * clears only the description. Otherwise the returned data string is a VchTplAcccounts JSON,
     * cached under CacheKey_acctJson so the next showVchAccout reopens with it, while EXP keeps
     * the whole returned JSON for getVchTempAccts.
     */
    private void receiveAcctExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String)closedCallBackEvent.getReturnData();
            
             if(StringUtils.isBlank(str)){
            	 this.getModel().setValue(EXPCON_DESC, "");
            }else{
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(str, VchReturnData.class);
            
                VchTplAcccounts vchTplAcccounts = (VchTplAcccounts)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAcccounts.class);
                this.getPageCache().put(CacheKey_acctJson, retData.getDataStr());
                // An empty item list clears the description and EXP holds the returned empty
                // list.
                if(vchTplAcccounts.getItems().size()==0){
                    this.getModel().setValue(EXPCON_DESC, "");
                    this.getModel().setValue(EXP, str);
                }else{
                	StringBuilder sBuilder = new StringBuilder();
    				int i = 0;
    				// The description lists each named account as number then name with no
    				// separator, joined by '/'; items with an empty name are skipped. Example:
    				// items (1001, Cash), (1002, Bank) and one unnamed item give
    				// "1001Cash/1002Bank".
    				for (VchTplAccount vchTplAccount : vchTplAcccounts.getItems()) {
    					if (StringUtils.isEmpty(vchTplAccount.getAcctName())) {
    						continue;
    					}
    					if (i > 0) {
    						sBuilder.append('/');
    					}
    					sBuilder.append(vchTplAccount.getAccountNumber()).append(vchTplAccount.getAcctName());
    					i++;
    				}
    				this.getModel().setValue(EXPCON_DESC, sBuilder.toString());
                    this.getModel().setValue(EXP, str);
                }
            }   
        }
    }
    /**
     * Fills EXP and EXP_DESC from the formula form: null return data leaves both as they were, a
     * blank string clears both, and otherwise the returned VchTplExpression supplies the
     * expression and its description, falling back to getExprTran when the description text is
     * empty.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String)closedCallBackEvent.getReturnData();
            
            if(StringUtils.isBlank(str)){
                this.getModel().setValue(EXP, "");
                this.getModel().setValue(EXP_DESC, "");
            }else{
                // 方式二：返回json对象
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(str, VchReturnData.class);
            
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(EXP, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isEmpty(desp)){
                    desp = filterObj.getExprTran();
                }
                this.getModel().setValue(EXP_DESC, desp);
            }
        }
    }
    
    /**
     * Same steps as receiveExpressionSet, but writes the factor entry's expression pair on the row
     * that is current when the form closes; propertyChanged's rule for this description field
     * clears the row's factor source once it turns non-blank.
     */
    private void receiveEntryExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
            String returnStr = (String)closedCallBackEvent.getReturnData();
            
            if(StringUtils.isBlank(returnStr)){
                model.setValue(ENTITY_EXP, "",index);
                model.setValue(ENTITY_EXP_DESC, "",index);
            }else{
                // 方式二：返回json对象
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                model.setValue(ENTITY_EXP, filterObj.getExpression(),index);
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isEmpty(desp)){
                    desp = filterObj.getExprTran();
                }
                this.getModel().setValue(ENTITY_EXP_DESC, desp,index);
            }
        }
    }
    /**
     * Same steps for the flex mapping entry: the expression and its text go to the current row of
     * flexmappingentry, where propertyChanged clears the source field once the text is non-blank.
     */
    private void receiveEntryCommonExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
            String returnStr = (String)closedCallBackEvent.getReturnData();
            
            if(StringUtils.isBlank(returnStr)){
                model.setValue(Flex_MappingExp, "",index);
                model.setValue(Flex_MappingExpstr, "",index);
            }else{
                // 方式二：返回json对象
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                model.setValue(Flex_MappingExp, filterObj.getExpression(),index);
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isEmpty(desp)){
                    desp = filterObj.getExprTran();
                }
                this.getModel().setValue(Flex_MappingExpstr, desp,index);
            }
        }
    }
    /**
     * Returns the first validation message, or null when all rows pass. A factor row fails when
     * its key is set but both its source field and expression description are blank, e.g. a row
     * keyed bd_customer with no source; factor rows are checked before the flex mapping entry.
     */
    private String validateVchTempAccts(){
        int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
        
        for (int row=0;row < rowCount;row ++){
           
           String factorKey = (String)this.getModel().getValue(Key_FFactorKey,row);
           String factorSource = (String)this.getModel().getValue(Key_FFactorSource,row);
           String entityexpdesc = (String)this.getModel().getValue(ENTITY_EXP_DESC,row);
           if (StringUtils.isNotBlank(factorKey) && StringUtils.isBlank(factorSource) && StringUtils.isBlank(entityexpdesc))
           {
               return ResManager.loadKDString(
						"请检查科目影响因素来源，科目影响因素不为空，而来源字段为空。", "VchAcctEdit_1", "fi-ai-formplugin",
						new Object[0]);
           }

        }
        return checkFlexmappingEntry();
        
    }
    
    /**
     * Restores a saved setting into the model; a missing source type is treated as conditionexp,
     * and handinput "1" marks a typed account number.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setVchTempAccts(VchTplAccts vchTempAccts)
    {
        IDataModel model = this.getModel();
        
        String sourceType = vchTempAccts.getSourcetype();
        if (sourceType == null){
            sourceType = "conditionexp";
        }
        model.setValue("sourcetype", sourceType);
        boolean isHandInput = "1".equals(vchTempAccts.getHandinput());
        // acctTypeChange blanks fields, including some of the chosen type, so the saved values
        // must be written after it; running it afterwards would wipe them again.
        acctTypeChange(sourceType,isHandInput);
        if ("fix".equalsIgnoreCase(sourceType)){
            if (isHandInput) {
            	model.setValue(ACCOUNTNUMBER, vchTempAccts.getAcctNumber());
            } else {
            	model.setValue(ACCOUNT, vchTempAccts.getConstid());
            }
        } else if ("exp".equalsIgnoreCase(sourceType)) {
            model.setValue(EXP_DESC, vchTempAccts.getAcctName());
            model.setValue(EXP, vchTempAccts.getExp());
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            // A mapping id of 0 means no map was saved, and the factor entry is left as it is.
            if(vchTempAccts.getMappingid()!=0) {
                model.setValue("accountmap", vchTempAccts.getMappingid());
                Map<String, FactorInfo> factorList = new HashMap<String, FactorInfo>();
                
                String destSetStr = this.getPageCache().get(DEST_SET);
                Set<String> destSet = (Set<String>)SerializationUtils.fromJsonString(destSetStr, HashSet.class);
                
                DynamicObject acctMapping = BusinessDataServiceHelper.loadSingle(vchTempAccts.getMappingid(),"ai_accountmaptype");
                int row = 0;
                // Collects each distinct factor entity of the map with its display name, the first
                // fieldname winning for a repeated entityid; any factor whose entity is a
                // base-data mapping destination makes the fieldmapping column visible.
                for (DynamicObject mapEntry : acctMapping.getDynamicObjectCollection("fieldmapentry"))
                {
                    String entityID = mapEntry.getString("entityid");
                    if (!factorList.containsKey(entityID)){
                        FactorInfo factorInfo = new FactorInfo();
                        factorInfo.setSrcEntityNumber(entityID);
                        factorInfo.setSrcEntityName(mapEntry.getString("fieldname"));
                        if (destSet.contains(entityID)){
                            this.getView().setVisible(Boolean.TRUE, new String[] { Key_FieldMapping });
                        }
                        factorList.put(entityID, factorInfo);
                    }
                }
                int rowCount = model.getEntryRowCount(Key_FactorEntity);
                
                // Rows are only added, never removed: with 2 rows and 3 factors one row is
                // created, while with 4 rows and 3 factors the fourth row keeps its old content.
                if (rowCount < factorList.size())
                {
                    model.batchCreateNewEntryRow(Key_FactorEntity, factorList.size() - rowCount);
                }


                // Saved factor settings keyed by factor entity; if two share a factor, the later
                // one wins.
                Map<String,VchTplAcctFactorMap> factorMap = new HashMap<String,VchTplAcctFactorMap>(vchTempAccts.getFactorMaps().size());
                for (VchTplAcctFactorMap item : vchTempAccts.getFactorMaps()){
                    factorMap.put(item.getFactor(),item);
                }
                row = 0;
                // Factors are written to rows 0..n-1 in HashMap iteration order, so row order need
                // not follow the map's fieldmapentry order.
                for (Map.Entry<String,FactorInfo> entry : factorList.entrySet()){
                    
                    String factorKey = entry.getValue().getSrcEntityNumber();

                    model.setValue(Key_FFactorKey, entry.getValue().getSrcEntityNumber(), row);
                    model.setValue(Key_FFactorName, entry.getValue().getSrcEntityName(), row);
                    
                    if (factorMap.containsKey(factorKey)){
                        VchTplAcctFactorMap vchmapping = factorMap.get(factorKey);
                        // A saved setting that is a field, or has a source key, restores the
                        // source field too; otherwise only the mapping and the expression pair are
                        // restored.
                        if (vchmapping.isField() || StringUtils.isNotBlank(vchmapping.getSourceFieldKey())){
                            // 来源字段
                            model.setValue(Key_FFactorSource, vchmapping.getSourceFieldKey(), row);
                            model.setValue(Key_FieldMapping, vchmapping.getMapping(), row);
                            model.setValue(ENTITY_EXP, vchmapping.getExpvalentity(), row);
                            model.setValue(ENTITY_EXP_DESC, vchmapping.getExpdescentity(), row);
                        }else {
                            model.setValue(Key_FieldMapping, vchmapping.getMapping(), row);
                            model.setValue(ENTITY_EXP, vchmapping.getExpvalentity(), row);
                            model.setValue(ENTITY_EXP_DESC, vchmapping.getExpdescentity(), row);
                        }
                        
                    } else {
                        // A factor without a saved setting gets the default base-data mapping of
                        // its entity when that entity is a mapping destination.
                        if (destSet.contains(entry.getValue().getSrcEntityNumber())){
                            String fieldMapDataStr = this.getPageCache().get(FieldMapData_MAP);
                            Map<String,Long> fieldMapData = (Map<String,Long>)SerializationUtils.fromJsonString(fieldMapDataStr, HashMap.class);
                            model.setValue(Key_FieldMapping, fieldMapData.get(entry.getValue().getSrcEntityNumber()), row);
                        }
                    }                
                    row++;
                }
            }
        }else if("conditionexp".equalsIgnoreCase(sourceType)){
            VchTplAcccounts vchTplAcccounts =  vchTempAccts.getVchTplAcccounts();
            // Shows the saved name and caches the account list JSON under CacheKey_acctJson so
            // showVchAccout reopens with it; getFormShowParameter throws when sourcebill is blank,
            // so restoring this type needs a source bill.
            if(null != vchTplAcccounts){
                this.getModel().setValue(EXPCON_DESC, vchTempAccts.getAcctName());
                FormShowParameter showParameter = getFormShowParameter();
                showParameter.setFormId(Key_Accountset);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                String vchTplAcccountsStr = SerializationUtils.toJsonString(vchTplAcccounts);
                showParameter.setCustomParam("vchacctset", vchTplAcccountsStr);
                this.getPageCache().put(CacheKey_acctJson, vchTplAcccountsStr);
                showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
                showParameter.getCustomParams().put("treenodes", getView().getFormShowParameter().getCustomParam("treenodes"));
                showParameter.setCustomParam("accttableid", getView().getFormShowParameter().getCustomParam("accttableid"));
                showParameter.setCustomParam("orgid", getView().getFormShowParameter().getCustomParam("orgid"));
                showParameter.getCustomParams().put(HANDINPUT,this.getPageCache().get(HANDINPUT));
                showParameter.getCustomParams().put("accttablelist", getView().getFormShowParameter().getCustomParam("accttablelist"));
                
                CloseCallBack closeCallBack = new CloseCallBack(this, EXPCON_DESC);
                showParameter.setCloseCallBack(closeCallBack);
            }
        }
        else if("commonmapping".equalsIgnoreCase(sourceType)) {
        	// A flex mapping id of 0 means none was saved; otherwise the map is set and its entry
        	// rows are restored from the saved items.
        	if(vchTempAccts.getFlexMappingId()!=0) {

            	long commonmappingid = vchTempAccts.getFlexMappingId();
            	model.setValue("accountcommonmap", commonmappingid);
            	if(0!=commonmappingid) {
            		setMainCommonEntryRowData(vchTempAccts);//使用原来的公共业财映射
            	}
        	}
        	
        }
    }
    
    /**
     * Rebuilds flexmappingentry from a saved common mapping. If the fah_valmap_typenew record is
     * gone, a tip is shown and the entry is untouched; with no saved items the entry is also left
     * alone. Otherwise the entry is cleared and one row is created per input flex property of the
     * record's structure, in the order getInputFlexProp returns them, filled from the saved item
     * of the same mapping type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setMainCommonEntryRowData(VchTplAccts vchTempAccts) {
    	boolean exists = QueryServiceHelper.exists("fah_valmap_typenew",
    			vchTempAccts.getFlexMappingId());
    	if(!exists) {
    		this.getView().showTipNotification(ResManager.loadKDString("原来的数据映射关系已不存在，请重新配置",
					"VchAcctEdit_8", "fi-ai-formplugin", new Object[0]));
			return;
    	}
    	DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(vchTempAccts.getFlexMappingId(),
                "fah_valmap_typenew");
    	
    	Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(fieldMapping.getLong("struc.id"));
    	
    	List<VchSingleFlexMapping> dataCol = vchTempAccts.getFlexMappingItem().getDataCol();
    	if(!dataCol.isEmpty()) {
    		// Saved items keyed by mapping type; two items with the same type make
    		// Collectors.toMap throw IllegalStateException.
    		Map<Long,VchSingleFlexMapping > infoData = dataCol.stream()
    				.collect(Collectors.toMap(k -> k.getMappingType(), v -> v));
            getModel().deleteEntryData(Flex_Mapping_Entry);

    		for (Iterator iterator = inputFlexProp.entrySet().iterator(); iterator.hasNext();) {
    			Map.Entry<Long, FlexFieldCfg> data = (Map.Entry<Long, FlexFieldCfg>) iterator.next();
    			FlexFieldCfg value = data.getValue();
    			VchSingleFlexMapping vchSingleFlexMapping = infoData.get(value.getId());
    			int factorRow = getModel().createNewEntryRow(Flex_Mapping_Entry);
    	        getModel().setValue(Flex_MappingType, value.getId(), factorRow);
                getModel().setValue(Flex_MappingName, value.getName(), factorRow);
                // A flex property with no saved item keeps a row with only its type and name, and
                // the gap is logged; checkFlexmappingEntry then rejects that row on OK because its
                // type is set.
                if(vchSingleFlexMapping==null) {
                	logger.info("--DAP--errorsetMainCommonEntryRowData:---id:"+value.getId());
                	continue;
                }
                getModel().setValue(Flex_MappingIsmustInput, vchSingleFlexMapping.isIsmustInput(), factorRow);
                getModel().setValue(Flex_MappingSourcefield, vchSingleFlexMapping.getSourceField(), factorRow);
                getModel().setValue(Flex_MappingExp, vchSingleFlexMapping.getMappingexp(), factorRow);
                getModel().setValue(Flex_MappingExpstr, vchSingleFlexMapping.getMappingexpstr(), factorRow);
    		}
    		// Source-field combo items are rebuilt for the structure's properties.
    		searchFlexComboItem();
    	}
    }
    
    /**
     * Builds a VchTplAccts from the model for the selected source type. It returns null after
     * showing a tip when the type's required input is missing or invalid; for fix with a picked
     * account, an empty picker still yields a result without constid. Unknown types return an
     * object holding only the source type.
     */
    @SuppressWarnings("rawtypes")
    private  VchTplAccts getVchTempAccts()
    {
        VchTplAccts vchTempAccts = new VchTplAccts();
        String sourcetype = (String)this.getModel().getValue("sourcetype");
        vchTempAccts.setSourcetype(sourcetype);
        boolean isHandInput = Boolean.parseBoolean(this.getPageCache().get(HANDINPUT));
        
        if ("fix".equalsIgnoreCase(sourcetype)){
        	
        	if (isHandInput) {
        		String accoutNumber = this.getModel().getValue(ACCOUNTNUMBER)+"";
        		if(StringUtils.isEmpty(accoutNumber)) {
        			this.getView().showTipNotification(ResManager.loadKDString("请输入科目编码。", "VchAcctEdit_2",
							"fi-ai-formplugin", new Object[0]));
        			return null;
				}
        		
        		// The typed number is looked up in bd_accountview for the form's org and the first
        		// match is used; it must exist and be a leaf. Example: number 1001 named Cash
        		// gives the name "1001 Cash" and account number "1001".
        		QFilter filter = new QFilter("number", "=", accoutNumber);
        		Long orgId = (Long)this.getModel().getValue("org_id");
        		DynamicObjectCollection dynCollection = SysBasePropDataDaoImpl
        				.queryBaseData("bd_accountview", orgId,
        						"id,name,number,isleaf", filter.toArray());
        		DynamicObject dyn = null ;
        		if(dynCollection!=null && dynCollection.size()>0) {
        			dyn = (DynamicObject)dynCollection.get(0);
        		}
        		if(dyn==null) {
        			this.getView().showTipNotification(ResManager.loadKDString("该组织下不存在该科目编码。", "VchAcctEdit_3",
							"fi-ai-formplugin", new Object[0]));
        			return null;
        		}
        		// isleaf is compared as the string "true", so any other text counts as not a leaf.
        		if(!"true".equals(dyn.getString("isleaf"))) {
        			this.getView().showTipNotification(ResManager.loadKDString("该科目编码不是叶子科目。", "VchAcctEdit_4",
							"fi-ai-formplugin", new Object[0]));
        			return null;
        		}
        		vchTempAccts.setHandinput("1");
                vchTempAccts.setAcctName(dyn.getString("number") + " "+ dyn.getString("name"));
                vchTempAccts.setSourcetype(sourcetype);
                vchTempAccts.setAcctNumber(dyn.getString("number"));
        	}else {
        		DynamicObject account = (DynamicObject)this.getModel().getValue(ACCOUNT);
                if (account!=null) {
                    vchTempAccts.setConstid(account.getLong("id"));
                    vchTempAccts.setAcctName(account.getString("number") + " "+ account.getString("name"));
                }
        	}

            
        } else if ("mapping".equalsIgnoreCase(sourcetype)){
            DynamicObject accountmap = (DynamicObject)this.getModel().getValue("accountmap");
            if (accountmap==null){
                this.getView().showTipNotification(ResManager.loadKDString("该科目影响因素编码不存在。", "VchAcctEdit_5",
						"fi-ai-formplugin", new Object[0]));
                return null;
            }
            vchTempAccts.setMappingid(accountmap.getLong("id"));
            vchTempAccts.setAcctName(accountmap.getString("name"));
            
            int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
            // Rows without a factor key are skipped. A row with a source field is saved as a field
            // source; otherwise its expression pair is saved, and the field mapping id is added in
            // either case when set.
            for (int row=0;row < rowCount;row ++){
                String factorKey = (String)this.getModel().getValue(Key_FFactorKey,row);
                String factorSource = (String)this.getModel().getValue(Key_FFactorSource,row);
                DynamicObject fieldMapping = (DynamicObject)this.getModel().getValue(Key_FieldMapping,row);
                
                if (StringUtils.isNotBlank(factorKey)) {
                    
                    VchTplAcctFactorMap factorMap = new VchTplAcctFactorMap();
                    
                    factorMap.setFactor(factorKey);
                    if (StringUtils.isNotBlank(factorSource)){
                        factorMap.setSourceFieldKey(factorSource);
                        factorMap.setField(true);
                    }else {
                        String entityexpval = (String)this.getModel().getValue(ENTITY_EXP,row);
                        String entityexpdecs= (String)this.getModel().getValue(ENTITY_EXP_DESC,row);
                        factorMap.setExpvalentity(entityexpval);
                        factorMap.setExpdescentity(entityexpdecs);
                    }
                    if (fieldMapping != null){
                        factorMap.setMapping(fieldMapping.getLong("id"));
                    }
                    
                    vchTempAccts.getFactorMaps().add(factorMap);
                }
            }
        } else if ("exp".equalsIgnoreCase(sourcetype)){
            vchTempAccts.setExp((String)this.getModel().getValue(EXP));
            vchTempAccts.setAcctName((String)this.getModel().getValue(EXP_DESC));
        } 
        else if("conditionexp".equalsIgnoreCase(sourcetype)){
            vchTempAccts.setAcctName((String)this.getModel().getValue(EXPCON_DESC));
            String name = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_acctsJson);
            VchTplAccts vchTempAcctsOld = new VchTplAccts();
            if(StringUtils.isNotBlank(name)){
                vchTempAcctsOld = (VchTplAccts) SerializationUtils.fromJsonString(name, VchTplAccts.class);
            }
            // EXP holds the VchReturnData JSON written by receiveAcctExpressionSet, whose data
            // string is the account list; when EXP is empty, the account list of the setting
            // passed in by the caller is reused.
            String expval = (String)this.getModel().getValue(EXP);
            if(!StringUtils.isEmpty(expval)) {
            	VchReturnData returnData = (VchReturnData) SerializationUtils.fromJsonString(expval, VchReturnData.class);
                if(returnData!=null) {
                	vchTempAccts.setVchTplAcccounts((VchTplAcccounts) SerializationUtils.fromJsonString(returnData.getDataStr(), VchTplAcccounts.class));
                }
            }else if(StringUtils.isNotBlank(name)){
                    vchTempAccts.setVchTplAcccounts(vchTempAcctsOld.getVchTplAcccounts());
            }
            // Hand input is recorded only when true; otherwise handinput is left unset.
            if(isHandInput){
                vchTempAccts.setHandinput("1");
            }
        } 
        else if("commonmapping".equalsIgnoreCase(sourcetype)){
        	DynamicObject accountmap = (DynamicObject)this.getModel().getValue(Flex_CommonMapping);
            if (accountmap==null){
                this.getView().showTipNotification(ResManager.loadKDString("该通用映射编码不存在。", "VchAcctEdit_7",
						"fi-ai-formplugin", new Object[0]));
                return null;
            }
            vchTempAccts.setFlexMappingId(accountmap.getLong("id"));
            vchTempAccts.setAcctName(accountmap.getString("name"));
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Mapping_Entry);
            // Each flex row becomes one VchSingleFlexMapping carrying the chosen mapping's id as
            // parent; rows were already checked by checkFlexmappingEntry before this runs.
            for (Iterator iterator = entryEntity.iterator(); iterator.hasNext();) {
            	DynamicObject data = (DynamicObject) iterator.next();
            	
				VchSingleFlexMapping singleData = new VchSingleFlexMapping();
				singleData.setIsmustInput(data.getBoolean(Flex_MappingIsmustInput));
				singleData.setMappingexp(data.getString(Flex_MappingExp));
				singleData.setMappingexpstr(data.getString(Flex_MappingExpstr));
				singleData.setMappingName(data.getString(Flex_MappingName));
				singleData.setMappingType(data.getLong(Flex_MappingType));
				singleData.setParentIds(accountmap.getLong("id"));
				singleData.setSourceField(data.getString(Flex_MappingSourcefield));
				vchTempAccts.getFlexMappingItem().addDataCol(singleData);
			}
        }
        return vchTempAccts;
    }
    
    
    /**
     * Loads every ai_basedatamapping record and caches three derived structures as JSON: the
     * destination set, destination to source entities, and destination to record id. Example:
     * records (dest bd_customer, factor X, id 7) and (dest bd_customer, factor Y, id 9) give
     * mappingMap {bd_customer: {X, Y}} and fileMapData {bd_customer: 9}, the last record winning.
     * A null destination is still added to destSet but skipped for both maps.
     */
    @SuppressWarnings("unchecked")
    private void loadMappingData(){
        DynamicObject[] mappings = BusinessDataServiceHelper.load("ai_basedatamapping",
                "mappingplugin,factorvalue,destbasedata.number",null);
        
        Set<String> destSet = new HashSet<String>(mappings.length);
        Map<String,Set<String>> mappingMap = new HashMap<String,Set<String>>(mappings.length);
        Map<String,Long> fileMapData = new HashMap<String,Long>(mappings.length);
        for (DynamicObject d : mappings) {
            String destBaseData = d.getString("destbasedata.number");
            destSet.add(destBaseData);
            if (destBaseData != null) {
                Set<String> srcSet;
                if(mappingMap.get(destBaseData)!=null){
                    srcSet = mappingMap.get(destBaseData);
                }else{
                    srcSet = new HashSet<String>(mappings.length);
                    mappingMap.put(destBaseData, srcSet);
                }
                srcSet.add(d.getString("factorvalue"));
                fileMapData.put(destBaseData, d.getLong("id"));
            }
        }
        this.getPageCache().put(DEST_SET, SerializationUtils.toJsonString(destSet));
        this.getPageCache().put(MAPPING_MAP, SerializationUtils.toJsonString(mappingMap));
        this.getPageCache().put(FieldMapData_MAP, SerializationUtils.toJsonString(fileMapData));
        // The fieldmapping column starts hidden; setVchTempAccts and refreshAcctFactorEntry show
        // it only when a factor entity is a mapping destination.
        this.getView().setVisible(Boolean.FALSE, new String[] { Key_FieldMapping });
        
        if(!DapBuildVoucherCommonUtil.getAiSystemParamToOpenMappingType("dap")) {//如果不开启通用映射类型的话，则隐藏通过映射分组与分组下的 映射字段的配置
        	
        	this.getView().setVisible(false,new String[] { "commonmapping"});
        	this.getView().setVisible(false,new String[] { "advconap_factor1"});
        }
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        IDataModel model = this.getModel();
        if (prop.getName().equals("sourcetype")){
            // Only the first change is read. flag is true only when both booktypeid and
            // accttableid are missing or 0: e.g. booktypeid 5 with accttableid 0 gives false here,
            // though HANDINPUT is true.
            String type = change[0].getNewValue().toString();
            Object booktypeObj = this.getView().getFormShowParameter().getCustomParam("booktypeid");
            Object accttableidObj = this.getView().getFormShowParameter().getCustomParam("accttableid");
            String booktypestr = booktypeObj == null ? "0": booktypeObj.toString();
            String accttableidtr = accttableidObj == null ? "0": accttableidObj.toString();
            boolean flag = Long.parseLong(booktypestr) == 0 && Long.parseLong(accttableidtr)== 0;
            acctTypeChange(type,flag);
        }  else if(prop.getName().equals("accountmap")){
           // Choosing another account map syncs the factor rows to its factor entities.
           refreshAcctFactorEntry();
        } else if (ENTITY_EXP_DESC.equals(prop.getName())){ // 选择了影响因子来源的表达式/ 选择了表达式，则影响因子来源清空
            if (StringUtils.isNotBlank(change[0].getNewValue())){// 有值修改了
                int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
                model.setValue(Key_FFactorSource, null, index);
            } else {//清除了表达式，则把表达式内容清空
                int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
                model.setValue(ENTITY_EXP, null, index);
                model.setValue(ENTITY_EXP_DESC, null, index);
            }
        } else if (Key_FFactorSource.equals(prop.getName()) || Key_FieldMapping.equals(prop.getName())){//价值因素来源选择，或者选择映射关系,则清空分录级别的表达式来源描述
            if (change[0].getNewValue() != null){// 有值修改了
                int index = model.getEntryCurrentRowIndex(Key_FactorEntity);
                model.setValue(ENTITY_EXP, null, index);
                model.setValue(ENTITY_EXP_DESC, null, index);
            } 
        }else if (Flex_CommonMapping.equals(prop.getName())) {
        	// A new common mapping replaces the entry with one row per input flex property,
        	// holding type and name only; clearing the mapping empties the entry.
        	DynamicObject newValue = (DynamicObject)change[0].getNewValue();
        	if(newValue==null) {
        		getModel().deleteEntryData(Flex_Mapping_Entry);
        		return;
        	}else {
        		getModel().deleteEntryData(Flex_Mapping_Entry);
        		
        		Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(newValue.getLong("struc.id"));
        		for (Iterator iterator = inputFlexProp.entrySet().iterator(); iterator.hasNext();) {
        			Map.Entry<Long, FlexFieldCfg> data = (Map.Entry<Long, FlexFieldCfg>) iterator.next();
        			FlexFieldCfg value = data.getValue();
        			
        			int factorRow = getModel().createNewEntryRow(Flex_Mapping_Entry);
        	        getModel().setValue(Flex_MappingType, value.getId(), factorRow);
                    getModel().setValue(Flex_MappingName, value.getName(), factorRow);
        		}
        		searchFlexComboItem();
        	}
		}else if (Flex_MappingSourcefield.equals(prop.getName())) {
			if (change[0].getNewValue() != null){// 有值修改了
                int index = model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
                model.setValue(Flex_MappingExpstr, null, index);
                model.setValue(Flex_MappingExp, null, index);
            } 
		}else if (Flex_MappingExpstr.equals(prop.getName())){//选择表达式，来源字段清空
			if (StringUtils.isNotBlank(change[0].getNewValue())){// 有值修改了
                int index = model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
                model.setValue(Flex_MappingSourcefield, null, index);
            } else {//清除了表达式，则把表达式内容清空
                int index = model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
                model.setValue(Flex_MappingExpstr, null, index);
                model.setValue(Flex_MappingExp, null, index);
            }
		}
    }

    /**
     * Shows the controls of the chosen source type, hides those of the others, clears the other
     * types' values (exp and conditionexp also blank their own fields) and drops the cached
     * account list. flag is the hand-input flag: for fix it picks the number field over the
     * account picker, and for mapping and commonmapping it hides the map picker; exp and
     * conditionexp ignore it. Unknown types change nothing.
     */
    private void acctTypeChange(String type,boolean flag) {
        switch (type){
            case "fix":
                this.getView().setVisible(!flag, new String[] { ACCOUNT });
                this.getView().setVisible(flag, new String[] { ACCOUNTNUMBER });
                this.getView().setVisible(Boolean.FALSE, new String[] {Flex_CommonMapping,"advconap_factor1", "accountmap" ,"advconap_factor",EXP_DESC,EXPCON_DESC});
                this.getModel().setValue("accountmap", null);
                this.getModel().setValue(EXP_DESC, null);
                this.getModel().setValue(EXPCON_DESC, null);
                this.getModel().setValue(Flex_CommonMapping, null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "mapping":
                this.getView().setVisible(!flag, new String[] { "accountmap" });
                Object orgIdObj = this.getModel().getValue("org");
                BasedataEdit edit = (BasedataEdit)this.getControl("accountmap");
                QFilter filter = edit.getQFilter();
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // At most two enabled maps matching the picker's current filter are fetched, which
                // is enough to tell one from several; exactly one is preselected, e.g. a single
                // enabled map for the account table is selected, while two leave the picker empty.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("ai_accountmaptype",
                        new QFilter[]{filter,enableFilter},
                        null, 2);
                
                if (ids.size() == 1) {
                    this.getModel().setValue("accountmap", ids.get(0));
                }
                
                this.getView().setVisible(Boolean.TRUE, new String[] { "advconap_factor" });
                this.getView().setVisible(Boolean.FALSE, new String[] {Flex_CommonMapping,"advconap_factor1", ACCOUNT,EXP_DESC,EXPCON_DESC,ACCOUNTNUMBER });
                this.getModel().setValue(ACCOUNT, null);
	          	this.getModel().setValue(ACCOUNTNUMBER, null);
                this.getModel().setValue(EXP_DESC, null);
                this.getModel().setValue(EXPCON_DESC, null);
                this.getModel().setValue(Flex_CommonMapping, null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "exp":
                this.getView().setVisible(Boolean.FALSE, new String[] { ACCOUNT ,Flex_CommonMapping,"advconap_factor1" ,"accountmap" ,"advconap_factor",EXPCON_DESC,ACCOUNTNUMBER });
                this.getView().setVisible(Boolean.TRUE, new String[] { EXP_DESC });
                this.getModel().setValue(ACCOUNT, null);
                this.getModel().setValue(ACCOUNTNUMBER, null);
                this.getModel().setValue(EXP_DESC, null);
                this.getModel().setValue("accountmap", null);
                this.getModel().setValue(EXP, null);
                this.getModel().setValue(EXPCON_DESC, null);
                this.getModel().setValue(Flex_CommonMapping, null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "conditionexp":
                this.getView().setVisible(Boolean.FALSE, new String[] { ACCOUNT ,Flex_CommonMapping,"advconap_factor1" ,"accountmap" ,"advconap_factor",EXP_DESC,ACCOUNTNUMBER });
                this.getView().setVisible(Boolean.TRUE, new String[] { EXPCON_DESC });
                this.getModel().setValue(ACCOUNT, null);
                this.getModel().setValue(EXP_DESC, null);
                this.getModel().setValue(EXP, null);
                this.getModel().setValue("accountmap", null);
                this.getModel().setValue(EXPCON_DESC, null);
                this.getModel().setValue(Flex_CommonMapping, null);
                this.getPageCache().remove(CacheKey_acctJson);
                break;
            case "commonmapping":
            	this.getView().setVisible(!flag,new String[] { Flex_CommonMapping});
                Object orgIdOj = this.getModel().getValue("org");
                BasedataEdit flexEdit = (BasedataEdit)this.getControl(Flex_CommonMapping);
                QFilter flexFilter = flexEdit.getQFilter();
                QFilter flexEnableFilter = new QFilter("enable", "=", "1");
                // Same single-candidate preselection for enabled common mappings within the
                // picker's filter.
                List<Object> flexIds = QueryServiceHelper.queryPrimaryKeys("fah_valmap_typenew",
                        new QFilter[]{flexFilter,flexEnableFilter},
                        null, 2);
                if (flexIds.size() == 1) {
                    this.getModel().setValue(Flex_CommonMapping, flexIds.get(0));
                }
                this.getView().setVisible(Boolean.TRUE,new String[] { "advconap_factor1"});

                this.getView().setVisible(Boolean.FALSE, new String[] {"accountmap",ACCOUNT,EXP_DESC ,EXPCON_DESC ,"advconap_factor",ACCOUNTNUMBER });
                this.getModel().setValue(ACCOUNT, null);
	          	this.getModel().setValue(ACCOUNTNUMBER, null);
                this.getModel().setValue(EXP_DESC, null);
                this.getModel().setValue(EXPCON_DESC, null);
                this.getModel().setValue("accountmap", null);
            	this.getPageCache().remove(CacheKey_acctJson);
				break;
            default:
                break;
        }
    }
    /**
     * Restricts the account picker to leaf accounts of the given account table.
     */
    private void changeAccountFiler(Long accttableid, Long orgid){
        QFilter qFilter = new QFilter("accounttable", "=", accttableid);
        qFilter = qFilter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        BasedataEdit acct = (BasedataEdit)this.getControl("account");
        acct.setQFilter(qFilter);
    }
    
    /**
     * Syncs factor rows with the selected account map: rows whose factor is not in the map are
     * deleted, and one row is added per factor not yet present, with its name and any default
     * field mapping. Example: map factors {A, B} and rows {A, C} delete C and add B. Source-field
     * combo items are rebuilt only when rows changed.
     */
    @SuppressWarnings("unchecked")
    private void refreshAcctFactorEntry() {
        // 科目基础资料映射信息
        Map<String,String> entities = getAcctFactorFromAcctMapping();
        Set<String> entityKeys = entities.keySet();
        
        IDataModel model = this.getModel();
        boolean needRefresh = false;
        // 删除映射中不存在，且分录存在的行
        int count = model.getEntryRowCount(Key_FactorEntity);
        List<Integer> toDeletetRows = new ArrayList<Integer>();
        this.getView().setVisible(Boolean.FALSE, new String[] { Key_FieldMapping });
        for (int i=0;i < count ;i++){
            DynamicObject factor = model.getEntryRowEntity(Key_FactorEntity, i);
            String factorKey = factor.getString(Key_FFactorKey);
            
            if (!entityKeys.contains(factorKey)) {
                toDeletetRows.add(i);
            }
        }
        if (toDeletetRows.size() > 0){
            int[] deleteIdx =new int[toDeletetRows.size()];
            int i=0;
            for (int e : toDeletetRows){
                deleteIdx[i++] = e;
            }
            model.deleteEntryRows(Key_FactorEntity,deleteIdx);
            
            needRefresh = true;
        }
        // 重新载入的映射信息
        
        Set<String> factorEntities = getFactorEntryEntityIds();
        // entityKeys is the key-set view of entities, so removeAll also removes those entries from
        // entities itself; the loop below therefore visits only factors without a row.
        entityKeys.removeAll(factorEntities);
        
        // 基础资料的字段映射
        String destSetStr = this.getPageCache().get(DEST_SET);
        Set<String> destSet = (Set<String>)SerializationUtils.fromJsonString(destSetStr, HashSet.class);
        // Remaining rows whose factor is a mapping destination make the fieldmapping column
        // visible again after it was hidden above.
        for (String entity : factorEntities){
            if (destSet.contains(entity)){
                this.getView().setVisible(Boolean.TRUE, new String[] { Key_FieldMapping });
            }
        }
        for (Map.Entry<String, String> ety : entities.entrySet()) {
            
            int factorRow = this.getModel().createNewEntryRow(Key_FactorEntity);
            this.getModel().setValue(Key_FFactorKey, ety.getKey(), factorRow);
            this.getModel().setValue(Key_FFactorName, ety.getValue(), factorRow);
            
            // 基础资料的字段映射
            if (destSet.contains(ety.getKey())){
                this.getView().setVisible(Boolean.TRUE, new String[] { Key_FieldMapping });
                String fieldMapDataStr = this.getPageCache().get(FieldMapData_MAP);
                Map<String,Long> fieldMapData = (Map<String,Long>)SerializationUtils.fromJsonString(fieldMapDataStr, HashMap.class);
                this.getModel().setValue(Key_FieldMapping, fieldMapData.get(ety.getKey()), factorRow);
            }
            
            needRefresh = true;
        }
        
        if (needRefresh)fillSourceFields();
    }
    
    /**
     * Returns factor entity id to field name from the selected account map's fieldmapentry, empty
     * when no map is chosen; for repeated entity ids the last entry wins. It also records each
     * entity's datatype in sourceTypeMap.
     */
    private Map<String, String> getAcctFactorFromAcctMapping() {
        Map<String,String> factorMap = new HashMap<String,String>();
        
        DynamicObject acctMapping = (DynamicObject)this.getModel().getValue("accountmap");
        if (acctMapping != null) {
            DynamicObjectCollection fieldMapEntry = acctMapping.getDynamicObjectCollection("fieldmapentry");
            
            if (fieldMapEntry != null){
                for (DynamicObject mapEntry : fieldMapEntry) {
                    factorMap.put(mapEntry.getString("entityid"), mapEntry.getString("fieldname"));
                    sourceTypeMap.put(mapEntry.getString("entityid"), mapEntry.getString("datatype"));
                }
            }
        }   
        return factorMap;
    }
    
    /**
     * Distinct non-empty factor keys of the factor entry.
     */
    private Set<String> getFactorEntryEntityIds(){
        int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
        Set<String> entityIds = new HashSet<String>(rowCount);
        for (int row=0;row < rowCount;row ++){
            String factorKey = (String)this.getModel().getValue(Key_FFactorKey,row);
            if (StringUtils.isNotEmpty(factorKey)){
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }
    
    /**
     * Computes which entities the factor source column may offer fields from, then fills its combo
     * items. Each factor entity brings along the source entities mapped onto it in MAPPING_MAP,
     * and entities of datatype "1" are replaced by the single assistant-data detail entity.
     * Example: factors bd_customer (type 0) and X (type 1), with X mapped from Y of no known type,
     * give {bd_customer, Y, bos_assistantdata_detail}.
     */
    @SuppressWarnings("unchecked")
    private void fillSourceFields() {
        Set<String> entityIds = getFactorEntryEntityIds();
        
        // 加入基础资料映射中对应的来源基础资料
        Set<String> temp = new HashSet<String>();
        Map<String,Set<String>> mappingMap = (Map<String,Set<String>>)SerializationUtils.fromJsonString(this.getPageCache().get(MAPPING_MAP), HashMap.class);
        for (String e : entityIds){
            Object ids = mappingMap.get(e);
            if (ids != null){
                temp.addAll(mappingMap.get(e));
            }
        }
        entityIds.addAll(temp);
        // 分录上的辅助资料
        Set<String> assEntityIDs = new HashSet<String>();
        
        // sourceTypeMap is filled on demand by getAcctFactorFromAcctMapping, whose returned map is
        // not needed here.
        if(sourceTypeMap.size()==0)
            getAcctFactorFromAcctMapping();
        
        for (String e : entityIds) {
            String sourceType = sourceTypeMap.get(e);
            if(StringUtils.isNotEmpty(sourceType) && "1".equals(sourceType)){
                assEntityIDs.add(e);
            }
        }
        if(assEntityIDs.size()>0){
            entityIds.removeAll(assEntityIDs);
            entityIds.add("bos_assistantdata_detail");//辅助资料取值位置固定一个bos_assistantdata_detail
        }
        
        this.searchComboItem(entityIds,Key_FFactorSource,true);
    }
    /**
     * 分录 对象comboitem集合过滤获取
     * @param entityIds
     * @param key
     * @param isAutoSetValue
     */
    private void  searchComboItem(Set<String> entityIds,String key ,boolean isAutoSetValue) {
    	 
    	
    	 // Returns without touching the combo when there is no source bill; otherwise the source
    	 // entity type is resolved as in afterBindData and items are built for the given entity
    	 // ids.
    	 String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
         if(StringUtils.isBlank(sourceBill)) return;
         boolean isevent = Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
         MainEntityType srcMainEntityType =null;
         if(isevent){
             srcMainEntityType= AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
         }else{
             srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
         }
         
                
         List<ComboItem> items = DapUtil.buildPropComboItems(entityIds,srcMainEntityType,true,true,true);
         // 设置值
         ComboEdit fieldEditor = (ComboEdit)this.getView().getControl(key);
         fieldEditor.setComboItems(items);
         final int setDefValSize = 2;// 源单只有一个字段时，缺省选择
         // Exactly two items trigger selection of the item at index 1 when isAutoSetValue is true;
         // the flex mapping column passes false and is never preset.
         if (items.size() == setDefValSize && isAutoSetValue)
         {
             fieldEditor.selectedStore(items.get(setDefValSize-1));
             this.getModel().setValue(key, items.get(setDefValSize-1).getValue());
         }
    }
    /**
     * 通用映射分录，对象字段 过滤数据
     */
    private void searchFlexComboItem() {
    	
    	 // Nothing happens without a chosen common mapping. Each input flex property adds the
    	 // entity its values come from: base properties their referenced entity, assistant
    	 // properties the assistant-data detail, account table properties bd_accountview, and
    	 // strings or value sets nothing.
    	 Object Mapping = this.getModel().getValue(Flex_CommonMapping);
    	 if(Mapping!=null) {
    		 Map<Long, FlexFieldCfg> flexProp = FlexMappingCommonUtil.getInputFlexProp(((DynamicObject)Mapping).getLong("struc.id"));
    		 
    		 Set<String> entityIds = new HashSet<String>(flexProp.size());
    		 Set<String> flexNumber = new HashSet<String>(flexProp.size());
    		 for (FlexFieldCfg fcg : flexProp.values()) {
    			DataValueTypeEnum dataType = fcg.getDataType();
    			if(DataValueTypeEnum.BaseProp == dataType) {
    				entityIds.add(fcg.getRefEntity());
    			}else if(DataValueTypeEnum.AssistProp == dataType) {
    				entityIds.add("bos_assistantdata_detail");
    			}else if(DataValueTypeEnum.String == dataType || DataValueTypeEnum.FahValueSet == dataType ) {
    				//不做操作
    			}else if(DataValueTypeEnum.Kingdee_AccountTable == dataType) {
    				entityIds.add("bd_accountview");
    			}else if(DataValueTypeEnum.Kingdee_AcctAssistDim == dataType) {
    				flexNumber.add(fcg.getRefFieldNum());
    			}
    			 }
    		 // Account assistant dimensions are resolved through bd_asstacttype by number:
    		 // valuetype "1" adds the entity of its value source, "2" the assistant-data detail,
    		 // and other value types add nothing.
    		 if(!flexNumber.isEmpty()) {
    			 DynamicObjectCollection query = QueryServiceHelper.query("bd_asstacttype", "valuetype,valuesource,assistanttype", new QFilter("number","in",flexNumber).toArray());
    			 if(!query.isEmpty()) {
    				 for (DynamicObject dobj : query) {
						Object valuetype = dobj.get("valuetype");
						if("1".equals(valuetype)) {
							String sourceBillName = dobj.getDynamicObject("valuesource").getPkValue().toString();
							entityIds.add(sourceBillName);
						}else if ("2".equals(valuetype)) {
							 entityIds.add("bos_assistantdata_detail");
						}
					}
    			 }
    		 }
    		 
    		 // Source-field items for flex rows are set without auto-selection.
    		 searchComboItem(entityIds,Flex_MappingSourcefield,false);
    	 }
    }
    /**
     * 校验业财映射分录数据
     * @return 返回校验提示语句
     */
    @SuppressWarnings("rawtypes")
    private String checkFlexmappingEntry() {
    	// Returns a message for the first flex row that has a mapping type but neither source
    	// field nor expression value, else null; the check reads the expression value, not its
    	// display text.
    	DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Mapping_Entry);
    	for (Iterator iterator = entryEntity.iterator(); iterator.hasNext();) {
			DynamicObject entry = (DynamicObject) iterator.next();
			
			Object mappingType = entry.get(Flex_MappingType);
			Object mappingExp = entry.get(Flex_MappingExp);
			Object mappingSourceField = entry.get(Flex_MappingSourcefield);
			if(StringUtils.isNotBlank(mappingType)&&StringUtils.isBlank(mappingSourceField)&&StringUtils.isBlank(mappingExp)) {
				return ResManager.loadKDString("请检查业财映射数据来源，映射源不为空，而来源字段或者表达式为空。", "VchAcctEdit_6",
						"fi-ai-formplugin", new Object[0]);
			}
		}
    	return null;
    }
}
