package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Voucher template edit form plugin: shared constants, description lookup maps,
 * form initialization and loading of extension field definitions.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private static final String FS_BASEINFO = "fs_baseinfo";
    private static final String Key_EntryMergeOptionDesc = "entrymergeoptiondesc";
    private static final String Key_EntryMergeOption = "entrymergeoption";
    private static final String AUDIT = "audit";
    private static final String BUILD = "build";
    private static final String MAINTYPE = "srcMainEntityType";
    private Log logger = LogFactory.getLog(VchTemplateEdit.class);
    private static final String SAVE_CHECK = "saveCheck";
    public static final String FormId_VchTemplateEdit = "ai_vchtemplateedit";
    private static final String RATE_FORM = "ai_vchtemplate_rate";
    public static final String CustParamKey_PKValue = "pkvalue";
    public static final String TEMPLETEID = "templeteId";
    public static final String New_Date = "newdate";
    public static final String Last_Date = "lastdate";
    public static final String Key_FBillNo = "number";
    public static final String Key_Org = "createorg";
    public static final String Key_BookType = "booktype";
    private static final String CacheKey_PKValue = "cache_pkvalue";
    private static final String isSwitchOrg = "isSwitchingOrg";

    private static final String Key_BizEntry = "bizgroupentry";
    private static final String Key_VchEntry = "vchentry";
    private static final String Key_FDescription = "fdescription";
    private static final String Key_FSourceBill = "fsourcebill";
    private static final String Key_FAcctTableId = "faccttableid";
    private static final String Key_FIsSysPreset = "fissyspreset";
    private static final String Key_FVchGrpDesc = "fvchtypedesc";
    private static final String Key_FVchGrp = "fvchtype";
    private static final String Key_FAcctOrgId = "facctorgid";
    private static final String Key_FVchDate = "fvoucherdate";
    private static final String Key_FBizDate = "fbizDate";
    private static final String Key_FVchDate2 = "fvoucherdate2";
    private static final String Key_FVchDateDesc = "fvoucherdatedesc";
    private static final String Key_FBizDate2 = "fbizDate2";
    private static final String Key_FBizDateDesc = "fbizDatedesc";

    private static final String Key_FBizGroupId = "fbizgroupid";
    private static final String Key_FBillFilterDesc = "fbillfilterdesc";
    private static final String Key_FBillFilterContext = "fbillfiltercontext";

    private static final String Key_FEntryId = "fentryid";
    private static final String Key_FVchEntryTypeId = "fvchentrytypeid";
    private static final String Key_FAccountDesc = "faccountdesc";
    private static final String Key_FAccounts = "faccounts";

    private static final String Key_FAsstDesc = "fasstdesc";
    private static final String Key_FAssts = "fassts";
    private static final String Key_FDCValue = "fdcvalue";
    private static final String Key_FDCDesc = "fdcdesc";

    private static final String Key_FOriCurrency = "foricurrency";
    private static final String Key_FRate = "frate";
    private static final String Key_FRateDesc = "fratedesc";
    private static final String Key_FRateNew = "fratenew";
    private static final String Key_FOriAmountDesc = "foriamountdesc";
    private static final String Key_FOriAmount = "foriamount";
    private static final String Key_FLocalAmountDesc = "flocalamountdesc";
    private static final String Key_FLocalAmount = "flocalamount";

    private static final String Key_FExplanationDesc = "fexplanationdesc";
    private static final String Key_FExplanation = "fexplanation";

    private static final String Key_FFreference = "freference";
    private static final String Key_FFreferencedesc = "freferencedesc";

    private static final String Key_FCreator = "fcreator";
    private static final String Key_FCreatordesc = "fcreatordesc";

    private static final String Key_FBusinessNumDesc = "fbusinessnumdesc";
    private static final String Key_FBusinessNum = "fbusinessnum";

    private static final String Key_QuantityDesc = "quantitydesc";
    private static final String Key_Quantity = "quantity";

    private static final String Key_PriceDesc = "pricedesc";
    private static final String Key_Price = "price";

    private static final String Key_Funiontype = "funiontype";
    private static final String Key_Fmatchfieldname = "fmatchfieldname";
    private static final String Key_Fmatchfieldkey = "fmatchfieldkey";
    private static final String Key_Fentryorder = "fentryorder";
    private static final String Key_NewSortorder = "newsortorder";
    private static final String Key_NewSortorderDesc = "newsortorderdesc";
    private static final String Key_FDataScopeDesc = "fdatascopedesc";
    private static final String Key_FDataScope = "fdatascope";
    private static final String Key_FNeedMerge = "fneedmerge";
    private static final String Key_FAutoBal = "fautobal";
    private static final String Key_FCanChargeAgainst = "fcanchargeagainst";
    private static final String Key_FAttachment = "attachment";
    private static final String Key_CashflowDesc = "cashflowdesc";
    private static final String Key_CashflowValue = "cashflowvalue";
    private static final String Key_MeasureUnitDesc = "measureunitdesc";
    private static final String Key_MeasureUnitValue = "measureunitvalue";

    private static final String KEY_BUILDVCHGEN = "buildvchgen";

    private static final String KEY_OPER = "oper";
    private static final String KEY_UNOPER = "unoper";
    private static final String Btn_Save = "btnsave";
    private static final String Btn_Modify = "btnmodify";
    private static final String BTN_PREVIEWVOUCHER = "previewvoucher";
    private static final String SELECT_PREVIEWBILL = "select_previewbill";
    private static final String BATCH_FILLENTRY = "batchfillentry";
    private static final String DELROW_VCHENTRY = "delrow_vchentry";


    private static final String Key_FXml = "fxml";
    private static final String Key_FXmlLang = "fxmllang";
    private static final String Key_ConditionDesc = "conditiondesc";
    private static final String Key_Condition = "condition";

    private Boolean IsPropertyChanged = Boolean.TRUE;

    private static final String Key_ExpireDateDesc = "expiredatedesc";
    private static final String Key_ExpireDate = "expiredate";

    private static final String Key_FMainAsstDesc = "mainfasstdesc";
    private static final String Key_FMainAssts = "mainfassts";

    private Map<String, List<VchTplField>> extFieldMap;
    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;

    private static final String IS_VCH_ENTRY = "isvoucherentry";

    private static final String Key_CommonField = "commonfield";
    private static final String Key_CommonField_Desc = "commonfielddesc";

    private static final String RELATIONBILLS = "relationbills";
    private static final String RELATIONFIELDS = "recommonfield";
    private static final String RELATIONINFO = "recommoninfo";

    private static final String BELONGSOURCEBILLS = "belongsources";

    private static final String TYPE = "ai_vchtemplete";
    //业务生成凭证按钮
    private static final String BUILDBIZVOUCHER = "buildbizvoucher";
    //组织过滤器Key
    private static final String KEY_ORG_FILTER = "orgfilter";

    private static final String Key_eventclass = "eventclass";

    private static final String DESC_SUFFIX = "desc";

    /**
     * Maps each clickable description field on the voucher entry to the value field it describes.
     * The static block fills it, and loadExtFieldInfo adds extension entry fields at runtime.
     */
    private static final Map<String, String> entryDescriptionMapper;
    /**
     * Same description-to-value mapping for base-info fields. "fcomassistdesc" is registered here
     * and in the entry mapper, so it resolves in both places.
     */
    private static final Map<String, String> baseInfoDescriptionMapper;

    static {
        entryDescriptionMapper = new HashMap<String, String>();
        entryDescriptionMapper.put(Key_FAccountDesc, Key_FAccounts);
        entryDescriptionMapper.put(Key_FAsstDesc, Key_FAssts);
        entryDescriptionMapper.put(Key_ExpireDateDesc, Key_ExpireDate);
        entryDescriptionMapper.put(Key_FMainAsstDesc, Key_FMainAssts);
        entryDescriptionMapper.put(Key_CashflowDesc, Key_CashflowValue);
        entryDescriptionMapper.put(Key_FOriAmountDesc, Key_FOriAmount);
        entryDescriptionMapper.put(Key_FLocalAmountDesc, Key_FLocalAmount);
        entryDescriptionMapper.put(Key_FRateDesc, Key_FRateNew);
        entryDescriptionMapper.put(Key_MeasureUnitDesc, Key_MeasureUnitValue);
        entryDescriptionMapper.put(Key_FExplanationDesc, Key_FExplanation);
        entryDescriptionMapper.put(Key_FDataScopeDesc, Key_FDataScope);
        entryDescriptionMapper.put(Key_PriceDesc, Key_Price);
        entryDescriptionMapper.put(Key_QuantityDesc, Key_Quantity);
        entryDescriptionMapper.put(Key_FDCDesc, Key_FDCValue);
        entryDescriptionMapper.put(Key_FBusinessNumDesc, Key_FBusinessNum);
        entryDescriptionMapper.put("fcomassistdesc", "fcomassist");

        baseInfoDescriptionMapper = new HashMap<String, String>();
        baseInfoDescriptionMapper.put(Key_Fmatchfieldname, Key_Fmatchfieldkey);
        baseInfoDescriptionMapper.put("fbizdatedesc", Key_FBizDate2);
        baseInfoDescriptionMapper.put("fvoucherdatedesc", Key_FVchDate2);
        baseInfoDescriptionMapper.put("fvchtypedesc", Key_FVchGrp);
        baseInfoDescriptionMapper.put(Key_EntryMergeOptionDesc, Key_EntryMergeOption);
        baseInfoDescriptionMapper.put(Key_ConditionDesc, Key_Condition);
        baseInfoDescriptionMapper.put(Key_FCreatordesc, Key_FCreator);
        baseInfoDescriptionMapper.put("fcomassistdesc", "fcomassist");

    }

    @Override
    public void initialize() {
        super.initialize();
        // These description fields open editors on click rather than being typed into. The list
        // must stay in step with the keys in the description mappers.
        addClickListeners(new String[]{Key_FVchGrpDesc, Key_FBillFilterDesc, Key_FAccountDesc, Key_FAsstDesc, Key_FDCDesc,
                Key_FOriAmountDesc, Key_FLocalAmountDesc, Key_FExplanationDesc, Key_FFreferencedesc,
                Key_FDataScopeDesc, Key_CashflowDesc, Key_MeasureUnitDesc, Key_ConditionDesc, Key_QuantityDesc, Key_PriceDesc, Key_Fmatchfieldname
                , Key_EntryMergeOptionDesc, Key_ExpireDateDesc, Key_FBusinessNumDesc, Key_FVchDateDesc, Key_FBizDateDesc, Key_FMainAsstDesc, Key_FRateDesc, Key_CommonField, Key_FCreatordesc
                , RELATIONFIELDS, Key_NewSortorderDesc, "fcomassistdesc"});
        addItemClickListeners(new String[]{"toolbarap"});
        // The entry type and related bills selectors filter their F7 lists through this plugin's
        // beforeF7Select.
        BasedataEdit vchEnryType = this.getControl(Key_FVchEntryTypeId);
        vchEnryType.addBeforeF7SelectListener(this);
        MulBasedataEdit relats = this.getControl(RELATIONBILLS);
        relats.addBeforeF7SelectListener(this);
        Long pkValue = 0L;
        // A key already in the page cache takes precedence over the show parameter, so later
        // requests on the same page keep the template id resolved at first open.
        if (getPageCache().get(CacheKey_PKValue) != null) {
            // The cached text must be numeric, or parseLong throws NumberFormatException.
            pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
            this.getPageCache().put(TEMPLETEID, pkValue.toString());
        }
        // This also runs when the cache holds "0", so a new template re-reads the show parameter
        // on each initialization.
        if (pkValue == 0L) {
            // The custom parameter is cast to String, so a non-String value throws
            // ClassCastException.
            String curPKStr = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_PKValue);
            // With no pkvalue parameter the template is treated as new and both keys are cached as
            // "0".
            if (curPKStr == null) {
                curPKStr = "0";
            }
            this.getPageCache().put(CacheKey_PKValue, curPKStr);
            this.getPageCache().put(TEMPLETEID, curPKStr);
        }

    }

    //扩展字段信息
    private Map<String, List<VchTplField>> loadExtFieldInfo() {
        // The extension field list is built only once per plugin instance. The head and entry key
        // sets below are rebuilt on every call from the cached lists.
        if (this.extFieldMap == null) {
            this.extFieldMap = new HashMap<>();
            // A null filter loads every extension field definition. An empty result still yields
            // empty "head" and "entry" lists, so the lookups below never see null.
            Map<Object, DynamicObject> extFields = BusinessDataServiceHelper.loadFromCache("ai_vchtpl_extfield", null);
            List<VchTplField> headList = new ArrayList<>();
            List<VchTplField> entryList = new ArrayList<>();
            for (Map.Entry<Object, DynamicObject> entry : extFields.entrySet()) {
                DynamicObject field = entry.getValue();
                VchTplField tplField = new VchTplField();
                // Every extension field takes its value from a formula, whatever its sort.
                tplField.setValDependFieldType(ValDependFieldType.Formula);
                tplField.setFieldName(field.getString("vchfieldname"));
                String fieldKey = field.getString("tplfieldkey");
                tplField.setTplFieldKey(fieldKey);
                tplField.setTplFieldName(field.getString("tplfieldname"));
                // The stored sort text must exactly match a VchTplFieldSort constant name. Any
                // other value throws IllegalArgumentException, and a null value throws
                // NullPointerException, so the whole load fails.
                VchTplFieldSort sort = VchTplFieldSort.valueOf(field.getString("tplfieldsort"));
                tplField.setVchTplFieldSort(sort);
                // Only Head goes to the head list. Every other sort value is treated as an entry
                // field.
                if (VchTplFieldSort.Head.equals(sort)) {
                    headList.add(tplField);
                } else {
                    entryList.add(tplField);
                }
            }
            this.extFieldMap.put("head", headList);
            this.extFieldMap.put("entry", entryList);
        }
        List<VchTplField> headField = this.extFieldMap.get("head");
        this.extTplHeadFieldKey = new HashSet<>(headField.size());
        for (VchTplField vchTplField : headField) {
            this.extTplHeadFieldKey.add(vchTplField.getTplFieldKey());
        }
        List<VchTplField> entryField = this.extFieldMap.get("entry");
        this.extTplEntryFieldKey = new HashSet<>(entryField.size());
        for (VchTplField vchTplField : entryField) {
            // Every entry-level extension field gets a description key made of its own key plus
            // DESC_SUFFIX: a field "abc" is registered as "abcdesc" mapped to "abc". The map is
            // static, so these pairs become visible to every instance of this plugin. Re-putting
            // the same pair on a later call leaves the map unchanged.
            entryDescriptionMapper.put(vchTplField.getTplFieldKey() + DESC_SUFFIX, vchTplField.getTplFieldKey());
            this.extTplEntryFieldKey.add(vchTplField.getTplFieldKey());
        }
        return this.extFieldMap;
    }

}
