/*
 * Drives a form for editing the auxiliary items of a voucher template line. Each row of the item
 * sub-entry (asstitemsubentry) takes its value from one source at a time: a fixed base-data
 * record, a source-bill field, a formula, a mapping with factor rows, an item setting, or a flex
 * mapping. propertyChanged clears a row's other source fields when one of them is set. The
 * creation and bind handlers read the form's custom parameters, load the template through
 * overridable hooks, and fill combo lists with source-bill fields found by a recursive metadata
 * walk that match the rows' base-data types. Child forms (formula editor, item setting, base-data
 * list) write their results back through close callbacks to the current row of the relevant entry.
 * The page cache holds the shared state: the field tree JSON, function types XML, per-row
 * item-setting JSON, the protected row count and the flex structures whose dimensions are listed.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.event.AiEventProp;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.CreateFormList;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

/**
 * Base plugin whose template loading and reading go through three overridable hooks:
 * transToIVchTplAsst, setVchTempAssts and getVchTempAssts. In this class they return null or do
 * nothing, so the OK button stops early unless a subclass supplies getVchTempAssts.
 */
public class AbstractVchAsstEdit extends AbstractFormPlugin implements RowClickEventListener
{
    /**
     * Field keys of the factor entry (asstfactorentity): the source-field combo, the factor's
     * entity key and the factor's data type, which getAsstFactorEntityIds reads as "1" for
     * assistant-data factors.
     */
    protected static final String Key_FFactorSourceFieldKey = "ffactorsource_asst";
    protected static final String Key_FFACTORKEY_ASSTTYPE = "ffactorkey_assttype";
    protected static final String Key_AsstFactorSubEntry = "asstfactorentity";
    protected static final String Key_AsstItemSubEntry = "asstitemsubentry";
    protected static final String Key_AsstFieldExpDesc = "asstfieldexpdesc";
    protected static final String Key_AsstFieldExp = "asstfieldexp";
    protected static final String Key_Entity_Exp = "expdescentity";
    protected static final String Key_Entity_Exp_Desc = "expvalentity";
    protected static final String Key_AsstBillField = "asstbillfield";
    protected static final String Key_AsstFixed = "asstfixed";
    protected static final String Key_AsstFixedID = "asstfixedid";
    public static final String CacheKey_SourceBill = "sourcebill";
    protected static final String Key_FFactorKey_Asst = "ffactorkey_asst";
    protected static final String Key_FFactorName_Asst = "ffactorname_asst";
    protected static final String Key_Asst_Exp_Desc = "asstexpdesc";
    protected static final String Key_Asst_Exp = "asstexp";
    protected static final String Key_btnOK = "btnok";
    protected static final String Key_btnCancel = "btncancel";
    /**
     * Keys for the flex mapping chosen on an item row and for the flexmappingentry rows holding
     * one line per input dimension of each referenced structure.
     */
    protected static final String Flex_CommonMapping = "flexmapping";
    protected static final String Flex_Mapping_Entry = "flexmappingentry";
    protected static final String Flex_MappingType = "mappingtype";
    protected static final String Flex_MappingName = "mappingname";
    protected static final String Flex_MappingIsmustInput = "ismustinput";
    protected static final String Flex_MappingSourcefield = "sourcefield";
    protected static final String Flex_MappingExpstr = "mappingexpstr";
    protected static final String Flex_MappingExp = "mappingexp";
    /**
     * Page-cache key for a JSON set of flex structure ids whose dimension rows are in
     * flexmappingentry. setFlexMappingPageCache and clearFlexMappingPageCache maintain it, and
     * searchFlexComboItem reads it to build the sourcefield list.
     */
    protected static final String Flex_Struc_ID = "flex_mapping_strucId";
    protected static final String Key_AsstMap = "asstmap";
    /**
     * Page-cache key under which fillAcctItemExprFields stores the JSON of the non-field entries
     * returned with the source-bill field tree.
     */
    protected static final String NON_FIELDS = "nonFields";
    /**
     * Prefix of per-row page-cache keys: asstJson followed by the item row index, e.g.
     * "asstJson2", holds the last item-setting JSON returned for row 2.
     */
    protected static final String CacheKey_asstJson = "asstJson";
    /**
     * Replaced by the parsed origin parameter in afterCreateNewData; the OK handler reads the
     * page-cache copy instead.
     */
    protected static List<String> origins = new ArrayList<>(16);
    /**
     * Holds the item-class type ids gathered for one item-class field; it is cleared before each
     * such field is examined.
     */
    private HashSet<String> set=new HashSet<String>(16);

    @Override
    public void initialize()
    {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // vchassts carries the serialized template to load; origin is a JSON list of item ids
        // whose rows may not be deleted.
        String str = (String) this.getView().getFormShowParameter().getCustomParam("vchassts");
        String origin = (String) this.getView().getFormShowParameter().getCustomParam("origin");
        List<String> originList = new ArrayList<>(16);
        if(StringUtils.isNotEmpty(origin)) {
            // origins is static and so is shared by every instance of this plugin; the page cache
            // keeps this form's own list for the confirmation.
            originList = SerializationUtils.fromJsonStringToList(origin, String.class);
            origins = originList;
            this.getPageCache().put("origins", origin);
        }
        this.getView().setVisible(Boolean.valueOf(true), new String[] { "advcontoolbarap_factor1" });
        // String concatenation turns a missing parameter into the text "null", so later readers of
        // booktype and orgid must allow for that value.
        this.getPageCache().put("booktype", this.getView().getFormShowParameter().getCustomParam("booktype")+"");
        this.getPageCache().put("orgid", this.getView().getFormShowParameter().getCustomParam("orgid")+"");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(str))
        {
        	// The overridable transToIVchTplAsst builds the template object from the vchassts
        	// text.
        	AbstractVchTplAsst vchTempAssts=transToIVchTplAsst(str);
        	int size=vchTempAssts.getItemClassMaps().size();
        	// The protected row count is the origin list size, not the template's item count.
        	// Without an origin parameter it is "0", and beforeDeleteRow then allows every row to
        	// be deleted.
        	this.getPageCache().put("vchTempAsstsSize", originList.size()+"");
        	String accttype = (String)this.getView().getFormShowParameter().getCustomParam("accttype");
            // For condition expressions, the type column is locked on the first size rows, where
            // size is the number of item-class maps in the template.
            if ("conditionexp".equals(accttype)){
            	for(int i=0; i<size; i++)
            	{
            		this.getView().setEnable(Boolean.FALSE, i, new String[] { "assttype" });
            	}
            }
            // transObj runs before loading so that constant values show up as one-entry item
            // settings instead of constants.
            vchTempAssts=transObj(vchTempAssts);
            setVchTempAssts(vchTempAssts);
            // Refilled after loading because getAsstEntityIds reads the item types of the rows
            // just loaded.
            fillAsstSourceFields();
        }
        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());
        // When the dap system parameter for mapping type is off, the flex mapping column and the
        // container with id advconap_factor11 are hidden.
        if( !DapBuildVoucherCommonUtil.getAiSystemParamToOpenMappingType("dap")) {
        	this.getView().setVisible(false, new String[] {"flexmapping"});
        	this.getView().setVisible(false, new String[] {"advconap_factor11"});
        }
    }
    @Override 
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    	super.beforeDeleteRow(e);
        if(Key_AsstItemSubEntry.equals(e.getEntryProp().getName())) {
        	String vchTempAsstsSizeStr = this.getPageCache().get("vchTempAsstsSize");
        	int vchTempAsstsSize = vchTempAsstsSizeStr == null ? 0 : Integer.parseInt(vchTempAsstsSizeStr);
        	// Only the first selected index is compared. With 2 protected rows, deleting index 1
        	// is cancelled with a tip, while deleting index 2 goes on.
        	if (e.getRowIndexs()[0] <= vchTempAsstsSize-1) {
        		e.setCancel(true);
        		this.getView().showTipNotification(ResManager.loadKDString("科目自带核算维度不允许删除。","AbstractVchAsstEdit_2","fi-ai-formplugin",new Object[0]));
        		return;
        	}
        	// 检查flex结构关联的所有行都被删掉了，那么从flexMappingEntry 中删除对应行
        	int[] rowIndexs = e.getRowIndexs();
        	Set<Integer> del_indexCol = new HashSet<>(rowIndexs.length);
    	    for(int row : rowIndexs) {
    	    	del_indexCol.add(row);
    	    }
        	
        	// Collects the structure ids still referenced by the rows that are not being deleted.
        	int itemCount = this.getModel().getEntryRowCount(Key_AsstItemSubEntry);
        	Set<Long> currStrucIdCol = new HashSet<>(itemCount);
        	for(int i = 0; i < itemCount; i++) {
        		if(!del_indexCol.contains(i)) {
        			Object flexMapping = this.getModel().getValue(Flex_CommonMapping, i);
        			if(flexMapping != null) {
        				currStrucIdCol.add(((DynamicObject)flexMapping).getLong("struc.id"));
        			}
        		}
        	}
        	
            // A deleted row's structure is dropped only when no survivor uses it. If rows 0 and 1
            // both use structure 7, deleting row 1 leaves structure 7's dimension rows in place,
            // while deleting both removes them. The zero second argument means nothing is added.
            for(int row : rowIndexs) {
            	Object commonMapping = this.getModel().getValue(Flex_CommonMapping, row);
            	if(commonMapping != null) {
            		long strucId = ((DynamicObject)commonMapping).getLong("struc.id");
            		if(!currStrucIdCol.contains(strucId)) {
            			this.addFlexMappingEntry(((DynamicObject)commonMapping).getLong("struc.id"), Long.valueOf(0));
            		}
            	}
            }
            
        }
    }
    /**
     * Moves each item's constant value into a one-entry item setting that carries the constant's
     * id and name, and copies the name into the setting's display name. It then blanks the
     * constant value and name. Items with an empty constant value are left unchanged. The passed
     * object is changed in place and returned.
     */
    private AbstractVchTplAsst transObj(AbstractVchTplAsst vchTempAssts){
    	List<AbstractVchTplItemMap> list=vchTempAssts.getItemClassMaps();
    	for( AbstractVchTplItemMap vchitem : list)
    	{
    		if(!kd.bos.dataentity.utils.StringUtils.isEmpty(vchitem.getConstValue())){
    			VchTplAgrss vchTplAgrss=new VchTplAgrss();
    			VchTplAgrs vchTplAgrs=new VchTplAgrs();
    			vchTplAgrs.setAsstid(vchitem.getConstValue());
    			vchTplAgrs.setAsstName(vchitem.getConstName());
    			vchTplAgrss.getItems().add(vchTplAgrs);
    			vchitem.setVchTplAgrss(vchTplAgrss);
    			vchitem.setVchTplAgrssName(vchitem.getConstName());
    			vchitem.setConstValue("");
    			vchitem.setConstName("");
    		}
    	}
    	return vchTempAssts;
    }
    
    /**
     * Hook that turns the vchassts parameter text into a template object; here it returns null.
     */
    public AbstractVchTplAsst transToIVchTplAsst(String str) {
    	return null;
    }
    
    /**
     * Hook that loads a template into the form's rows; empty here.
     */
    public void setVchTempAssts(AbstractVchTplAsst vchTempAssts){
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // These keys are the same ones that click dispatches on and that closedCallBack receives
        // as action ids.
        this.addClickListeners(new String[] { "btnok", "btncancel", "asstfixed", "asstfieldexpdesc", "expvalentity", "asstexpdesc", "mappingexpstr"});
        
        EntryGrid asstItemEntry = (EntryGrid)this.getView().getControl(Key_AsstItemSubEntry);
        // A row click makes the clicked row the current row of the item entry. showVchAsst,
        // showBaseDataList, showFormulaForm and the asstfixed callback all read that current row.
        asstItemEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                asstItemEntry.getModel().setEntryCurrentRowIndex(Key_AsstItemSubEntry, evt.getRow());
            }
        });
        // orgid is captured once, when the listeners are registered. It must be a number or
        // numeric text, because it is parsed with Long.parseLong before a base-data filter for
        // ai_asstdimmaptype is added to the mapping F7 list.
        BasedataEdit bd = (BasedataEdit)getControl(AbstractVchAsstEdit.Key_AsstMap);
        Object orgid=getView().getFormShowParameter().getCustomParams().get("orgid");
        
        bd.addBeforeF7SelectListener(evt->{
        	ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
        	if(kd.bos.dataentity.utils.StringUtils.isNotBlank(orgid)) {
        	      list.getListFilterParameter().getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype",Long.parseLong(orgid+"")));
        	}
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.fillAsstSourceFields();
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        // The isevent parameter must be present as a Boolean, because unboxing a missing value
        // throws NullPointerException. It decides whether sourcebill is an event id, parsed as a
        // Long, or an entity number.
        boolean isevent=(Boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(sourceBill))
        {
        	MainEntityType srcMainEntityType=null;
        	if(isevent){
        		srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        	}else{
        		srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        	}
            // Caches the field tree JSON that showFormulaForm later passes as tree nodes.
            this.fillAcctItemExprFields(srcMainEntityType);
        }
        fillAsstMapFields();
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if (ctlSource.getKey().equalsIgnoreCase("btnok")) {
        	// The template is read back from the rows through the overridable getVchTempAssts.
        	AbstractVchTplAsst vchTempAsst = this.getVchTempAssts();
            if (vchTempAsst == null) {
                return;
            }
            // A non-empty message means at least one item class is repeated, and the form stays
            // open.
            String s=this.hasDuplicateVchTempAsst(vchTempAsst);
            if(s.length()>0){
            	this.getView().showTipNotification(s);
            	return;
            }
            String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber=(String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
			// Ids not in the origin list count as newly added. For items {A,B,C} and origins
			// [A,B], only the map whose item class is C gets setNewAdd(true).
			Set<String> set=vchTempAsst.getAllItemID();
			String originStr = this.getPageCache().get("origins");
			if (StringUtils.isNotEmpty(originStr)) {
				set.removeAll(SerializationUtils.fromJsonStringToList(originStr, String.class));
			}
			List<AbstractVchTplItemMap> list=vchTempAsst.getItemClassMaps();
			if(list!=null&&list.size()>0&&set!=null&&set.size()>0){
	        	for(int i=0;i<list.size();i++){
	        		AbstractVchTplItemMap vchTplItemMap = vchTempAsst.getItemClassMaps().get(i);
	        		if(set.contains(vchTplItemMap.getItemClass())){
	        			vchTplItemMap.setNewAdd(true);
	        		}
	        	}
        	}
        	// Only a successful validation returns the JSON of the result to the parent and closes
        	// the form. A failure with a message shows it, and a failure without a message does
        	// nothing.
        	VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempAsst, currentFormId, entitynumber, cacheValue);
        	if (returnData.isStatus()){
        		this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        		this.getView().close();
        	}else if (!returnData.isStatus() && kd.bos.dataentity.utils.StringUtils.isNotEmpty(returnData.getMessage())){
        		this.getView().showTipNotification(returnData.getMessage());
        	}
        } else if (ctlSource.getKey().equalsIgnoreCase("btncancel")) {
            this.getView().close();
        }
        else if (ctlSource.getKey().equalsIgnoreCase("asstfixed")) {
            this.showBaseDataList();
        }
        else if (ctlSource.getKey().equalsIgnoreCase("asstfieldexpdesc")) {
            // Both formula fields are offered the same cached field tree, stored under the
            // asstfieldexpdesc key. The clicked key becomes the callback action id.
            this.showFormulaForm("asstitemsubentry", "asstfieldexp", "asstfieldexpdesc", (String)this.getPageCache().get("asstfieldexpdesc"));
        }
        else if (ctlSource.getKey().equalsIgnoreCase("expvalentity")) {
            // In the factor entry, the expression goes to expdescentity and the text shown goes to
            // expvalentity.
            this.showFormulaForm("asstfactorentity", "expdescentity", "expvalentity", (String)this.getPageCache().get("asstfieldexpdesc"));
        }
        else if (ctlSource.getKey().equalsIgnoreCase("asstexpdesc")) {
            this.showVchAsst("asstexpdesc");
        }
        else if (ctlSource.getKey().equalsIgnoreCase("mappingexpstr")) {
            // Flex mapping expressions use the same cached field tree and are written back to the
            // current flexmappingentry row.
            this.showFormulaForm("flexmappingentry", "mappingexp", "mappingexpstr", (String)this.getPageCache().get("asstfieldexpdesc"));
        }
    }
    /**
     * 判断分录中是否有重复的辅助项
     */
    protected String hasDuplicateVchTempAsst(AbstractVchTplAsst vchTempAsst){
    	// Returns an empty string when each item class appears once. Otherwise it concatenates one
    	// message per repeated class, without separators. For classes [X,Y,X] the counts are X=2
    	// and Y=1, so only X is reported. The name comes from the last map with that class, and
    	// each map needs a non-null item class, because groupingBy rejects null keys.
    	List<AbstractVchTplItemMap> itemClassMaps = vchTempAsst.getItemClassMaps();
    	 // 按辅助项类型记录对应项，用于取名称
    	Map<String, AbstractVchTplItemMap> itemClassName =itemClassMaps.stream().collect(Collectors.toMap(AbstractVchTplItemMap::getItemClass, a-> a, (k1,k2)-> k2));	    
	    // 求 每条类型的项目的个数
    	Map<String,Long> itemClassCount=  itemClassMaps.stream().collect(Collectors.groupingBy(AbstractVchTplItemMap::getItemClass, Collectors.counting()));
    	StringBuilder msg = new StringBuilder();
    	for (Map.Entry<String,Long> entry : itemClassCount.entrySet()){
    		String key = entry.getKey();
	        Long value = entry.getValue();
	        if (value > 1){
	           msg.append(String.format(ResManager.loadKDString("%s不允许重复添加","AbstractVchAsstEdit_1","fi-ai-formplugin",new Object[0]),itemClassName.get(key).getItemName()));
	        }
    	}
    	return msg.toString();
    }
    private void showVchAsst(String asstExp) {
    	// Opens the item-setting form (ai_asstset) modally for the current item row. The close
    	// callback uses the given action id, which closedCallBack routes to asstexp and
    	// asstexpdesc.
    	FormShowParameter showParameter = new FormShowParameter();
        String sourceBill=(String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        showParameter.setCustomParam("billEntityNumber", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCustomParam("sourcebill", sourceBill);
        showParameter.setFormId("ai_asstset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int subindex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
        // Prefers the JSON cached by the last callback for this row. Otherwise it uses the row's
        // asstexp value, which concatenation turns into the text "null" when the field is empty.
        String vchAsstJson = this.getPageCache().get(CacheKey_asstJson + subindex);
        String asstExpDesc = "";
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(vchAsstJson)) {
        	asstExpDesc = vchAsstJson;
        }
        else {
        	asstExpDesc = this.getModel().getValue("asstexp", subindex) + "";
        }
        showParameter.setCustomParam("accttableid", this.getView().getFormShowParameter().getCustomParam("accttableid"));
        showParameter.setCustomParam("orgid", this.getView().getFormShowParameter().getCustomParam("orgid"));
        // The parameter key includes the row index, and the index is also passed, so the child
        // form can find the matching key.
        showParameter.setCustomParam(CacheKey_asstJson + subindex, asstExpDesc);
        showParameter.setCustomParam("index", subindex);
        showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        showParameter.setCustomParam("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
        // A row without an item type sends "0" as its type id.
        if(this.getModel().getValue("assttype", subindex)!=null){
	        String assttype = ((DynamicObject)this.getModel().getValue("assttype", subindex)).getString("id");
	        showParameter.getCustomParams().put("assttype", assttype);
        }else{
        	showParameter.getCustomParams().put("assttype","0");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, asstExp);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Hook that builds the template from the form's rows; returning null makes the OK handler stop
     * without doing anything.
     */
    public AbstractVchTplAsst getVchTempAssts() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        // Routes each child form's result by action id to the current row of the entry that opened
        // it. The row is read when the callback runs, not when the form was opened.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("asstfixed".equalsIgnoreCase(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The first selected record supplies both the id and the shown name. Once asstfixed is
            // set, the asstfixed branch of propertyChanged clears the other value sources of the
            // row.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows == null || rows.size() == 0) {
                return;
            }
            int subindex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
            this.getModel().setValue("asstfixedid", (Object)rows.get(0).getPrimaryKeyValue().toString(), subindex);
            this.getModel().setValue("asstfixed", (Object)rows.get(0).getName(), subindex);
        }
        else if ("asstfieldexpdesc".equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent, "asstitemsubentry", "asstfieldexp", "asstfieldexpdesc");
        }
        else if ("expvalentity".equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent, "asstfactorentity", "expdescentity", "expvalentity");
        }
        else if ("asstexpdesc".equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent, "asstitemsubentry", "asstexp", "asstexpdesc");
        }else if ("mappingexpstr".equals(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent, "flexmappingentry", "mappingexp", "mappingexpstr");
        }
    }
    
    /**
     * Writes a child form's result into an expression field and its description field on the
     * entity's current row. A null result changes nothing, while blank text clears both fields.
     */
    protected void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
    	if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String str = (String) closedCallBackEvent.getReturnData();
        int row = this.getModel().getEntryCurrentRowIndex(entityKey);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(str)) {
            this.getModel().setValue(expressionFldKey, "", row);
            this.getModel().setValue(descFldKey, "", row);
        }
        else {
        	
        	// The item-setting result is a VchReturnData whose data text is a VchTplAgrss. That
        	// text is cached per row even when it is empty, so the next showVchAsst reopens with
        	// it.
        	if("asstexp".equals(expressionFldKey)){
        		 VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
                 VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAgrss.class);
                 this.getPageCache().put(CacheKey_asstJson + row, retData.getDataStr());
                 if(vchTplAgrss.getItems().size() == 0) {
         			this.getModel().setValue(expressionFldKey, "", row);
                    this.getModel().setValue(descFldKey, "", row);
         		}
                 else {
                	 StringBuilder desp = new StringBuilder();
                    int i =0;
                    // Names are joined with '/', and empty names are skipped. Names "A", "" and
                    // "B" give "A/B", and i counts only the names that were written.
                    for (VchTplAgrs vchTplAgrs : vchTplAgrss.getItems()) {
                    	if (kd.bos.dataentity.utils.StringUtils.isEmpty(vchTplAgrs.getAsstName())) {
                    		continue;
                    	}
            			if (i>0) desp.append('/');
						desp.append(vchTplAgrs.getAsstName());
						i++;	                    		
					}
                    this.getModel().setValue(descFldKey, desp.toString(), row);
                    this.getModel().setValue(expressionFldKey, retData.getDataStr(), row);
         		}
        	}else {
        		// Other results carry a VchTplExpression. The description falls back to the
        		// expression's translated text when the localized description is empty.
        		VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
        		VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
	            this.getModel().setValue(expressionFldKey, (Object)filterObj.getExpression(), row);
	            String desp = filterObj.getDescription().toString();
	            if(kd.bos.dataentity.utils.StringUtils.isEmpty(desp)) {
	            	desp = filterObj.getExprTran();
                }
	            this.getModel().setValue(descFldKey, desp, row);
	        }
        
        }
    }

    
    /**
     * Builds a combo list that starts with a blank entry and is followed by matching source-bill
     * fields. Duplicate values are removed by walking from the end, so the last occurrence is
     * kept. Values ["", a, b, a] become ["", b, a].
     */
    protected List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType srcMainEntityType) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);
        this.searchBDField(entityIds, (EntityType)srcMainEntityType, items, null, null, true, true);
        if (items.size() > 1) {
            // This local set hides the instance field of the same name, which searchBDField uses.
            HashSet<String> set = new HashSet<String>(items.size());
            for (int i = items.size() - 1; i >= 0; --i) {
                if (set.add(((ComboItem)items.get(i)).getValue())) continue;
                items.remove(i);
            }
        }
        return items;
    }
    /**
     * Adds to the plugin's set every type entity id of the named type property that also
     * appears in entityIds. The set is not cleared here; searchBDField clears it first.
     */
    protected void searchBDFieldSecond(Set<String> entityIds, EntityType entityType, List<ComboItem> items, String parentName, String parentKey, boolean searchSubEntity, boolean searchSubEntry,String typePropName) {
      		for (IDataEntityProperty prop : entityType.getProperties()) {
			if(typePropName.equals(prop.getName())) {
				// The property named by typePropName must be an ItemClassTypeProp, otherwise the
				// cast throws.
				ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
				for(String typeId : typeProp.getBaseEntityIds()) {
					if(entityIds.contains(typeId)){
						set.add(typeId);
					}
				}
			}
		}
    }
    
    /**
     * Walks the properties of entityType and appends a combo item for each base-data field with an
     * alias whose base entity is in entityIds. Values are dotted field paths and captions are
     * dotted display names. Entries are searched from the top level, and sub-entries only when
     * searchSubEntry is true. A base-data field that does not match leads into its referenced
     * entity one level down, with both flags false, so that search goes no deeper and reads no
     * entries there.
     */
    protected void searchBDField(Set<String> entityIds, EntityType entityType, List<ComboItem> items, String parentName, String parentKey, boolean searchSubEntity, boolean searchSubEntry) {
        for (IDataEntityProperty prop : entityType.getProperties()) {
        	// For an item-class field, the instance set is cleared and refilled with its type ids
        	// found in entityIds before the same property is handled further down.
        	if(prop instanceof ItemClassProp) {
        		ItemClassProp itemClassProp = (ItemClassProp) prop;
        		String typePropName = itemClassProp.getTypePropName();
        		set.clear();
        		searchBDFieldSecond(entityIds, entityType, items, parentName, parentKey, searchSubEntity, searchSubEntry,typePropName);
        	}
            if (prop instanceof EntryProp) {
                // Sub-entries are skipped when searchSubEntry is false, and plain entries are
                // skipped inside a referenced entity, where parentKey is set.
                if (prop instanceof SubEntryProp && !searchSubEntry || !(prop instanceof SubEntryProp) && parentKey != null) continue;
                EntityType subEntityType = (EntityType)((EntryProp)prop).getItemType();
                String parentKeySub = null;
                String parentNameSub = subEntityType.getDisplayName().toString();
                if (prop instanceof SubEntryProp) {
                    // A sub-entry's key is its parent entry name and its own name, e.g.
                    // "entry.subentry", so fields below it get values like "entry.subentry.field".
                    parentKeySub = prop.getParent().getName() + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                } else if (parentKey != null) {
                    parentKeySub = parentKey + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                }
                // Fields of a plain top-level entry keep a null key, so their values are bare
                // field names, while their captions carry the entry's display name.
                this.searchBDField(entityIds, subEntityType, items, parentNameSub, parentKeySub, true, searchSubEntry);
                continue;
            }
            // Only base-data fields with a non-blank alias can produce items or lead into a
            // referenced entity.
            if (!(prop instanceof BasedataProp) || kd.bos.dataentity.utils.StringUtils.isBlank(prop.getAlias())) continue;
            BasedataProp bdProp = (BasedataProp)prop;
            String parentNameNext = kd.bos.dataentity.utils.StringUtils.isEmpty(parentName) ? bdProp.getDisplayName().toString() : new StringBuilder().append(parentName).append('.').append(bdProp.getDisplayName()).toString();
            
            // An item-class field is listed once per matching id in the set, so the same
            // value can be added several times; buildPropComboItems later removes such duplicates.
            if((prop instanceof ItemClassProp) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(prop.getAlias())) {
            	if(set != null && set.size() > 0) {
            		for(String s : set) {
            			if(entityIds.contains(s)) {
            				ComboItem item = new ComboItem();
            				if (parentKey != null) {
            					item.setValue(new StringBuilder().append(parentKey).append('.').append(bdProp.getName()).toString());
            				}
            				else {
            					item.setValue(bdProp.getName());
            				}
            				if(parentName != null) {
            					item.setCaption(new LocaleString(Lang.get().toString(),parentNameNext));
            				}else {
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
            }
            
            // A plain base-data field matches when its base entity id is in entityIds.
            if (entityIds.contains(bdProp.getBaseEntityId()) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(prop.getAlias())) {
                ComboItem item = new ComboItem();
                if (parentKey != null) {
                    item.setValue(new StringBuilder().append(parentKey).append('.').append(bdProp.getName()).toString());
                } else {
                    item.setValue(bdProp.getName());
                }
                // At the top level the caption starts with the entity's display name, e.g.
                // "Bill.Customer". Nested captions use the path built from the parent names.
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
            // Referenced entities are entered only when searchSubEntity is true, and flex fields
            // are never entered.
            if (!searchSubEntity || prop instanceof FlexProp) continue;
            // For event properties, the event class is found by the number of the referenced type
            // and its metadata is searched. When no such class exists, the field is skipped.
            if(prop instanceof AiEventProp){
            	String name=bdProp.getName();
            	DynamicObject one = QueryServiceHelper.queryOne("ai_eventclass", "id", new QFilter("number","=", bdProp.getComplexType().getName()).toArray());
            	if(one!=null){
            		this.searchBDField(entityIds, AiEventMetaUtil.getEntityType(one.get("id")), items, parentNameNext, bdProp.getName(), false, false);
            	}
            }else
            this.searchBDField(entityIds, EntityMetadataCache.getDataEntityType(bdProp.getComplexType().getName()), items, parentNameNext, bdProp.getName(), false, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Only the first change in the change set is read. Most branches clear the row's other
        // value sources once one source gets a value, which keeps one source per row.
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("accountmap".equals(propertyName)) {}
        else if ("asstmap".equals(propertyName)) {
        	 DynamicObjectCollection assitemSubs=this.getModel().getEntryEntity("asstitemsubentry");
        	 int row = changeData.getRowIndex();
             DynamicObject asstMap = (DynamicObject)changeData.getNewValue();
             
             Set<String> allFactorEntitys=new HashSet<String>();
             for(DynamicObject assitem:assitemSubs){//记录分录中所有映射结构的要素实体
            	 int seq=assitem.getInt("seq");
            	 DynamicObject asstMapRowData=assitem.getDynamicObject("asstmap");
            	 // Rows are matched to the change by seq - 1, which assumes seq counts from 1 in
            	 // row order. The changed row uses the new value from the change set.
            	 if(seq-1==row)
            	 {
            		 asstMapRowData=asstMap;
            	 }
            	 if(asstMapRowData!=null)
            	 {
            		 DynamicObjectCollection mapentry=asstMapRowData.getDynamicObjectCollection("fieldmapentry");
            		 for(DynamicObject map:mapentry)
            		 {
            			 allFactorEntitys.add(map.getString("entityid"));
            		 }
            	 }
             }
             boolean needRefresh=false;
             int factorsubcount = this.getModel().getEntryRowCount("asstfactorentity");            
             List<Integer> deleterows = new ArrayList<Integer>();
        	for (int i = 0; i < factorsubcount; i++) {//收集需要删除的非公共要素行
        		DynamicObject factorsubrow = this.getModel().getEntryRowEntity("asstfactorentity",i);
        		if(!allFactorEntitys.contains(factorsubrow.getString("ffactorkey_asst")))
        		{
        			deleterows.add(i);
        		}
            }
        	// Rows are deleted in one call, with indexes gathered in ascending order.
        	if(deleterows.size()>0)
        	{
        		int[] deleteArray=new int[deleterows.size()];
        		int k=0;
        		for(Integer j:deleterows)
        			deleteArray[k++]=j;
        		this.getModel().deleteEntryRows("asstfactorentity", deleteArray);
        		needRefresh=true;
        	}
            for(DynamicObject assitem:assitemSubs){//下面往要素分录插入要素行
           	 int seq=assitem.getInt("seq");
           	 DynamicObject asstMapRowData=assitem.getDynamicObject("asstmap");
           	 if(seq-1==row)
           	 {
           		 asstMapRowData=asstMap;
           	 }
           	 if(asstMapRowData!=null)
           	 {
           		 DynamicObjectCollection mapentry=asstMapRowData.getDynamicObjectCollection("fieldmapentry");
           		 // Factor ids are re-read for each item row, so an entity added for an earlier row
           		 // is not added again for a later one.
           		 HashSet<String> entityIds = this.getAllAsstFactorEntityIds();
                 for (DynamicObject map : mapentry) {
                     if (!entityIds.contains(map.getString("entityid"))) {
                        this.getModel().createNewEntryRow("asstfactorentity");
                        int rowCount = this.getModel().getEntryRowCount("asstfactorentity");
                        // A new row is appended at the end and takes the mapping line's entity id,
                        // field name and data type.
                        this.getModel().setValue("ffactorkey_asst", (Object)map.getString("entityid"), rowCount - 1);
                        this.getModel().setValue("ffactorname_asst", (Object)map.getString("fieldname"), rowCount - 1);
                        this.getModel().setValue("ffactorkey_assttype", (Object)map.getString("datatype"), rowCount - 1);
                        needRefresh=true;
                     }
                  }
           		
           	 }
            }
            // The factor source combo depends on the factor rows, so it is rebuilt only when rows
            // were removed or added.
            if(needRefresh)
            	fillAsstMapFields();
            if (changeData.getNewValue() != null) {
                this.getModel().setValue("asstfixedid", (Object)null, row);
                this.getModel().setValue("asstfixed", (Object)null, row);
                this.getModel().setValue("asstbillfield", (Object)null, row);
                this.getModel().setValue("asstfieldexpdesc", (Object)null, row);
                this.getModel().setValue("asstfieldexp", (Object)null, row);
                this.getModel().setValue("asstexp", (Object)null, row);
                this.getModel().setValue("asstexpdesc", (Object)null, row);
                this.getModel().setValue("flexmapping", (Object)null, row);
            }
        }
        else if ("asstfieldexpdesc".equals(propertyName)) {
            // A blank description also clears the stored expression. Any non-null value, including
            // an empty one, clears the other value sources.
            int row = changeData.getRowIndex();
            String newDesc = (String)changeData.getNewValue();
            if (kd.bos.dataentity.utils.StringUtils.isBlank(newDesc)) {
                this.getModel().setValue("asstfieldexp", (Object)null, row);
            }
            if (changeData.getNewValue() != null) {
                this.getModel().setValue("asstmap", (Object)null, row);
                this.getModel().setValue("asstfixedid", (Object)null, row);
                this.getModel().setValue("asstfixed", (Object)null, row);
                this.getModel().setValue("asstbillfield", (Object)null, row);
                this.getModel().setValue("asstexp", (Object)null, row);
                this.getModel().setValue("asstexpdesc", (Object)null, row);
                this.getModel().setValue("flexmapping", (Object)null, row);
            }
        }
        else if ("asstbillfield".equals(propertyName)) {
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                this.getModel().setValue("asstfixedid", (Object)null, row);
                this.getModel().setValue("asstfixed", (Object)null, row);
                this.getModel().setValue("asstfieldexpdesc", (Object)null, row);
                this.getModel().setValue("asstfieldexp", (Object)null, row);
                this.getModel().setValue("asstmap", (Object)null, row);
                this.getModel().setValue("asstexp", (Object)null, row);
                this.getModel().setValue("asstexpdesc", (Object)null, row);
                this.getModel().setValue("flexmapping", (Object)null, row);
            }
        }
        else if ("asstfixed".equals(propertyName)) {
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                this.getModel().setValue("asstbillfield", (Object)null, row);
                this.getModel().setValue("asstfieldexpdesc", (Object)null, row);
                this.getModel().setValue("asstfieldexp", (Object)null, row);
                this.getModel().setValue("asstmap", (Object)null, row);
                this.getModel().setValue("asstexp", (Object)null, row);
                this.getModel().setValue("asstexpdesc", (Object)null, row);
                this.getModel().setValue("flexmapping", (Object)null, row);
            }
        }
        else if ("expvalentity".equals(propertyName)) {
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                this.getModel().setValue("ffactorsource_asst", (Object)null, row);
            }
        }
        else if ("ffactorsource_asst".equals(propertyName)) {
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                this.getModel().setValue("expvalentity", (Object)null, row);
                this.getModel().setValue("expdescentity", (Object)null, row);
            }
        }
        else if("asstexpdesc".equals(propertyName)) {
        	 if (changeData.getNewValue() != null) {
                 int row = changeData.getRowIndex();
                 this.getModel().setValue("asstbillfield", (Object)null, row);
                 this.getModel().setValue("asstfieldexpdesc", (Object)null, row);
                 this.getModel().setValue("asstfieldexp", (Object)null, row);
                 this.getModel().setValue("asstmap", (Object)null, row);
                 this.getModel().setValue("asstfixedid", (Object)null, row);
                 this.getModel().setValue("asstfixed", (Object)null, row);
                 this.getModel().setValue("flexmapping", (Object)null, row);
        	 }
        }else if("assttype".equals(propertyName)) {
            // The source-field list depends on the item types of the rows, so it is rebuilt when a
            // type changes.
            fillAsstSourceFields();
        }else if(Flex_CommonMapping.equals(propertyName)) {
        	Long need_del_strucId = 0L;
    		Long need_add_strucId = 0L;
        	
        	int itemCount = this.getModel().getEntryRowCount(Key_AsstItemSubEntry);
        	int row=changeData.getRowIndex();        	
        	Object oldValue = changeData.getOldValue();
        	Object newValue = changeData.getNewValue();
        	 
        	Set<Long> currStrucIdCol = new HashSet<>(itemCount);
        	// If rows 0 and 1 use structure 5 and row 1 changes to 9, structure 5 stays because of
        	// row 0, and 9 is added, so the call is addFlexMappingEntry(0, 9). Choosing again a
        	// structure that no other row uses removes its rows and creates them again.
        	for(int i = 0; i < itemCount; i++) {
        		if(row != i) {
        			Object flexMapping = this.getModel().getValue(Flex_CommonMapping, i);
        			if(flexMapping != null) {
        				currStrucIdCol.add(((DynamicObject)flexMapping).getLong("struc.id"));
        			}
        		}
        	}
        	if(oldValue != null) {
        		long strucId = ((DynamicObject)oldValue).getLong("struc.id");
    			if(!currStrucIdCol.contains(strucId)) {
    				need_del_strucId = strucId;
    			}
        	}
        	if(newValue != null) {
        		// 清除掉辅助项其他取值方式的字段
        		this.getModel().setValue("asstbillfield",null,row);
				this.getModel().setValue("asstfieldexpdesc",null,row);
				this.getModel().setValue("asstfieldexp",null,row);
				this.getModel().setValue("asstmap",null,row);
				this.getModel().setValue("asstfixedid",null,row);
				this.getModel().setValue("asstfixed",null,row);
				this.getModel().setValue("asstexp",null,row);
				this.getModel().setValue("asstexpdesc",null,row);
        		long strucId = ((DynamicObject)newValue).getLong("struc.id");
        		if(!currStrucIdCol.contains(strucId)) {
        			need_add_strucId = strucId;
        		}
        	}
        	this.addFlexMappingEntry(need_del_strucId, need_add_strucId);
        }else if(Flex_MappingSourcefield.equals(propertyName)) {
        	  // Choosing a source field clears the expression of the current flex mapping row.
        	  if (changeData.getNewValue() != null) {
        		  IDataModel model = this.getModel();
        		  int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
        		  model.setValue("mappingexpstr",null,index);
        		  model.setValue("mappingexp",null,index);
              }
         }else if(Flex_MappingExpstr.equals(propertyName)) {
        	  IDataModel model = this.getModel();
        	  // A non-blank expression text clears the source field, and a blank one clears both
        	  // expression fields.
        	  if(kd.bos.dataentity.utils.StringUtils.isNotBlank(changeData.getNewValue())){
        		  int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
        		  model.setValue("sourcefield",null,index);
        	  }else{
        		  int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
        		  model.setValue("mappingexpstr",null,index);
        		  model.setValue("mappingexp",null,index);
        	  }
         }
    }

    /**
     * Removes the dimension rows of one structure, then adds rows for another, then rebuilds the
     * sourcefield list. Zero or null means no structure on that side. Rows are matched to a
     * structure by their mapping type id being one of that structure's input dimension ids.
     */
    private void addFlexMappingEntry(Long need_del_strucId, Long need_add_strucId) {
    	if(need_del_strucId != null && need_del_strucId != 0L) {
    		Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(need_del_strucId);
    		DynamicObjectCollection flexMappingSubentrys = this.getModel().getEntryEntity(Flex_Mapping_Entry);
    		// The array is sized to the structure's input dimension count, while matching rows are
    		// only counted afterwards; only the filled slots are passed to the delete.
    		int [] need_del_seq = new int[inputFlexProp.size()];
    		int index = 0;
    		for(int i = 0; i < flexMappingSubentrys.size(); i++) {
    			long id = flexMappingSubentrys.get(i).getLong(Flex_MappingType);
    			if(inputFlexProp.containsKey(id)) {
    				need_del_seq[index] = i;
    				index++;
    			}
    		}
    		// copyOf trims the array to the rows actually found, which may be fewer than the
    		// dimension count.
    		this.getModel().deleteEntryRows(Flex_Mapping_Entry, Arrays.copyOf(need_del_seq, index));
    		 // 更新pageCache
            clearFlexMappingPageCache(need_del_strucId);
    	}
    	
    	// 引入新结构的映射行
        if(need_add_strucId != null && need_add_strucId != 0L) {
        	// 填充结构维度分录 
        	Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(need_add_strucId);
        	// One row is appended per input dimension, with the dimension's id and name.
        	for (Iterator<Map.Entry<Long, FlexFieldCfg>> it = inputFlexProp.entrySet().iterator(); it
                    .hasNext();) {
        		Map.Entry<Long, FlexFieldCfg> data = it.next();
        		FlexFieldCfg value = data.getValue();
        		int factorRow = this.getModel().createNewEntryRow(Flex_Mapping_Entry);
        		this.getModel().setValue(Flex_MappingType, value.getId(), factorRow);
        		this.getModel().setValue(Flex_MappingName, value.getName(), factorRow);
        	}
        	// 更新pageCache
        	setFlexMappingPageCache(need_add_strucId);
        }
        // Rebuilt from the cached structure set, so it runs after the cache update above.
        searchFlexComboItem();
	}

	/**
	 * Fills the factor source combo with source-bill fields matching the factor entities. When the
	 * list holds the blank entry plus exactly one field, that field is selected in the editor and
	 * set in the model.
	 */
	protected void fillAsstMapFields() {
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        boolean isevent=(Boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(sourceBill)) {
            return;
        }
        HashSet<String> entityIds = this.getAsstFactorEntityIds();
        MainEntityType srcMainEntityType=null;
    	if(isevent){
    		srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
    	}else{
    		srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
    	}
        List<ComboItem> items = this.buildPropComboItems(entityIds, srcMainEntityType);
        ComboEdit fieldEditor = (ComboEdit)(Object)this.getView().getControl("ffactorsource_asst");
        fieldEditor.setComboItems(items);
        int setDefValSize = 2;
        if (items.size() == setDefValSize) {
            fieldEditor.selectedStore(items.get(setDefValSize - 1));
            this.getModel().setValue("ffactorsource_asst", (Object)items.get(setDefValSize - 1).getValue());
        }
    }

    /**
     * Distinct non-blank factor keys of the factor entry. propertyChanged uses them to avoid
     * adding a factor row twice.
     */
    protected HashSet<String> getAllAsstFactorEntityIds() {
        HashSet<String> entityIds = new HashSet<String>();
        int rowCount = this.getModel().getEntryRowCount("asstfactorentity");
        for (int row = 0; row < rowCount; ++row) {
            String factorKey = (String)this.getModel().getValue("ffactorkey_asst", row);
            if (kd.bos.dataentity.utils.StringUtils.isBlank(factorKey) || entityIds.contains(factorKey)) continue;
            entityIds.add(factorKey);
        }
        return entityIds;
    }

    /**
     * Like getAllAsstFactorEntityIds, except that a factor whose type is "1" adds
     * bos_assistantdata_detail in place of its own key, so assistant-data fields are offered for
     * it.
     */
    protected HashSet<String> getAsstFactorEntityIds() {
        HashSet<String> entityIds = new HashSet<String>();
        int rowCount = this.getModel().getEntryRowCount("asstfactorentity");
        for (int row = 0; row < rowCount; ++row) {
            String factorKey = (String)this.getModel().getValue("ffactorkey_asst", row);
            String factorType = (String)this.getModel().getValue("ffactorkey_assttype", row);
            if("1".equals(factorType)){
            	entityIds.add("bos_assistantdata_detail");
            }else if (!kd.bos.dataentity.utils.StringUtils.isBlank(factorKey) && !entityIds.contains(factorKey)) {
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }

    /**
     * Fills the source-bill field combo for item rows with fields whose base entity matches the
     * rows' item types, without selecting anything.
     */
    protected void fillAsstSourceFields() {
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        boolean isevent=(Boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(sourceBill)) {
            return;
        }
        HashSet<String> entityIds = this.getAsstEntityIds();
        MainEntityType srcMainEntityType=null;
    	if(isevent){
    		srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
    	}else{
    		srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
    	}
        List<ComboItem> items = this.buildPropComboItems(entityIds, srcMainEntityType);
        ComboEdit fieldEditor = (ComboEdit)(Object)this.getView().getControl("asstbillfield");
        fieldEditor.setComboItems(items);
    }

    /**
     * Collects the entity numbers that the item types draw their values from. A reference value
     * source gives its number, and a text value source is used as it stands. bos_adminorg also
     * adds bos_org, and rows without a type add nothing.
     */
    protected HashSet<String> getAsstEntityIds() {
        HashSet<String> entityIds = new HashSet<String>();
        DynamicObjectCollection assts = this.getModel().getEntryEntity("asstitemsubentry");
        for (DynamicObject asst : assts) {
            DynamicObject asstItem = asst.getDynamicObject("assttype");
            if (asstItem != null) {
                Object valueSource = asstItem.get("valuesource");
                if (valueSource instanceof DynamicObject) {
                    DynamicObject typeSource = asstItem.getDynamicObject("valuesource");
                    if (typeSource == null) continue;
                    String number = typeSource.getString("number");
                    entityIds.add(number);
                    if (!"bos_adminorg".equals(number)) continue;
                    entityIds.add("bos_org");
                    continue;
                }
                if (!(valueSource instanceof String) || !kd.bos.dataentity.utils.StringUtils.isNotEmpty((String)valueSource)) continue;
                entityIds.add((String)valueSource);
                continue;
            }
        }
        return entityIds;
    }

    /**
     * Opens a base-data list for the current item row, and the asstfixed callback takes the chosen
     * record. The row must have an item type, because its value type is read without a null check.
     */
    protected void showBaseDataList() {
        FormShowParameter showParameter;
        int subindex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
        DynamicObject assttype = (DynamicObject)this.getModel().getValue("assttype", subindex);
        String valueType = assttype.getString("valuetype");
        // Type "1" lists the entity named by the value source. Type "2" lists assistant data
        // filtered to the type's group and captioned with the type's name. Other types open
        // nothing.
        if ("1".equals(valueType)) {
            String srcEntityNumber = assttype.getString("valuesource.number");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(srcEntityNumber)) {
                return;
            }
            showParameter = CreateFormList.createShowListForm(srcEntityNumber, this.getPageCache());
        } else if ("2".equals(valueType)) {
            showParameter = CreateFormList.createShowListForm("bos_assistantdata_detail", this.getPageCache());
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            ListFilterParameter filterParam = new ListFilterParameter();
            filterParam.setFilter(new QFilter("group", "=", (Object)assttype.getString("assistanttype.id")));
            listShowParameter.setListFilterParameter(filterParam);
            listShowParameter.setCaption(assttype.getString("assistanttype.name"));
        } else {
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack((Object)this, "asstfixed");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the formula editor for the current row of entityKey, seeded with the row's expression
     * and with its description in the current language. The result returns through the callback
     * under sourceCtrlKey.
     */
    protected void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(sourceCtrlKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.get().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString((Object)exprObj);
        // The item type comes from the current item row, even when the formula belongs to another
        // entry.
        DynamicObject assttype = (DynamicObject)this.getModel().getValue("assttype", this.getModel().getEntryCurrentRowIndex("asstitemsubentry"));
        if (assttype != null) {
            showParameter.getCustomParams().put("asstypekey", assttype.getPkValue());
        }
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        boolean isevent=(Boolean)this.getView().getFormShowParameter().getCustomParam("isevent");

        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(sourceBill)) {
            showParameter.getCustomParams().put("entitynumber", sourceBill);
            showParameter.getCustomParams().put("isevent", isevent);
        }
        // The function type XML is built once per page, from the event or type set chosen by
        // isevent, and is reused from the cache afterwards.
        String funcsXML = (String)this.getPageCache().get("functiontypes");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(isevent?"event":"type");
            funcsXML = FunctionTypes.serializeToXML((FunctionTypes)functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        showParameter.setCustomParam("ai_button_key", "ai_formula-" + sourceCtrlKey);
        showParameter.setCloseCallBack(new CloseCallBack((Object)this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Caches the source-bill field tree as JSON under the asstfieldexpdesc key, along with its
     * non-field entries. A null entity type stores an empty string, so formula forms get empty
     * tree nodes.
     */
    protected void fillAcctItemExprFields(MainEntityType srcMainET) {
        if (srcMainET == null) {
            this.getPageCache().put("asstfieldexpdesc", "");
        } else {
            String toJson;
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Formula);
            option.setIncludeID(true);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            this.getPageCache().put("asstfieldexpdesc", toJson = SerializationUtils.toJsonString((Object)tree));
        }
    }
    /**
     * Fills the sourcefield combo of flexmappingentry from the cached structures. Each input
     * dimension adds the entities its values come from: base data adds its referenced entity,
     * assistant data adds bos_assistantdata_detail, the account table adds bd_accountview, and
     * text or value-set dimensions add nothing. With no cached set, nothing is done.
     */
    protected void searchFlexComboItem(){
        IPageCache cache = this.getPageCache();
        String flex_struc_idstr = cache.get(Flex_Struc_ID);
        if (flex_struc_idstr == null) {
            return;
        } 
        Set<Long> flex_struc_id = (Set<Long>)SerializationUtils.fromJsonString(flex_struc_idstr, Set.class);
        Set<String> entityIds = new HashSet<String>(16);
        Set<String> flexNumber = new HashSet<String>(16);
        for(Long strucid : flex_struc_id){
            Map<Long, FlexFieldCfg> flexProp = FlexMappingCommonUtil.getInputFlexProp(strucid);
            for (FlexFieldCfg fcg : flexProp.values()) {
                DataValueTypeEnum dataType = fcg.getDataType();
                if(DataValueTypeEnum.BaseProp == dataType) {
                    entityIds.add(fcg.getRefEntity());
                }else if(DataValueTypeEnum.AssistProp == dataType) {
                    entityIds.add("bos_assistantdata_detail");
                }else if(DataValueTypeEnum.String == dataType|| DataValueTypeEnum.FahValueSet == dataType){
                    continue;
                }else if(DataValueTypeEnum.Kingdee_AccountTable == dataType) {
                    entityIds.add("bd_accountview");
                }else if(DataValueTypeEnum.Kingdee_AcctAssistDim == dataType) {
                    flexNumber.add(fcg.getRefFieldNum());
                }
            }
        }
        // Account auxiliary dimensions are resolved through bd_asstacttype by number. Value type
        // "1" adds its value source and "2" adds assistant data.
        if(!flexNumber.isEmpty()) {
            DynamicObjectCollection query = QueryServiceHelper.query("bd_asstacttype", "valuetype,valuesource,assistanttype", new QFilter("number", "in", flexNumber).toArray());
            if(!query.isEmpty()) {
                for(DynamicObject dobj:query) {
                    Object valuetype = dobj.get("valuetype");
                    if("1".equals(valuetype)){
                        String sourceBillName=dobj.getString("valuesource");
                        entityIds.add(sourceBillName);
                    }else if("2".equals(valuetype)){
                        entityIds.add("bos_assistantdata_detail");
                    }
                }
            }
        }
        this.searchComboItem(entityIds,"sourcefield",false);
    }

    /**
     * Builds the combo for control key from the source bill's fields matching entityIds. When
     * isAutoSetValue is true and the list holds the blank entry plus exactly one field, that field
     * is selected and set in the model.
     */
    private void searchComboItem(Set<String> entityIds,String key,boolean isAutoSetValue) {
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
        boolean isevent=(Boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(sourceBill)) {
            return;
        }
        MainEntityType srcMainEntityType=null;
    	if(isevent){
    		srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
    	}else{
    		srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
    	}
        List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, srcMainEntityType,true,true,true);
        ComboEdit fieldEditor = (ComboEdit)(Object)this.getView().getControl(key);
        fieldEditor.setComboItems(items);
        int setDefValSize = 2;
        if (items.size() == setDefValSize && isAutoSetValue) {
            fieldEditor.selectedStore(items.get(setDefValSize - 1));
            this.getModel().setValue(key, (Object)items.get(setDefValSize - 1).getValue());
        }
    }
    /**
     * Adds a structure id to the cached JSON set, starting an empty set when none is cached. Zero
     * is ignored, and adding an id already present changes nothing.
     */
    protected void setFlexMappingPageCache(Long id) {
        if(id != 0L) {
            String flex_struc_idstr = this.getPageCache().get(Flex_Struc_ID);
            Set<Long> flex_struc_id = new HashSet<Long>(8);
            if(flex_struc_idstr != null) {
                flex_struc_id = (Set<Long>)SerializationUtils.fromJsonString(flex_struc_idstr, Set.class);
            }
            flex_struc_id.add(id);
            this.getPageCache().put(Flex_Struc_ID, SerializationUtils.toJsonString(flex_struc_id));
        }
    }
    /**
     * Removes a structure id from the cached JSON set and writes the set back, even when it
     * becomes empty. Zero is ignored.
     */
    protected void clearFlexMappingPageCache(Long id) {
        if(id != 0L) {
            String flex_struc_idstr = this.getPageCache().get(Flex_Struc_ID);
            Set<Long> flex_struc_id = new HashSet<Long>(8);
            if(flex_struc_idstr != null) {
                flex_struc_id = (Set<Long>)SerializationUtils.fromJsonString(flex_struc_idstr, Set.class);
            }
            flex_struc_id.remove(id);
            this.getPageCache().put(Flex_Struc_ID, SerializationUtils.toJsonString(flex_struc_id));
        }
    }
}
