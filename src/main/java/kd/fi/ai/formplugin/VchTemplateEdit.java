package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.VchTplSuppcfitem;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.formplugin.dao.FormDesignDao;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.VchTempDataRulePermUtil;
import kd.fi.ai.util.VchtemplateGetDataUtil;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * Voucher template edit form plugin: shared constants, description lookup maps,
 * form initialization and loading of extension field definitions.
 *
 * Edit form for voucher templates. It sets up new, copied, viewed and edited templates and limits
 * the organization choices to permitted ones.
 *
 * Form plugin for editing a voucher template. Clicking a "...desc" control opens a modal dialog,
 * and closedCallBack sends the returned value back to the model by the dialog's action id.
 *
 * This form plugin edits a voucher template. It writes dialog results into the current vchentry
 * row and its page cache entry, and it holds an edit lock while the template is modified.
 *
 * 凭证模板编辑页
 *
 * Form plugin that edits a voucher template. It builds both the persisted template object and the
 * serialized template from the form model.
 *
 * Form plugin for editing voucher templates.
 *
 * Form plugin that loads a stored voucher template object into the edit form's header fields and
 * its group and entry rows.
 *
 * 凭证模板编辑界面插件
 *
 * Voucher template edit plugin. It opens the account and auxiliary settings dialogs for the
 * current vchentry row and writes their results back into that row.
 *
 * 凭证模板界面插件类
 *
 * 凭证模板
 *
 * Form plugin for editing voucher template entry rows. preSetVoucherInfo fills one row with
 * default account, assist, explanation, expiry date, cash flow, currency, rate and amount
 * settings.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Keys of controls, model fields, page cache entries and operations. Most methods below write
     * the same strings as literals rather than using these constants, so renaming a key means
     * changing every literal occurrence as well as the constant.
     */
    private static final String FS_BASEINFO = "fs_baseinfo";
    private static final String Key_EntryMergeOptionDesc = "entrymergeoptiondesc";
    private static final String Key_EntryMergeOption = "entrymergeoption";
    private static final String AUDIT = "audit";
    private static final String BUILD = "build";
    private static final String MAINTYPE = "srcMainEntityType";
    /**
     * Instance logger; it records load failures in afterCreateNewData and setTemplateObj, missing
     * source or metadata notices, validation messages, and exceptions swallowed by the preset
     * methods.
     */
    private Log logger = LogFactory.getLog(VchTemplateEdit.class);
    private static final String SAVE_CHECK = "saveCheck";
    public static final String FormId_VchTemplateEdit = "ai_vchtemplateedit";
    private static final String RATE_FORM = "ai_vchtemplate_rate";
    /**
     * Custom parameter that carries the primary key of the template to open; initialize reads it
     * only when the page cache does not hold a key yet, and a missing parameter means "0", a new
     * template.
     */
    public static final String CustParamKey_PKValue = "pkvalue";
    /**
     * Page cache key for the template id that itemClick and pageRelease read to look up the edit
     * lock holder and release the lock.
     */
    public static final String TEMPLETEID = "templeteId";
    public static final String New_Date = "newdate";
    public static final String Last_Date = "lastdate";
    public static final String Key_FBillNo = "number";
    public static final String Key_Org = "createorg";
    public static final String Key_BookType = "booktype";
    /**
     * Page cache key for the key of the template being edited: "0" for a new template. save reads
     * it to choose between creating and loading the object, and replaces it with the id returned
     * by a successful save.
     */
    private static final String CacheKey_PKValue = "cache_pkvalue";
    /**
     * Page cache key that propertyChanged sets when the accounting organization changes; save
     * consumes it and then builds a new template object even if a key is cached.
     */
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

    /**
     * Re-entry guard for the "frate" case in propertyChanged. It is set to FALSE while this plugin
     * itself writes or clears frate after a rejected rate, so the write does not run
     * rateChangeEvent again, and it is set back to TRUE right after.
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;

    private static final String Key_ExpireDateDesc = "expiredatedesc";
    private static final String Key_ExpireDate = "expiredate";

    private static final String Key_FMainAsstDesc = "mainfasstdesc";
    private static final String Key_FMainAssts = "mainfassts";

    /**
     * Extension field definitions under the keys "head" and "entry"; loadExtFieldInfo fills this
     * once per plugin instance and returns it afterwards.
     */
    private Map<String, List<VchTplField>> extFieldMap;
    /**
     * Keys of header extension fields. The set is null until loadExtFieldInfo first runs, which is
     * why propertyChanged checks it for null while click and closedCallBack call loadExtFieldInfo
     * first.
     */
    private Set<String> extTplHeadFieldKey;
    /**
     * Keys of entry extension fields; it is rebuilt by each loadExtFieldInfo call and checked the
     * same way as the header set.
     */
    private Set<String> extTplEntryFieldKey;

    /**
     * Page cache flag that click sets to "true" for row-level controls; getSourceTuple consumes it
     * on its next call to resolve the current row's own source bill instead of the main one.
     */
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

    /**
     * Suffix that links a value field to its description field: extension key "abc" gets the
     * description field "abcdesc", and stripping "desc" from a control key gives back the value
     * key.
     */
    private static final String DESC_SUFFIX = "desc";

    /**
     * Maps each vchentry description field to the value field it describes. propertyChanged clears
     * the value of the row when its description is emptied, and banchFillEntryVou maps the focused
     * description column to the value field it copies. The map is static, so it is shared by all
     * instances, and loadExtFieldInfo adds extension entry keys to it.
     */
    private static final Map<String, String> entryDescriptionMapper;
    /**
     * Header counterpart of entryDescriptionMapper: when one of these descriptions is emptied,
     * propertyChanged clears the mapped header value without a row index.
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
        // "fcomassistdesc" is in both maps, so emptying it clears "fcomassist" once with the row
        // index and once without one.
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

    /**
     * Registers click listeners on the description controls and F7 listeners, then fixes the
     * template key in the page cache. A key already cached wins, so an id stored by save survives.
     * Otherwise the "pkvalue" custom parameter is used, or "0" when it is absent. The key is
     * mirrored under templeteId for the lock code.
     */
    @Override
    public void initialize() {
        super.initialize();
        // These keys are exactly the controls whose clicks reach click(); a new dialog-backed
        // description field needs its key added here as well as a branch in click and in
        // closedCallBack. Extension fields get their listener in onGetControl instead.
        addClickListeners(new String[]{Key_FVchGrpDesc, Key_FBillFilterDesc, Key_FAccountDesc, Key_FAsstDesc, Key_FDCDesc,
                Key_FOriAmountDesc, Key_FLocalAmountDesc, Key_FExplanationDesc, Key_FFreferencedesc,
                Key_FDataScopeDesc, Key_CashflowDesc, Key_MeasureUnitDesc, Key_ConditionDesc, Key_QuantityDesc, Key_PriceDesc, Key_Fmatchfieldname
                , Key_EntryMergeOptionDesc, Key_ExpireDateDesc, Key_FBusinessNumDesc, Key_FVchDateDesc, Key_FBizDateDesc, Key_FMainAsstDesc, Key_FRateDesc, Key_CommonField, Key_FCreatordesc
                , RELATIONFIELDS, Key_NewSortorderDesc, "fcomassistdesc"});
        addItemClickListeners(new String[]{"toolbarap"});
        // The F7 listeners let beforeF7Select narrow the entry type list to the organization tree
        // and hide non-entity bills from the relation bill list.
        BasedataEdit vchEnryType = this.getControl(Key_FVchEntryTypeId);
        vchEnryType.addBeforeF7SelectListener(this);
        MulBasedataEdit relats = this.getControl(RELATIONBILLS);
        relats.addBeforeF7SelectListener(this);
        Long pkValue = 0L;
        // A cached key is parsed back; a non-numeric cached value would throw
        // NumberFormatException here.
        if (getPageCache().get(CacheKey_PKValue) != null) {
            pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
            this.getPageCache().put(TEMPLETEID, pkValue.toString());
        }
        // Reached for a page without a cached key, and also when the cached key is "0"; both keys
        // are then written from the show parameter.
        if (pkValue == 0L) {
            String curPKStr = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_PKValue);
            if (curPKStr == null) {
                curPKStr = "0";
            }
            this.getPageCache().put(CacheKey_PKValue, curPKStr);
            this.getPageCache().put(TEMPLETEID, curPKStr);
        }

    }

    //扩展字段信息
    private Map<String, List<VchTplField>> loadExtFieldInfo() {
        // Loads the extension definitions once per plugin instance from ai_vchtpl_extfield through
        // the business data cache. Each definition becomes a VchTplField whose value depends on a
        // formula, sorted into the head or entry list by tplfieldsort.
        if (this.extFieldMap == null) {
            this.extFieldMap = new HashMap<>();
            Map<Object, DynamicObject> extFields = BusinessDataServiceHelper.loadFromCache("ai_vchtpl_extfield", null);
            List<VchTplField> headList = new ArrayList<>();
            List<VchTplField> entryList = new ArrayList<>();
            for (Map.Entry<Object, DynamicObject> entry : extFields.entrySet()) {
                DynamicObject field = entry.getValue();
                VchTplField tplField = new VchTplField();
                tplField.setValDependFieldType(ValDependFieldType.Formula);
                tplField.setFieldName(field.getString("vchfieldname"));
                String fieldKey = field.getString("tplfieldkey");
                tplField.setTplFieldKey(fieldKey);
                tplField.setTplFieldName(field.getString("tplfieldname"));
                // valueOf throws IllegalArgumentException for a stored sort name that is not a
                // VchTplFieldSort constant, which stops the whole load.
                VchTplFieldSort sort = VchTplFieldSort.valueOf(field.getString("tplfieldsort"));
                tplField.setVchTplFieldSort(sort);
                // Only Head goes to the header list; every other sort value is treated as an entry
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
        // The key sets are rebuilt on every call, even when extFieldMap is already cached, so
        // callers may rely on them being non-null after calling this method.
        List<VchTplField> headField = this.extFieldMap.get("head");
        this.extTplHeadFieldKey = new HashSet<>(headField.size());
        for (VchTplField vchTplField : headField) {
            this.extTplHeadFieldKey.add(vchTplField.getTplFieldKey());
        }
        List<VchTplField> entryField = this.extFieldMap.get("entry");
        this.extTplEntryFieldKey = new HashSet<>(entryField.size());
        for (VchTplField vchTplField : entryField) {
            // Registers "<key>desc" to "<key>" in the shared static mapper, so an extension column
            // is cleared and batch-filled like a built-in one; repeated calls put the same pair
            // again.
            entryDescriptionMapper.put(vchTplField.getTplFieldKey() + DESC_SUFFIX, vchTplField.getTplFieldKey());
            this.extTplEntryFieldKey.add(vchTplField.getTplFieldKey());
        }
        return this.extFieldMap;
    }

	/**
	 * Sets up the model for the mode given by the "status" parameter: a copy when status is COPY
	 * and copyid is set, an existing template when the cached key is non-zero (VIEW or EDIT then
	 * choose the buttons), otherwise a new template for the bill or event given in "number". Any
	 * exception is logged and shown in a confirm whose "closeCurrentPage" callback closes the page
	 * on Cancel. initAutoBalControl runs after the try block in every case.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try
		{

			IDataModel model = this.getModel();
			// The trigger-operation field starts hidden in every mode.
			this.getView().setVisible(Boolean.FALSE, new String[] { "oper" });
			// initialize always stores a value under cache_pkvalue, so the parse has input here.
			Long pkValue = Long.parseLong(this.getPageCache().get("cache_pkvalue"));
			// The list page's chosen organization is kept in the page cache because btnmodify and
			// checkPermission read it later, when the show parameter is no longer consulted.
			String pkListValue = (String)this.getView().getFormShowParameter().getCustomParam("orgfilter");
			this.getPageCache().put("orgfilter", pkListValue);
			Long currentSignOrgId = 0L;
			// New template (key 0): choose the accounting organization before anything that
			// depends on it.
			if (pkValue.longValue() == 0L)
			{
				String orgFilterObjId = (String)this.getView().getFormShowParameter().getCustomParam("createorg");
				// An explicit "createorg" parameter wins over the login organization.
				if ((orgFilterObjId != null) && (orgFilterObjId.trim().length() != 0))
				{
					currentSignOrgId = Long.parseLong(orgFilterObjId);

				} else {
					// Without one, the login organization is used if it is permitted; otherwise
					// the first permitted one. Example: login org 100 and permitted ["200","300"]
					// gives 200.
					RequestContext requestContext = RequestContext.get();
					currentSignOrgId = requestContext.getOrgId();/**获取当前登录组织 */
					List<String> orgIds = getAccountingPerminssionOrg();
					// An empty permission list throws; the catch below logs it and shows the
					// message in the closing confirm.
					if (orgIds == null || orgIds.size() == 0)
											throw new KDBizException(ResManager.loadKDString("当前用户没有取得有权限的组织。",
													"VchTemplateEdit_0", "fi-ai-formplugin", new Object[0]));
									/**如果不包含则表示当前登录组织无权限，设置为第一个。 */
					if (!orgIds.contains(Long.toString(currentSignOrgId)) && (orgIds.size() > 0)) {
												currentSignOrgId = Long.parseLong(orgIds.get(0));
										}
				}
				if (currentSignOrgId.longValue() != 0L) {
					// The "caching" marker makes propertyChanged's createorg case return at once,
					// so setting the default organization neither asks for confirmation nor clears
					// the number. It is removed right after the write.
					this.getPageCache().put("caching", "caching");
					this.getModel().setValue("createorg", currentSignOrgId);
					this.getPageCache().remove("caching");
		/** 获取账簿类型 */
					this.loadBookType();
				}
				// A template that has not been saved cannot be previewed, so preview is hidden and
				// Save is offered.
				this.getView().setVisible(Boolean.FALSE, new String[] { "previewvoucher" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "btnsave" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
				
			}
			// The generation mode combo is filled in every mode before any template values are
			// loaded.
			this.setBuildVchGenCombo();
			String status = (String)this.getView().getFormShowParameter().getCustomParam("status");
			String copyid = (String)this.getView().getFormShowParameter().getCustomParam("copyid");
			MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
			// Copy is checked before the key, so it wins over a non-zero key. The source template
			// is loaded into the model, the number gets a "#" appended so it differs from the
			// original, and ctrlstrategy is cleared so save derives it again.
			if (("COPY".equals(status)) && (StringUtils.isNotBlank(copyid))) {
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(copyid, vchTemplateType);
				this.setTemplateObj(vchTempObj);
				this.getModel().setValue("number", vchTempObj.getString("number") + "#");
				this.getModel().setValue("fdescription", vchTempObj.getString("name"));
				this.getModel().setValue("ctrlstrategy", null);
				// The sort option JSON is restored together with its display text from toString();
				// a blank option leaves both fields as they are.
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
				// VIEW shows Modify unless the page was opened with "isReport", in which case both
				// Save and Modify stay hidden.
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
				// The template is loaded after the buttons are set, so a load failure still leaves
				// the buttons in their view or edit state.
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
				// For a new template "number" holds either a bill form number or "@ai_eventclass"
				// followed by an event class id. Example: "@ai_eventclass12345" marks an event
				// template for class 12345 and stores "ai_eventclass" as the source bill.
				String billNo = (String)this.getView().getFormShowParameter().getCustomParam("number");
				boolean isEvent = billNo.indexOf("@ai_eventclass") == 0;
				model.setValue("isevent", Boolean.valueOf(isEvent));
				if (isEvent) {
					model.setValue("eventclass", Long.valueOf(billNo.substring("@ai_eventclass".length())));
					model.setValue("fsourcebill", "ai_eventclass");
					// Event templates have no upstream bills, so the relation bill and relation
					// field controls are hidden.
					this.getView().setVisible(false, new String[] { "relationbills" });
					this.getView().setVisible(false, new String[] { "recommonfield" });
				} else {
					model.setValue("fsourcebill", billNo);
				}
				// Fills the description from the source name and the first row's explanation,
				// direction, currency and rate.
				this.defaultValueSetting(model);
				this.getView().setVisible(false, new String[] { "belongsource" });
				this.getView().setVisible(false, new String[] { "belongsources" });
				// New templates default to FirstOrder1 with SecondOrder2.
				VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
				op.setFirstOrder1(Boolean.valueOf(true));
				op.setSecondOrder2(Boolean.valueOf(true));
				this.getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
				this.getModel().setValue("newsortorderdesc", op.toString());
			}
			// For each row with an assist setting, caches the set of its item classes under
			// "vch"+rowIndex. receiveAcctsSet and preSetVoucherInfo read these sets to copy assist
			// mappings into new rows, and beforeDoOperation shifts them when a row is deleted.
			DynamicObjectCollection obc = model.getEntryEntity("vchentry");
			if ((obc != null) && (obc.size() > 0)) {
				for (int i = 0; i < obc.size(); i++) {
					String fassts = ((DynamicObject)obc.get(i)).getString("fassts");
					if (StringUtils.isNotBlank(fassts)) {
						VchTplAsst vchTplAsst = (VchTplAsst)SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
						// A row whose JSON parses to nothing or has no item class list gets no
						// cache entry.
						if ((vchTplAsst == null) || (vchTplAsst.getItemClassMaps() == null)) {
							continue;
						}
						List<AbstractVchTplItemMap> itemClassMaps = vchTplAsst.getItemClassMaps();
						if ((itemClassMaps != null) && (itemClassMaps.size() > 0)) {
							// A set, so an item class mapped twice is cached once.
							Set<String> set = new HashSet(16);
							for (AbstractVchTplItemMap map : itemClassMaps) {
								set.add(map.getItemClass());
							}
							this.getPageCache().put("vch" + i, SerializationUtils.toJsonString(set));
						}
					}

				}

			}

			// Combos are filled only after the source bill or event is known, because every list
			// is built from the source entity type.
			this.fillComboBox();

			// For a new template, fillVchDateItems has just stored the source's book date property
			// name under "bookdate"; it becomes the default voucher date expression, so this must
			// stay after fillComboBox.
			if ("NEW".equals(status)) {
				String exp = this.getPageCache().get("bookdate");
				if (StringUtils.isNotBlank(exp)) {
					// Builds one formula row whose expression is the field name and whose
					// translation is the display name, with an empty filter and key 0, and stores
					// the serialized box plus its name as the voucher date.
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
			// The re-trigger operation combo depends on the source bill, which is set by now in
			// every mode.
			this.setReOperCombo();
		} catch (Exception exception) {
				// Any failure above, including the permission error, ends here; the page is not
				// closed automatically, only through the confirm's callback.
				this.logger.error("######## 业务单据生成凭证控制," + exception.getMessage(), exception);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
				this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
			}
			// Runs whether loading succeeded or not, so the amount cells of auto-balance rows are
			// always disabled.
			this.initAutoBalControl();
		}
	

	/**
	 * 设置凭证生成操作下拉框
	 */
	private void setReOperCombo() {
		// Limits the "reoper" combo to the source bill's operations that DapWriteAndBlackOpSetUtil
		// lists as voucher operations, in the order getAllOperationFromBill returns them, and
		// hides the field when the bill has none. Without a source bill nothing changes.
		DynamicObject sourcebill = (DynamicObject) this.getModel().getValue("fsourcebill");
		if (sourcebill == null) {
			return;
		}
		// The source bill's key is its form number, hence the String cast.
		String billtype = (String) sourcebill.getPkValue();
		Map<String, String> buildVoucherOptFromBill = DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billtype);
		if (buildVoucherOptFromBill.isEmpty()) {
			this.getView().setVisible(false, new String[] { "reoper" });
			return;
		}
		List<ComboItem> allOperationFromBill = DapBuildVoucherCommonUtil.getAllOperationFromBill(billtype, true);
		Set<String> keySet = buildVoucherOptFromBill.keySet();

		List<ComboItem> newOperationFromBill = allOperationFromBill.stream()
				.filter(v -> keySet.contains(v.getValue())).collect(Collectors.toList());
		if (!newOperationFromBill.isEmpty()) {
			ComboEdit combo = this.getControl("reoper");
			combo.setComboItems(newOperationFromBill);
			// The first item is preselected in the control, but the model is written only when
			// empty, so a stored operation survives a reload.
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
		// Defaults for a new template: the description from the source bill's name and the
		// defaults of row 0.
		int defIndex = 0;

		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;

		if (sourceBill != null) {
			String name = sourceBill.get("name").toString();
			// The name is cut to 49 characters; a 60-character name keeps its first 49.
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

		// Fills one vchentry row with defaults. The explanation comes from the source's
		// "description" field, then from "remark", which wins when both exist because it is
		// written second; the row above then overrides both when it has an explanation and a
		// description. Debit direction, book currency and a fixed rate of 1 are set in every case.
		// The parameter named vchTemplateType is the source bill type passed by the callers.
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
		// Only rows after the first inherit from the row above; example: a row added as index 3
		// takes row 2's explanation when row 2 has both values.
		Object explanationDesc = defIndex > 0 ? this.getModel().getValue("fexplanationdesc", defIndex - 1) : null;
		Object explanation = defIndex > 0 ? this.getModel().getValue("fexplanation", defIndex - 1) : null;
		if ((explanationDesc != null) && (explanation != null)) {
			this.getModel().setValue("fexplanationdesc", explanationDesc, defIndex);
			this.getModel().setValue("fexplanation", explanation, defIndex);
		}
		String loadKDString = ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin",
				new Object[0]);
		// The direction JSON holds one item with dc "1", the localized debit label as its name and
		// a blank filter; fdcdesc shows the same label.
		String defDcValue = "{\"items\":[{\"filterSet\":{\"exprTran\":\"\",\"description\":{\"zh_CN\":\"\"},\"exprType\":\"Formula\",\"blank\":true,\"localeExprTran\":{\"zh_CN\":\"\"}},\"dc\":\"1\",\"dcName\":\""
				+ loadKDString + "\"}]}";
		this.getModel().setValue("fdcvalue", defDcValue, defIndex);
		this.getModel().setValue("fdcdesc", loadKDString, defIndex);
		// "@bookCurrencyID" stands for the account book's own currency; other currency values come
		// from the source bill fields listed by fillCurrencyItems.
		this.getModel().setValue("foricurrency", "@bookCurrencyID", defIndex);
		// The legacy frate and its description are set to 1, and the current fratenew holds a
		// serialized fixed rate of "1" named "1".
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
		// Disables the amount description cells on every auto-balance row, so their amounts are
		// left to the system; autoBalChangeEvent keeps this in step when the flag changes later.
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("vchentry");
		for (int rowindex = 0; rowindex < count; rowindex++) {
			// The unboxing assumes fautobal holds a Boolean on every row.
			boolean isAutoBal = ((Boolean) model.getValue("fautobal", rowindex)).booleanValue();
			this.getView().setEnable(Boolean.valueOf(!isAutoBal), rowindex,
					new String[] { "foriamountdesc", "flocalamountdesc" });
		}
	}

	/**
	 * 加载账簿类型
	 */
	private void loadBookType() {
		// Chooses the first book type the organization may use and derives the account table and
		// voucher type from it. When AccSysUtil returns null, the first bd_accountbookstype row
		// with accounttype "1" is used; an empty list leaves booktype unchanged.
		Long orgId = (Long) this.getModel().getValue("createorg_id");
		List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(orgId));
		if (bookTypeIds != null) {
			if (bookTypeIds.size() > 0) {
				Long bookTypeID = bookTypeIds.get(0);
				// booktype is a multi-select basedata field, so a one-element id array is written.
				this.getModel().setValue("booktype", new Long[] { bookTypeID });
				List<Long> bookTypes = new ArrayList(1);
				bookTypes.add(bookTypeID);
				this.bookTypeChange(bookTypes);
			}
		} else {
			DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype", "id",
					new QFilter[] { new QFilter("accounttype", "=", "1") });
			// The fallback takes the first query row and assumes at least one exists.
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
		// Offers a single generation mode, AFTER, selects it and writes it to the model;
		// afterBindData then disables the field.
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
		// Returns the organization ids the user may create templates for: the "permOrgs" JSON list
		// passed by the list page, or, when it is missing or "[]", the ids of AccSysUtil's
		// accounting organization combo items checked for NEW permission.
		String permOrgs = (String) this.getView().getFormShowParameter().getCustomParam("permOrgs"); /**页面传递的当前用户有权限的组织 */
		if ((!StringUtils.isNotEmpty(permOrgs)) || (permOrgs.equals("[]"))) {
			List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("ai_vchtemplate", false, PermissonType.NEW);
			List<String> accOrgIdList = new ArrayList(comboItems.size());
			for (ComboItem cb : comboItems) {
				accOrgIdList.add(cb.getValue());
			}
			return accOrgIdList;
		}
		// The JSON list is returned as parsed; callers treat its elements as id strings.
		return (List) SerializationUtils.fromJsonString(permOrgs, List.class);
	}

	/**
	 * After binding, narrows the organization F7 to permitted ids, disables assist settings on
	 * rows whose account is read from a source field, shows either the event class or the source
	 * bill, and locks the generation mode.
	 */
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
			if (!StringUtils.isEmpty(acctName)) {
				acctName = acctName.trim();
				// The account description starts with one of these function names when the account
				// is taken from a source bill property; assist settings are then disabled for the
				// row. indexOf(...) == 0 is a prefix test after trimming.
				boolean asstDescDisabled = (acctName.indexOf("GetSourceBillVCPropertyValue(") == 0)
						|| (acctName.indexOf("GetSourceBillPropertyValue(") == 0);
				this.getView().setEnable(Boolean.valueOf(!asstDescDisabled), row,
						new String[] { "fasstdesc", "fassts" });
			}
		}
		// Event templates show the event class read-only and hide the source bill; bill templates
		// hide the event class.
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
		// Converts the id strings to a Long set, mapping a null id to 0, and replaces any existing
		// F7 filters on createorg with one "id in" filter.
		Set<Long> longIds = (Set) ids.stream().map(id -> Long.valueOf(id == null ? "0" : id))
				.collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", longIds);
		BasedataEdit acctorg = (BasedataEdit) this.getControl("createorg");
		List<QFilter> oldFilters = acctorg.getQFilters();
		if (oldFilters != null) {
			// The existing list is cleared and refilled, so earlier filters on the control do not
			// stay.
			oldFilters.clear();
			oldFilters.add(qFilter);
			acctorg.setQFilters(oldFilters);
		} else {
			acctorg.setQFilter(qFilter);
		}
	}



    /**
     * Opens the dialog that belongs to the clicked control.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        // Ensures the extension key sets exist before the branches below test them.
        loadExtFieldInfo();

        String key = ctlSource.getKey();
        // Keys that are not header properties are row fields; for them the "isvoucherentry" flag
        // is set to "true" so that getSourceTuple resolves the row's own source on its next call.
        // Header keys store "".
        DynamicProperty property = this.getModel().getDataEntityType().getProperty(key);
        getPageCache().put("isvoucherentry", property != null ? "" : "true");

        // replace removes every occurrence of "desc": "abcdesc" becomes "abc", matching an
        // extension key.
        String nodescKey = key.replace("desc", "");
        // Order matters: the built-in amount, quantity and price fields are tested before the
        // extension key sets, so an extension key cannot take over one of them.
        if (ctlSource.getKey().equalsIgnoreCase("foriamountdesc")) {
            showFormulaForm("vchentry", "foriamount", "foriamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("flocalamountdesc")) {
            showFormulaForm("vchentry", "flocalamount", "flocalamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("quantitydesc")) {
            showFormulaForm("vchentry", "quantity", "quantitydesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("pricedesc")) {
            showFormulaForm("vchentry", "price", "pricedesc", "isAmount");
        } else if (extTplHeadFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, (String) getPageCache().get("fdcvalue"));
        } else if (extTplEntryFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, getFieldBySrcType("fdcvalue"));
        } else if (ctlSource.getKey().equalsIgnoreCase("fbillfilterdesc")) {
            showConditionForm("bizgroupentry", "fbillfiltercontext", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fdatascopedesc")) {
            showConditionForm("vchentry", "fdatascope", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("conditiondesc")) {
            showConditionForm(null, "condition", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fexplanationdesc")) {
            showExpressionSetForm("vchentry", "fexplanation", "fexplanationdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbusinessnumdesc")) {
            showExpressionSetForm("vchentry", "fbusinessnum", "fbusinessnumdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("freferencedesc")) {
            showExpressionSetForm("freference", "freferencedesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fmatchfieldname")) {
            showExpressionForMatch("fmatchfieldkey", (String) getPageCache().get("flocalamount"), "fmatchfieldname");
        } else if (ctlSource.getKey().equalsIgnoreCase("expiredatedesc")) {
            showExpireDateSet("expiredate", "expiredatedesc", true);
        } else if (ctlSource.getKey().equalsIgnoreCase("fvoucherdatedesc")) {
            showExpireDateSet("fvoucherdate2", "fvoucherdatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbizDatedesc")) {
            showExpireDateSet("fbizDate2", "fbizDatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fratedesc")) {
            showForm("ai_vchtemplate_rate", "fratenew", "fratedesc");
        } else if (ctlSource.getKey().equalsIgnoreCase("fdcdesc")) {
            showVchDc();
        } else if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) {
            showAcctsSetForm();
        } else if ("recommonfield".contains(nodescKey)) {
            showReCommonField();
        } else if (key.equalsIgnoreCase("fvchtypedesc")) {
            showVchGroupSet();
        } else if (ctlSource.getKey().equalsIgnoreCase("cashflowdesc")) {
            showCashflowForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) {
            showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcreatordesc")) {
            showCreatorForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("mainfasstdesc")) {
            showMainAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("measureunitdesc")) {
            showMeasureUnitForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("entrymergeoptiondesc")) {
            showEnryMergeOption();
        } else if ("commonfield".contains(nodescKey)) {
            this.showCommonField();
        } else if (ctlSource.getKey().equalsIgnoreCase("newsortorderdesc")) {
            showNewSortOption();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcomassistdesc")) {
            showComAssistForm();
        }
    }

    private void showComAssistForm() {
        // Opens the common assist dialog for the current row with its current values, the account
        // table and the organization. getFormShowParameter throws when there is no source bill, so
        // nothing opens then.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_comassist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        Object comassist = this.getModel().getValue("fcomassist", rowIndex);
        Object comassistdesc = this.getModel().getValue("fcomassistdesc", rowIndex);

        showParameter.setCustomParam("fcomassist", comassist);
        showParameter.setCustomParam("fcomassistdesc", comassistdesc);
        showParameter.setCustomParam("accounttableid", this.getModel().getValue("faccttableid_id"));
        showParameter.setCustomParam("orgId", this.getModel().getValue("createorg_id"));
        // readSourceBill must run before "event" is read: for event templates it is what stores
        // "event"="true".
        String id = readSourceBill();
        String stringId = getCurrentryRowEntityName(rowIndex);
        String event = getPageCache().get("event");

        // The event flag is handed to the dialog and removed, so the next dialog does not inherit
        // it unless readSourceBill sets it again.
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            getPageCache().remove("event");

        }
        // "build" is the row's own relation entity when it differs from the main source, otherwise
        // the main source.
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            showParameter.setCustomParam("build", id);
        } else {
            showParameter.setCustomParam("build", stringId);
        }

        // The callback key "ai_comassist" is the dialog's form id, which closedCallBack matches
        // before the preview branch.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_comassist");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Opens a modal dialog (used for the rate) for the current vchentry row. It needs a source
     * bill, passes the field's value, a book currency flag and the row's dialog cache, and sets
     * the callback key to callbackKey.
     */
    private void showForm(String formId, String field, String callbackKey) {
        DynamicObject sourcebill = (DynamicObject) getModel().getValue("fsourcebill");
        if (sourcebill == null) {
            getView().showMessage(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", getModel().getValue(field));
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String currency = (String) this.getModel().getValue("foricurrency", rowIndex);
        // The dialog is told whether the row uses the book currency; rateChangeEvent rejects a
        // fixed rate of "1" for other currencies.
        boolean isBookCurrency = "@bookCurrencyID".equalsIgnoreCase(currency);
        showParameter.setCustomParam("isBookCurrency", isBookCurrency);
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        // The button key joins form id and callback key, e.g. "ai_vchtemplate_rate-fratedesc".
        showParameter.setCustomParam("ai_button_key", formId + "-" + callbackKey);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackKey);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }


    /**
     * "分录合并规则"选择函数
     */
    private void showEnryMergeOption() {
        // Opens the entry merge option dialog with the stored option JSON; it uses a plain show
        // parameter, so no source bill is needed.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_entrymergeoption");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("entrymergeoption");
        showParameter.setCustomParam("entrymergeoption", vchDcJson);
        CloseCallBack closeCallBack = new CloseCallBack(this, "entrymergeoptiondesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showNewSortOption() {
        // Opens the sort option dialog with the stored JSON under "entrynewsortorderoption";
        // receiveNewSortOption handles the result.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_newsortorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("newsortorder");
        showParameter.setCustomParam("entrynewsortorderoption", vchDcJson);
        CloseCallBack closeCallBack = new CloseCallBack(this, "newsortorderdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    private void showCashflowForm() {
        // Opens the cash flow dialog for the current row with its stored setting, the organization
        // and the row cache; it needs a source bill.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_cashflowitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchCashflowJson = (String) this.getModel().getValue("cashflowvalue", rowIndex);
        showParameter.setCustomParam("vchcashflowset", vchCashflowJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_cashflowitem" + "-" + "cashflowdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "cashflowdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showCreatorForm() {
        // Opens the creator setting dialog for the header value; "isHead" tells the dialog it
        // edits the header, and no row cache is passed.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchcreatorset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchMeasureUnitJson = (String) this.getModel().getValue("fcreator");
        showParameter.setCustomParam("vchcreatorset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        showParameter.setCustomParam("isHead", true);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fcreatordesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showMeasureUnitForm() {
        // Opens the measure unit dialog for the current row in the same way as the cash flow
        // dialog.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchmeasureunit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchMeasureUnitJson = (String) this.getModel().getValue("measureunitvalue", rowIndex);
        showParameter.setCustomParam("vchmeasureunitset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmeasureunit" + "-" + "measureunitdesc");
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "measureunitdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showVchDc() {
        // Opens the debit/credit direction dialog for the current row with the stored direction
        // JSON.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_dcset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchDcJson = (String) this.getModel().getValue("fdcvalue", rowIndex);
        showParameter.setCustomParam("vchdcset", vchDcJson);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        //将缓存数据传到函数界面
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_dcset" + "-" + "fdcdesc");
        CloseCallBack closeCallBack = new CloseCallBack(this, "fdcdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Routes a closed dialog's result to the receiver that matches its action id, the callback key
     * set by the method that opened it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId;
        // Extension key sets must exist before the extension branches below are tested.
        loadExtFieldInfo();
        actionId = closedCallBackEvent.getActionId();
        // Strips "desc" from the action id to compare it with extension keys.
        String nodescActionId = actionId.replace("desc", "");
        // 凭证分组
        if ("fvchtypedesc".equalsIgnoreCase(actionId)) {
            receiveVchGroupSet(closedCallBackEvent);
            //单据范围设置
        } else if ("fbillfiltercontext".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "bizgroupentry", "fbillfiltercontext", "fbillfilterdesc");
            // 会计科目
        } else if ("faccountdesc".equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
            //核算维度
        } else if ("fasstdesc".equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
            //外币金额
        } else if ("foriamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "foriamount", "foriamountdesc");
        } else if ("quantitydesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "quantity", "quantitydesc");
        } else if ("pricedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "price", "pricedesc");
            //本位币金额
        } else if ("flocalamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "flocalamount", "flocalamountdesc");
            //摘要
        } else if ("fexplanationdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fexplanation", "fexplanationdesc");
        } else if ("fbusinessnumdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fbusinessnum", "fbusinessnumdesc");
            // 引用
        } else if ("freferencedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "freference", "freferencedesc");
            //分录取数规则
        } else if ("fdatascope".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "vchentry", "fdatascope", "fdatascopedesc");
        } else if ("fdcdesc".equalsIgnoreCase(actionId)) {
            receiveDcSet(closedCallBackEvent);
        } else if ("cashflowdesc".equalsIgnoreCase(actionId)) {
            receiveCashflow(closedCallBackEvent);
        } else if ("measureunitdesc".equalsIgnoreCase(actionId)) {
            receiveMeasureUnit(closedCallBackEvent);
        } else if ("fcreatordesc".equalsIgnoreCase(actionId)) {
            receiveCreator(closedCallBackEvent);
        } else if ("condition".equalsIgnoreCase(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("condition", "");
                this.getModel().setValue("conditiondesc", "");
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue("condition", retData.getDataStr());
                // The description falls back to the expression translation when the localized
                // description is blank.
                String dsp = filterObj.getDescription().toString();
                if (StringUtils.isBlank(dsp)) {
                    dsp = filterObj.getExprTran();
                }
                this.getModel().setValue("conditiondesc", dsp);
            }
        } else if ("fmatchfieldname".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "fmatchfieldkey", "fmatchfieldname");
        } else if ("entrymergeoptiondesc".equals(actionId)) {
            receiveEntryMergeOption(closedCallBackEvent);
        } else if ("expiredatedesc".equalsIgnoreCase(actionId)) {
            receiveExpireDate(closedCallBackEvent, "expiredate", "expiredatedesc", true);
        } else if ("fvoucherdatedesc".equalsIgnoreCase(actionId)) {
            receiveExpireDate(closedCallBackEvent, "fvoucherdate2", "fvoucherdatedesc", false);
        } else if ("fbizDatedesc".equalsIgnoreCase(actionId)) {
            receiveExpireDate(closedCallBackEvent, "fbizDate2", "fbizDatedesc", false);
        } else if ("mainfasstdesc".equalsIgnoreCase(actionId)) {
            receiveMainAsstsSet(closedCallBackEvent);
        } else if ("fratedesc".equals(actionId)) {
            rateChangeEvent(closedCallBackEvent);
        } else if (extTplHeadFieldKey.contains(nodescActionId)) {
            receiveExpressionSet(closedCallBackEvent, nodescActionId, actionId);
        } else if (extTplEntryFieldKey.contains(nodescActionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", nodescActionId, actionId);
        } else if ("commonfield".contains(nodescActionId)) {
            this.receiveCommonSet(closedCallBackEvent);
        } else if ("recommonfield".contains(nodescActionId)) {
            this.receiveCommonSetcol(closedCallBackEvent);
        } else if ("newsortorderdesc".equals(actionId)) {
            this.receiveNewSortOption(closedCallBackEvent);
        } else if ("ai_comassist".equals(actionId)){
            this.receiveComAssits(closedCallBackEvent);
        }else if (actionId.equals("select_previewbill")) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (data != null) {
                VchTempletePreVoucher.preViewVoucherUseSelect(this.getView(), this.getPageCache().get("cache_pkvalue"), data.getPrimaryKeyValues()[0]);
            }
        }
    }

    /**
     * Stores the common assist result. A null or empty result changes nothing; a result made only
     * of whitespace clears both fields. Otherwise the description comes from the parsed
     * VchTplComAssist and the raw JSON is stored.
     */
    private void receiveComAssits(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcomassistdesc", "");
                this.getModel().setValue("fcomassist", "");
            } else {
                VchTplComAssist vchTplComAssist = (VchTplComAssist) SerializationUtils.fromJsonString(returnStr, VchTplComAssist.class);
                String desc = vchTplComAssist.getDesc();
                this.getModel().setValue("fcomassistdesc", desc);
                this.getModel().setValue("fcomassist", returnStr);
            }
        }
    }

    /**
     * Stores the creator setting the same way: whitespace clears, other text is parsed for its
     * description and kept as JSON.
     */
    private void receiveCreator(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcreator", "");
                this.getModel().setValue("fcreatordesc", "");
            } else {
                VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(returnStr, VchTplCreator.class);
                String desp = vchTplCreator.getDescription();
                this.getModel().setValue("fcreator", returnStr);
                this.getModel().setValue("fcreatordesc", desp);
            }
        }
    }



	/**
	 * Applies the rate dialog's result to the current row. The description and setting are written
	 * before the row index is checked; an out-of-range row skips only the currency check and the
	 * cache update.
	 */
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
			if (rowindex < 0 || rowindex >= count)
				return;

			// A fixed rate of "1" is rejected for a row whose currency is not the book currency: a
			// tip is shown and all three rate fields of the row are cleared, with
			// IsPropertyChanged off so the frate write does not run the legacy check again.
			if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
				String currency = (String)getModel().getValue("foricurrency",rowindex);
				if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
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
				EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey,retData);
			} else {
				EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
			}
		}
	}
	
	/**
	 * Stores the merge option: null means the dialog was closed without a result, blank clears,
	 * other text is kept with its toString() as description.
	 */
	private void receiveEntryMergeOption(ClosedCallBackEvent closedCallBackEvent) {
		String str = (String)closedCallBackEvent.getReturnData();
		if(str != null){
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
	
	/**
	 * Same handling for the sort option returned by the sort dialog.
	 */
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
	
	/**
	 * Stores the cash flow setting for the current row and builds its description.
	 */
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
				// The new descriptions are preferred: constant and supplementary descriptions
				// joined with ",", or whichever is set. Example: "A" and "" give "A"; "A" and "B"
				// give "A,B". When both are empty, the older description fields are used the same
				// way.
				String str = StringUtils.isEmpty(cashflow.getNewconstdesc()) ? cashflow.getNewsuppcfitemdesc() : StringUtils.isEmpty(cashflow.getNewsuppcfitemdesc()) ? cashflow.getNewconstdesc() : cashflow.getNewconstdesc() +","+ cashflow.getNewsuppcfitemdesc();
				if (StringUtils.isEmpty(str)) {
					str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription() : StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription() : cashflow.getDescription() +","+cashflow.getSupdescription();
				}
				getModel().setValue("cashflowdesc", str, row);
				
				// The row cache keeps the dialog data only when some description was found.
				if (StringUtils.isEmpty(str))
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
				else 
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey,retData);
			}
		}
	}

	/**
	 * Stores the measure unit setting. Only a non-empty result is handled; whitespace clears. The
	 * row cache is kept only when the unit comes from a source field.
	 */
	private void receiveMeasureUnit(ClosedCallBackEvent closedCallBackEvent) {
		String returnStr = (String)closedCallBackEvent.getReturnData();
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
	
	/**
	 * Stores the debit/credit setting of the current row. An empty item list clears both fields
	 * and the cache.
	 */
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
				if (vchTempDcs.getItems().size() == 0) {					
					getModel().setValue("fdcvalue", "", row);
					getModel().setValue("fdcdesc", "", row);	
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey,retData);
				} else {
					// Non-empty direction names are joined with "/": "Debit" and "Credit" give
					// "Debit/Credit"; unnamed items are skipped without adding a separator.
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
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
	
	/**
	 * Handles the toolbar buttons: new, save, preview, close and modify.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("btnnew".equalsIgnoreCase(key)) {
			newTemplate();
		} else if ("btnsave".equalsIgnoreCase(key)) {
			// With relation bills chosen, every row must name the bill it belongs to before
			// saving.
			boolean checkMultiRelationBillBelongsources  =checkMultiRelationBillBelongsources();
			if(!checkMultiRelationBillBelongsources){
				checkErrorVchtemplateToSave(ResManager.loadKDString("存在分录行的分录所属为空，请选择分录所属单据值。", "VchTemplateEdit_40",
                        "fi-ai-formplugin", new Object[0]));
				return;
			}
			save();
			// The value returned to the parent page is set even when save stopped on a validation
			// message.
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
			// The lock is released only when the holder recorded for the template is the current
			// user, so closing a page opened by someone else leaves their lock alone.
			if (StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
	            HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
	            if (!map.isEmpty() && StringUtils.isNotBlank(map.get("id"))) {
	                if (Long.parseLong(map.get("id")) == ContextUtil.getUserId()) {
	                    releaseLock(templeteId);
	                }
	            }				
			}
		} else if ("btnmodify".equals(key)) {
			// Modify needs the functional permission for the organization chosen on the list page,
			// then the data rule permission for this template id.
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
			// The list page must have passed an organization; without it the tip is shown and
			// nothing else happens.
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
				// Only templates created by the organization chosen on the list page can be
				// modified here.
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
					// requireMutex returns the ids it locked; an empty set means another user
					// holds the lock, and that user's name from getPseron is shown. The meaning of
					// 60 is defined by MutexVchTempleteUtil.
					lockIDs = MutexVchTempleteUtil.requireMutex("ai_vchtemplete", set, 60);
					if(lockIDs.isEmpty()){
						HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
						String name = map.isEmpty() ? "" : map.get("name");	
						this.getView().showConfirm(
								String.format(
										ResManager.loadKDString("%s正在编辑，请稍后再试或联系系统管理员。", "VchTemplateConfigsListPlugin_44",
												"fi-ai-formplugin", new Object[0]),name),MessageBoxOptions.OK);
					}else{//获取锁成功，隐藏修改按钮
						// With the lock taken, Modify is replaced by Save.
						this.getView().setVisible(false, "btnmodify");
						this.getView().setVisible(true, "btnsave");
					}
					
				} catch (Exception e) {
					// On failure, any ids already locked are released in a new transaction; if
					// releasing throws, that transaction is marked for rollback.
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
	 * Returns false when relation bills are chosen and any vchentry row has a blank
	 * "belongsources"; with no relation bills every row passes.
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
	/**
	 * Handles a currency change on a row. The new value is checked against the row's cached dialog
	 * data by EntityFieldUtil.validateDiffEntry; a failed check restores the old value between
	 * beginInit and endInit and shows the message. The rate of the changed row is then reset to
	 * match the currency.
	 */
	private void checkEntryData(ChangeData data) {
		DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
		String entitynumber = null == bill ? null : bill.getString("number");

		int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
		// The form id for the check joins the field and the row index, e.g.
		// "vchentry-foricurrency2".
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

		// Book currency gets a fixed rate of "1"; any other currency gets "@autoCal", named with
		// the localized book default rate label.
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


    /**
     * 分录关联显示
     */
    /**
     * 基本信息关联显示
     */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to field changes. Each case keeps dependent fields in step, and the block at the
        // end clears a value whenever its description is emptied.
        super.propertyChanged(e);
        // Only the first entry of the change set is handled.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();

        switch (propName) {
            case "fsourcebill" :
                fillComboBox();
                break;
            case "booktype" : {

                // "bookTypeCaching" is set while confirmCallBack restores the old book types after
                // Cancel, so that write does not ask again.
                if ("true".equals(getPageCache().get("bookTypeCaching"))) {
                    return;
                }
                DynamicObjectCollection oldTypes = (DynamicObjectCollection)data.getOldValue();
                DynamicObjectCollection bookTypes = (DynamicObjectCollection)data.getNewValue();
                DynamicObject dynamic = (DynamicObject)this.getModel().getValue("faccttableid");
                // Nothing is checked until old and new book types and a non-zero account table
                // exist.
                if (null == oldTypes || null == bookTypes || null == dynamic || (long)dynamic.getPkValue() == 0L) {
                    return;
                }
                List<Long> bookTypeIds = new ArrayList<Long>(bookTypes.size());
                for (final DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                List<Long> oldTypeIds = new ArrayList<Long>(oldTypes.size());
                for (final DynamicObject bookType : oldTypes) {
                    oldTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // The old book type ids are cached so the Cancel branch of "switchbooktype" can
                // restore them.
                this.getPageCache().put("pagebooktype", SerializationUtils.toJsonString(oldTypeIds));
                DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
                // If a book of the organization with the new types still uses the current account
                // table, nothing is asked. Otherwise a Yes/No/Cancel confirm follows: Yes clears
                // the table-dependent fields, No deletes all rows, and both clear the account
                // table.
                boolean flag = this.hasSameBook((Long)org.getPkValue(), dynamic, bookTypeIds);
                if (!flag) {
                    this.getView()
                        .showConfirm(ResManager.loadKDString("账簿类型切换将改变科目表，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_90", "fi-ai-formplugin", new Object[] {}), "",
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("switchbooktype", this), this.getParamMap());
                }
                break;
            }
            case "buildvchgen" :
                //当收付款凭证生成/冲销时期选择“事后”时，凭证操作字段隐藏
                if (BuildVchGenType.AFTER.getValue().equals(data.getNewValue())) {
                    getView().setVisible(Boolean.FALSE, "oper");
                } else {
                    getView().setVisible(Boolean.TRUE, "oper");
                }
                break;
            // The "caching" marker is set by code that writes the organization itself (defaults,
            // resetOrg), and the change is ignored then.
            case "createorg" : {
                //防止又触发propertyChanged
                if ("caching".equals(getPageCache().get("caching"))) {
                    return;
                }
                // Marks the template as moved to another organization; save then builds a new
                // template object.
                getPageCache().put("isSwitchingOrg", "true");

                DynamicObject oldOrg = (DynamicObject)data.getOldValue();
                DynamicObject newOrg = (DynamicObject)data.getNewValue();
                // Clearing the organization is not allowed; the old value is written back.
                if (null == newOrg) {
                    resetOrg(oldOrg);
                    return;
                }
                if (oldOrg != null && newOrg.getPkValue().equals(oldOrg.getPkValue())) {
                    break;
                }
                // 缓存原组织和新组织
                this.getPageCache().put("oldOrg", null == oldOrg ? "0" : oldOrg.getPkValue().toString());
                this.getPageCache().put("newOrg", newOrg.getPkValue().toString());
                //判断用户组织权限
                if (!checkAddPermission((Long)newOrg.getPkValue())) {
                    resetOrg(oldOrg);
                    this.getView()
                        .showMessage(ResManager.loadKDString("当前用户没有新增权限。",
                            "VchTemplateConfigsListPlugin_5", "fi-ai-formplugin", new Object[] {}));
                    return;
                }
                // When the new organization has a book on the current account table, only the
                // number and description are cleared; otherwise the user chooses what to clear.
                boolean hasAccount = this.hasAccountBook((Long)newOrg.getPkValue());
                if (!hasAccount) {
                    this.getView()
                        .showConfirm(ResManager.loadKDString("核算组织切换，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_92", "fi-ai-formplugin",  new Object[] {}), "",
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("switchmainorg", this), this.getParamMap());

                } else {
                    getModel().setValue("number", null);
                    getModel().setValue("fdescription", null);
                }
                break;
            }
            case "conditiondesc" : {
                if (null == data.getNewValue() || "".equals(data.getNewValue())) {
                    getModel().setValue("condition", "");
                    getModel().setValue("conditiondesc", "");
                }
                break;
            }
            case "freferencedesc" : {
                if (null == data.getNewValue() || "".equals(data.getNewValue())) {
                    getModel().setValue("freference", "");
                    getModel().setValue("freferencedesc", "");
                }
                break;
            }
            // Handles an account table change. When either side is null, the common assist fields
            // of every row are cleared and their visibility follows the new table. When the new
            // table equals the cached "oldacctable", as after the Cancel branch of "acctable"
            // writes the old table back, nothing is asked.
            case "faccttableid": {
                DynamicObject oldValue = (DynamicObject)data.getOldValue();
                String oldTable = getPageCache().get("oldacctable");
                DynamicObject newValue = (DynamicObject)data.getNewValue();

                if (null == oldValue || null == newValue || Objects.equals(oldTable, newValue.getPkValue() + "")) {
                    if (null == oldValue && null != newValue || null != oldValue && null == newValue) {
                        IDataModel model = getModel();

                        int count = getModel().getEntryRowCount("vchentry");
                        for (int i = count - 1; i >= 0; i--) {
                            model.setValue("fcomassist", "", i);
                            model.setValue("fcomassistdesc", "", i);
                        }
                        Long acctId = 0L;
                        if (null != newValue) {
                            acctId = Long.parseLong(newValue.getPkValue().toString());
                        }
                        this.visableComassistField(acctId);

                    }
                    break;
                }
                // The old table is cached before asking, so Cancel can restore it and the
                // restoring write is recognized above. Example: switching A to B asks and caches
                // A; Cancel writes A back, which matches the cache and passes silently.
                this.getPageCache().put("oldacctable", oldValue.getPkValue() + "");
                this.getPageCache().put("newacctableId", newValue.getPkValue().toString());
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("科目表切换，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_93", "fi-ai-formplugin", new Object[] {}),
                        "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("acctable", this), this.getParamMap());

                break;
            }
            // The legacy rate combo is checked unless this plugin is itself writing frate.
            case "frate" : // 汇率
                if (IsPropertyChanged) {
                    rateChangeEvent(data);
                }
                break;
            case "fautobal" : // 自动平衡
                autoBalChangeEvent(data);
                break;
            // Main assist settings depend on the cash flow item, so they are cleared whenever
            // hasChangeMainCfItem reports a change.
            case "cashflowvalue" : // 现金流量改变事件
                if (hasChangeMainCfItem(data)) {
                    getModel().setValue("mainfasstdesc", "", currentRow);
                    getModel().setValue("mainfassts", "", currentRow);
                }
                break;
            // When the account setting really changes, the row's assist fields are cleared.
            // receiveAcctsSet and preSetVoucherInfo then rebuild them using either the "isAdd"
            // marker (no previous account) or the previous fassts JSON cached here.
            case "faccounts": // 科目改变事件
                if (isNotSame(data)) {
                    if (null == data.getOldValue()) {
                        getPageCache().put("isAdd", "true");
                    } else {
                        // The previous assist JSON is read before the row fields are cleared
                        // below.
                        String fassts = (String)getModel().getValue("fassts");
                        getPageCache().put("fassts", fassts);
                    }
                    getModel().setValue("fasstdesc", "", currentRow);
                    getModel().setValue("fassts", "", currentRow);
                }
                break;
            case "foricurrency": // 原币币别
                checkEntryData(data);
                break;
            // A chosen relation source fills the belongsource combo; clearing it deletes every row
            // whose belongsource is not the main source bill and clears the common field.
            case "relationsource": {
                Object relation = data.getNewValue();
                // 来源单据切换，前置依赖单据类型全部删除
                if (relation != null) {
                    setRelationVoucher(((DynamicObject)relation).getString("id"));
                } else {
                    removeRelationEntry(Boolean.FALSE,
                        k -> (Boolean)!getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
                    getModel().setValue("commonfield", "");
                    getModel().setValue("commonfielddesc", "");

                }
                break;
            }
            // Clearing the relation bills deletes rows that belong to another bill, blanks the
            // belongsources of the rest and clears the relation field mapping.
            case "relationbills": {
                Object relations = data.getNewValue();
                // 来源单据切换，前置依赖单据类型全部删除
                if (relations != null && !((DynamicObjectCollection)relations).isEmpty()) {
                    setRelationVouchers((DynamicObjectCollection)relations, true);
                } else {
                    removeRelationsEntry(Boolean.FALSE,
                        k -> StringUtils.isNotBlank(k.getString("belongsources")) ? (Boolean)!getModel()
                            .getValue("fsourcebill_id").equals(k.getString("belongsources")) : false);
                    getModel().setValue("recommonfield", "");
                    getModel().setValue("recommoninfo", "");

                }
                break;
            }
            // A blank relation field also clears the mapping info it describes.
            case "recommonfield": {
                Object recommonfield = data.getNewValue();
                if (StringUtils.isBlank(recommonfield)) {
                    getModel().setValue("recommonfield", "");
                    getModel().setValue("recommoninfo", "");
                }
                break;
            }
            // A row moved to a different owning bill has its settings cleared, whether the old
            // value was blank or another bill; preSetVoucherInfo then may fill presets for the new
            // owner.
            case "belongsources": {
                DynamicObject bill = (DynamicObject)getModel().getValue("fsourcebill");
                String billid = bill.getString("id");
                Object newValueStr = data.getNewValue();
                Object oldValueStr = data.getOldValue();
                if (StringUtils.isBlank(oldValueStr)) {
                    if (!newValueStr.equals(billid)) {
                        clearData(data.getRowIndex());
                    }
                } else {
                    if (!newValueStr.equals(oldValueStr)) {
                        clearData(data.getRowIndex());
                    }
                }
                preSetVoucherInfo(data);
                break;
            }
            // Entering an amount by hand turns auto-balance off for the row.
            case "foriamount":{
                changeAutoBal(data);
                break;
            }
            case "flocalamount":{
                changeAutoBal(data);
                break;
            }
            default :
                break;
        }
        // 只要是control的desc结尾的，表示是要清空的
        if (propName.endsWith("desc")) {
            String description = (String)data.getNewValue();
            // 判断entryDescriptionMapper和baseInfoDescriptionMapper里面是否存在
            if (StringUtils.isEmpty(description) && entryDescriptionMapper.containsKey(propName)) {
                getModel().setValue(entryDescriptionMapper.get(propName), "", data.getRowIndex());
            }
            if (StringUtils.isEmpty(description) && baseInfoDescriptionMapper.containsKey(propName)) {
                getModel().setValue(baseInfoDescriptionMapper.get(propName), "");
            }
            // 判断是否是外挂的字段
            String prop = propName.replace("desc", "");
            if (StringUtils.isEmpty(description) && extTplHeadFieldKey != null
                && extTplHeadFieldKey.contains(prop)) {
                getModel().setValue(prop, "");
            }
            if (StringUtils.isEmpty(description) && extTplEntryFieldKey != null
                && extTplEntryFieldKey.contains(prop)) {
                getModel().setValue(prop, "", data.getRowIndex());
            }
        }
    }

    private void changeAutoBal(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        if ((StringUtils.isBlank(oldValue) || "@autoCal".equals(oldValue)) && StringUtils.isNotBlank(newValue)) {
            getModel().setValue("fautobal", Boolean.valueOf(false), row);
        }
    }

    /**
     * Returns whether the new organization has an account book on the current account table. With
     * no table it returns false. The book types checked are those the organization may use, else
     * the template's own book types, else the first bd_accountbookstype row with accounttype "1".
     */
    private boolean hasAccountBook(Long newOrg) {
        DynamicObject dynamic = (DynamicObject)this.getModel().getValue("faccttableid");
        if (null == dynamic || (long)dynamic.getPkValue() == 0L) {
            return false;
        }
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(newOrg));
        if (bookTypeIds == null || bookTypeIds.isEmpty()) {
           DynamicObjectCollection bookTypes =(DynamicObjectCollection)this.getModel().getValue("booktype");
            bookTypeIds = new ArrayList<Long>(5);
            if (bookTypes != null && !bookTypes.isEmpty()) {
                for (final DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
            }else{
                DynamicObjectCollection  booktypes = QueryServiceHelper.query("bd_accountbookstype", "id", new QFilter[] {new QFilter("accounttype", "=", "1")});

                Long  bookTypeId= ((DynamicObject) booktypes.get(0)).getLong("id");
                bookTypeIds.add(bookTypeId);
            }
        }
        boolean flag = hasSameBook(newOrg,dynamic, bookTypeIds);
        return flag;
    }


    /**
     * True when any gl_accountbook of the organization with one of the given book types has the
     * given account table; false when none is found.
     */
    private boolean hasSameBook(Long newOrg,DynamicObject dynamicObject, List<Long> bookTypeIds) {
        DynamicObjectCollection book = this.loadBook(bookTypeIds, newOrg);
        if (null != book && !book.isEmpty()) {
            for (final DynamicObject dynamic : book) {
                if (null != dynamic.get("accounttable.id")
                    && dynamic.get("accounttable.id").equals(dynamicObject.getPkValue())) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Captions for three buttons of the Yes/No/Cancel confirms; confirmCallBack treats Yes as
     * clearing only table-dependent fields and No as clearing everything, matching the "clear all"
     * caption.
     */
    private Map<Integer, String> getParamMap() {
        Map<Integer, String> hashMap = new HashMap<Integer, String>(3);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin", new Object[] {}));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin", new Object[] {}));
        hashMap.put(7, ResManager.loadKDString("清空所有信息", "VchTemplateEdit_41", "fi-ai-formplugin", new Object[] {}));
        return hashMap;

    }

    /**
     * Reports whether the cash flow setting changed in a way that affects main assist items. A
     * blank old or new value counts as changed, as does a different source type or an unknown one.
     */
    private boolean hasChangeMainCfItem(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        if (null == newValue || null == oldValue || "".equals(oldValue) || "".equals(newValue)) {
            return true;
        }
        VchTplCashflow newCashFlow = (VchTplCashflow)SerializationUtils.fromJsonString(newValue.toString(),
            VchTplCashflow.class);
        VchTplCashflow oldCashFlow = (VchTplCashflow)SerializationUtils.fromJsonString(oldValue.toString(),
            VchTplCashflow.class);
        if (newCashFlow.getSourcetype().equals(oldCashFlow.getSourcetype())) {

            Object old = null;
            Object news = null;
            switch (newCashFlow.getSourcetype()) {

                // For fixed values, equal non-blank new constant descriptions mean unchanged;
                // otherwise the constant ids are compared.
                case "fix" : {
                    // 如果是固定值，判断输入的是不是常量，常量不影响主辅项
                    if (StringUtils.isNotBlank(oldCashFlow.getNewconstdesc())
                        && StringUtils.isNotBlank(newCashFlow.getNewconstdesc())
                        && oldCashFlow.getNewconstdesc().equals(newCashFlow.getNewconstdesc())) {
                        old = oldCashFlow.getNewconstdesc();
                        news = newCashFlow.getNewconstdesc();
                        break;
                    }
                    old = oldCashFlow.getConstid();
                    news = newCashFlow.getConstid();
                    break;
                }
                case "mapping" : {
                    old = oldCashFlow.getFieldmappingid();
                    news = newCashFlow.getFieldmappingid();
                    break;
                }
                case "exp" : {
                    old = oldCashFlow.getExp();
                    news = newCashFlow.getExp();
                    break;
                }
                default :
                    break;
            }
            // Keys that are null on either side count as changed, via the final return.
            if (null != old && null != news) {
                return !old.equals(news);
            }
        }
        return true;
    }

    /**
     * Reports whether the account setting changed. Blank values count as changed. For condition
     * expressions the account id sets are compared, and a fixed old setting contributes its
     * constant id. Example: new {1,2} and old {2,1} are equal, so false; new {1,2} and old fixed 1
     * differ in size, so true.
     */
    private boolean isNotSame(ChangeData data) {
        if (StringUtils.isBlank(data.getNewValue()) || null == data.getOldValue()
            || StringUtils.isEmpty(data.getNewValue().toString())
            || StringUtils.isEmpty(data.getOldValue().toString())) {
            return true;
        }
        VchTplAccts newVchTempAccts =
            (VchTplAccts)SerializationUtils.fromJsonString(data.getNewValue().toString(), VchTplAccts.class);
        VchTplAccts oldVchTempAccts =
            (VchTplAccts)SerializationUtils.fromJsonString(data.getOldValue().toString(), VchTplAccts.class);

        if ("conditionexp".equals(newVchTempAccts.getSourcetype())) {
            List<VchTplAccount> newItems = newVchTempAccts.getVchTplAcccounts().getItems();
            Set<Long> newIds = new HashSet<>(newItems.size());
            Set<Long> oldIds = new HashSet<>(newItems.size());

            for (VchTplAccount item : newItems) {
                newIds.add(item.getAccountid());
            }

            if ("conditionexp".equals(oldVchTempAccts.getSourcetype())) {
                List<VchTplAccount> oldItems = oldVchTempAccts.getVchTplAcccounts().getItems();
                for (VchTplAccount item : oldItems) {
                    oldIds.add(item.getAccountid());
                }
            } else if ("fix".equals(oldVchTempAccts.getSourcetype())) {
                oldIds.add(oldVchTempAccts.getConstid());
            }

            if (newIds.size() != oldIds.size()) {
                return Boolean.TRUE;
            }
            // Removing every old id from the new set leaves ids found only in the new setting.
            for (Long id : oldIds) {
                newIds.remove(id);
            }
            return !newIds.isEmpty();

        } else {
            // 映射的
            if ("mapping".equals(newVchTempAccts.getSourcetype())
                // 相同一条映射
                && "mapping".equals(oldVchTempAccts.getSourcetype())
                && newVchTempAccts.getMappingid() == oldVchTempAccts.getMappingid()) {

                return false;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Keeps at most one auto-balance row. Turning the flag on clears it on every other row and
     * empties this row's amounts; the amount cells of the row are disabled while the flag is on.
     */
    private void autoBalChangeEvent(ChangeData data) {
        Boolean isAutoBal = (Boolean)data.getNewValue();
        IFormView view = getView();
        int index = data.getRowIndex();
        if (isAutoBal) {
            IDataModel model = getModel();
            int rowCount = model.getEntryRowCount("vchentry");
            for (int i = 0; i < rowCount; i++) {
                Boolean autoBal = (Boolean)model.getValue("fautobal", i);
                if ((i != index) && autoBal) {
                    model.setValue("fautobal", Boolean.FALSE, i);
                }
            }
            model.setValue("foriamount", null, index);
            model.setValue("foriamountdesc", null, index);
            model.setValue("flocalamount", null, index);
            model.setValue("flocalamountdesc", null, index);
        }

        view.setEnable(Boolean.valueOf(!isAutoBal), index,
            new String[] {"foriamountdesc", "flocalamountdesc"});
    }

  
    /**
     * Takes the first book of the organization with the given types. A non-zero account table is
     * written and decides whether common assist is shown; a non-zero default voucher type becomes
     * the only voucher type setting, with its name as description.
     */
    private void bookTypeChange(List<Long> bookTypeIds) {
        DynamicObject org = (DynamicObject)getModel().getValue("createorg");
        DynamicObjectCollection book = this.loadBook(bookTypeIds, org.getPkValue());
        if (book != null && book.size() > 0) {
            long accountTableid = ((DynamicObject)book.get(0)).getLong("accounttable.id");
            if (0 != accountTableid) {
                this.getModel().setValue("faccttableid", accountTableid);
                this.visableComassistField(accountTableid);
            }

            long defaultvouchertypeid = ((DynamicObject)book.get(0)).getLong("defaultvouchertype.id");
            if (0 != defaultvouchertypeid) {
                VchTplVoucherType vtp = new VchTplVoucherType();
                vtp.setVchGrpId(defaultvouchertypeid);
                vtp.setVchGrpName(new LocaleString(((DynamicObject)book.get(0)).getString("defaultvouchertype.name")));
                VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
                vchTempGrps.getItems().add(vtp);
                getModel().setValue("fvchtype", SerializationUtils.toJsonString(vchTempGrps));
                getModel().setValue("fvchtypedesc",
                    ((DynamicObject)book.get(0)).getString("defaultvouchertype.name"));
            }
        }

    }
    /**
     * 查询同核算主体下的账簿
     */
    private DynamicObjectCollection loadBook(List<Long> bookTypeIds, Object orgID) {

        // Queries the organization's account books with any of the given book types, returning
        // their account table and default voucher type.
        QFilter filter1 = new QFilter("bookstype.id", "in", bookTypeIds);
        QFilter filter2 = new QFilter("org.id", "=", orgID);
        DynamicObjectCollection books =
            QueryServiceHelper.query("gl_accountbook", "id,accounttable.id,defaultvouchertype.id,defaultvouchertype.name",
                new QFilter[] {filter1, filter2});

        return books;
    }

    /**
     * Writes the organization back with the "caching" marker so propertyChanged ignores the write,
     * then refreshes the model cache.
     */
    private void resetOrg(Object oldOrg) {
        this.getPageCache().put("caching", "caching");
        this.getModel().setValue("createorg", oldOrg);
        this.getModel().updateCache();
        this.getPageCache().remove("caching");

    }

    /**
     * Starts a blank template: the key goes back to "0" and new data is created between beginInit
     * and endInit so change events do not fire, then the view is redrawn.
     */
    private void newTemplate() {
        this.getPageCache().put("cache_pkvalue", "0");
        this.getModel().beginInit();
        this.getModel().createNewData();
        this.getModel().endInit();
        this.getView().updateView();
    }



	/**
	 * Saves the template. The object is created or loaded, filled from the model and validated;
	 * validation messages stop the save. Otherwise the platform save runs, then the use
	 * organization, key and caches are updated.
	 */
	private void save() {

		if (!this.checkTplValidate()) {
			return;
		}

		Long pkValue = 0L;
		String pkStr = (String) getPageCache().get("cache_pkvalue");
		// The organization switch marker is consumed here; while it is set the key stays 0 and a
		// new template object is built even for a loaded template.
		String isSwitchingOrg = (String) this.getPageCache().get("isSwitchingOrg");
		this.getPageCache().remove("isSwitchingOrg");
		if (!StringUtils.isBlank(pkStr) && StringUtils.isBlank(isSwitchingOrg)) {
			pkValue = Long.parseLong(((String) getPageCache().get("cache_pkvalue")));
		}
		// Changing an existing template needs modify permission on its organization.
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
		// getTemplateObj runs the entry validators, which report through
		// checkErrorVchtemplateToSave.
		this.getTemplateObj(vchTemplateType, vchTempObj);

		// A validator set "saveCheck" to "false"; the flag is cleared and nothing is saved, after
		// every message has been shown.
		if ("false".equals(this.getPageCache().get("saveCheck"))) {
			this.getPageCache().remove("saveCheck");
			return;
		}
		OperationResult operationResult = this.invokeOperationService("ai_vchtemplate", "save",
				new DynamicObject[] { vchTempObj });
		if (!operationResult.isSuccess()) {
			getView().showOperationResult(operationResult);
		} else {
			// After a successful save, the use organization row is moved from the cached old
			// organization to the current one; without a cached old organization the old id is 0.
			updatevchTempObjU(pkValue, this.getPageCache().get("oldOrg"),
					(Long) this.getModel().getValue("createorg_id"));
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
					"VchTemplateEdit_9", "fi-ai-formplugin", new Object[0]));
			getView().setReturnData("saveSuccess");
			getView().setVisible(Boolean.TRUE, new String[] { "previewvoucher" });
			// The saved id is cached so the next save updates this template instead of creating
			// another.
			if (operationResult.getSuccessPkIds().size() > 0) {
				pkValue = (Long) operationResult.getSuccessPkIds().get(0);
				getPageCache().put("cache_pkvalue", pkValue.toString());
			}
		}
		// The template cache for the key is cleared, whether or not the save succeeded.
		if (pkValue.longValue() != 0L) {
			DapCache.clearTemplateCache(pkValue);
		}

		/**
		 * 加载单据业务字段申明
		 */
		VCHTemplate tempTemplate = DapCache.getTemplate(vchTempObj.getLong("id"), vchTempObj.getString("fxml"));
		String entityKey = vchTempObj.getString("fsourcebill_id");
		DapConfig cfg = DapCache.getDapConfigCache(entityKey, tempTemplate.getEventClassId());
		DapCache.loadingBizField(tempTemplate, cfg);
		DapCache.updateDapConfigCache(entityKey, tempTemplate.getEventClassId(), cfg);
	}

	/**
	 * Checks the modify permission item for the current user on the given organization in the
	 * "iep" app; only a result of 1 counts as permitted.
	 */
	private boolean checkModifyPermission(Long createOrg) {
		String formId = "ai_vchtemplate";
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		int result = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), createOrg, appId,
				formId, "4715a0df000000ac");
		if (result == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 检测用户对指定业务单元是否有新增权限 权限点:47156aff000000ac
	 */
	private boolean checkAddPermission(Long bizUnit) {
		// Same check with the create permission item.
		String formId = "ai_vchtemplate";
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		int result = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), bizUnit, appId,
				formId, "47156aff000000ac");
		if (result == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up the operation's type in the entity metadata and executes it on the given objects
	 * with default options.
	 */
	private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
		Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
		String type = (String) op.get("type");
		OperationResult rtn = OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
		return rtn;
	}

	/**
	 * Copies the model into the persisted template object; the serialized template built by
	 * getVchTemplate goes into "fxml".
	 */
	private void getTemplateObj(MainEntityType vchTemplateType, DynamicObject vchTemplateObj) {
		IDataModel model = this.getModel();
		vchTemplateObj.set("number", model.getValue("number"));
		DynamicObject createorg = (DynamicObject) model.getValue("createorg");
		if (createorg != null) {
			vchTemplateObj.set("createorg", createorg);
		}
		vchTemplateObj.set("org", model.getValue("createorg"));
		vchTemplateObj.set("useorg", model.getValue("createorg"));
		vchTemplateObj.set("faccttableid", model.getValue("faccttableid"));
		vchTemplateObj.set("booktype", model.getValue("booktype"));
		vchTemplateObj.set("reoper", model.getValue("reoper"));
		vchTemplateObj.set("buildbizvoucher", (Boolean) model.getValue("buildbizvoucher"));
		// A blank control strategy falls back to the organization's base data strategy, then to
		// "7".
		String ctg = (String) model.getValue("ctrlstrategy");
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
		// The accounting organization field is stored in the object as the caption of the matching
		// combo item; the serialized template keeps the key through setAcctOrgSet.
		List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, mainET, false, true, false);
		DapUtil.removeItemClassPropComboItem(items, vchTemplateType);
		// 核算组织业务字段
		String value = (String) model.getValue("facctorgid");
		String bizOrgField = "";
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

		// Event templates store the event class id and the literal "ai_eventclass" as source bill;
		// bill templates store the bill's form number.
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

		// The sort option JSON is copied as is.
		String newSortOrder = (String) this.getModel().getValue("newsortorder");
		vchTemplateObj.set("newsortorder", newSortOrder);
		VCHTemplate vchTemplate = getVchTemplate();
		Map<String, String> jsonDatas = vchTemplate.serializeToString();

		vchTemplateObj.set("fxml", jsonDatas.get("json"));
	}

	/**
	 * New template object with creation defaults: status "C", the current user as creator, the
	 * current time, enabled "1" and not system preset.
	 */
	private DynamicObject createTmplateObj(MainEntityType vchTemplateType) {
		DynamicObject vchTempObj = new DynamicObject(vchTemplateType);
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

	/**
	 * Builds the serializable VCHTemplate from the header fields and every group's rows. It moves
	 * the current rows of both entries while reading and restores them at the end.
	 */
	private VCHTemplate getVchTemplate() {
		VCHTemplate vchTemplate = new VCHTemplate();
		vchTemplate.setBillNo((String) this.getModel().getValue("number"));
		ILocaleValue<String> description = (ILocaleValue) this.getModel().getValue("fdescription");
		this.copyLocaleValue(description, vchTemplate.getDescription());
		Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
		DynamicObject srcBill = (DynamicObject) sourceTuple.item2;
		// For event templates the source bill is the entity type name of the event class object,
		// and the event class id is kept separately.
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

		// Voucher and business dates are stored both as the newer expression boxes and as the
		// older field names.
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
		// The entry order is compared as text with the enum codes; an unmatched value falls back
		// to OriginalOrder.
		String entryOrder = getModel().getValue("fentryorder") + "";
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
		Set<String> fieldSet = extTplHeadFieldKey;
		// 动态获取MainEntityType
		MainEntityType entityType = (MainEntityType) this.getModel().getDataEntity().getDataEntityType();

		JSONObject extObj = new JSONObject();
		DataEntityPropertyCollection propColl = entityType.getProperties();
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
		int currBizEntryRowIndex = this.getModel().getEntryCurrentRowIndex("bizgroupentry");
		int currVchEntryRowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			VchTplBizGroup bizGroup = this.getVchTempBizGroup(rowIndex);
			if (bizGroup != null) {
				// Groups that return null are skipped, and the sequence counts only the groups
				// kept, starting at 1.
				bizGroup.setSeq(vchTemplate.getBizGroups().size() + 1);
				vchTemplate.getBizGroups().add(bizGroup);
			}
		}
		this.getModel().setEntryCurrentRowIndex("bizgroupentry", currBizEntryRowIndex);
		this.getModel().setEntryCurrentRowIndex("vchentry", currVchEntryRowIndex);

		// Voucher status "2" marks generated vouchers to be submitted.
		boolean siSub = "2".equals(this.getModel().getValue("voucherstatus"));
		vchTemplate.setSubmit(siSub);
		vchTemplate.setRelationshipSourcebill(getModel().getValue("relationsource_id") + "");
		// The common field description holds JSON with the source and target field keys.
		Object commonInfo = getModel().getValue("commonfielddesc");
		if (StringUtils.isNotBlank(commonInfo)) {
			Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(commonInfo.toString(),
					Map.class);
			vchTemplate.setTargetField(map.get("targetfield"));
			vchTemplate.setSourceField(map.get("sourcefield"));
		}
		Object relationbills = getModel().getValue("relationbills");

		// The relation bills become a list of bill ids, and the relation field mapping JSON is
		// kept as a map.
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
		if (dateFieldName.equalsIgnoreCase("newdate")) {
			fieldAlias = VchExpireDate.newDateAlias();
		} else if (dateFieldName.equalsIgnoreCase("lastdate")) {
			fieldAlias = VchExpireDate.lastDateAlias();
		} else {
			MainEntityType srcMainET = this.readSrcMainET();
			// Without a source entity the date name stays null.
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
		this.getModel().setEntryCurrentRowIndex("bizgroupentry", rowIndex);
		DynamicObject row = this.getModel().getEntryRowEntity("bizgroupentry", rowIndex);
		VchTplBizGroup bizGroup = new VchTplBizGroup();
		String id = row.getString("fbizgroupid");
		// Groups and rows without a stored id get a random UUID; saving again without reloading
		// gives them new ids each time.
		if (StringUtils.isBlank(id)) {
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
				// Entry sequence numbers count only kept rows, starting at 1.
				vchTempEntry.setSeq(bizGroup.getVchEntrys().size() + 1);
				bizGroup.getVchEntrys().add(vchTempEntry);
			}
			rowIndex++;
		}
		if (bizGroup.getFilterSet().isBlank() && bizGroup.getVchEntrys().size() == 0) {
			return null;
		}
		return bizGroup;
	}


	// 拓展模板分录字段key

	private VchTplEntry getVchTempEntry(int rowIndex) {
		VchTplEntry vchTempEntry = new VchTplEntry();
		String localeId = Lang.defaultLang().toString();

		getModel().setEntryCurrentRowIndex("vchentry", rowIndex);
		DynamicObject vchEntryRow = (DynamicObject) this.getModel().getEntryRowEntity("vchentry", rowIndex);
		String id = vchEntryRow.getString("fentryid");
		if (StringUtils.isBlank(id)) {
			id = UUID.randomUUID().toString();
		}
		vchTempEntry.setId(id);
		DynamicObject vchEntryTypeObj = vchEntryRow.getDynamicObject("fvchentrytypeid");
		if (vchEntryTypeObj != null) {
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
			// An auto-balance row may only use condition-expression or fixed accounts.
			if (autoBal) {
				String sourceType = acctSet.getSourcetype();
				if (!"conditionexp".equals(sourceType) && !"fix".equals(sourceType)) {
					String message = ResManager.loadKDString("自动平衡行只能设置固定值类型科目。",
							"VchTemplateEdit_10", "fi-ai-formplugin", new Object[0]);
					checkErrorVchtemplateToSave(message);
				}
			}
			List<VchTplAcctFactorMap> factorMaps = acctSet.getFactorMaps();
			// Each account factor needs a source field or an entity expression; the message is
			// shown at most once per row.
			for (VchTplAcctFactorMap map : factorMaps) {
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
			// Each assist factor must set exactly one of source field and entity expression.
			// Example: both set gives a count of 2 and the message; neither gives 0 and the
			// message.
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

			vchTempEntry.setAsst(asst);
		}
		// Main assist factors follow the same rule.
		String strMainAssts = vchEntryRow.getString("mainfassts");
		if (StringUtils.isNotBlank(strMainAssts)) {
			VchTplMainAsst mainasst = SerializationUtils.fromJsonString(strMainAssts, VchTplMainAsst.class);
			List<VchTplAsstDimFactorSource> factorMaps = mainasst.getAsstFactors();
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
		// A blank currency is saved as the book currency; other values go through
		// deletionCurrencyValue, and setVchTempEntry passes the stored value through
		// additionCurrencyValue when it loads the row.
		String currency = vchEntryRow.getString("foricurrency");
		if (StringUtils.isBlank(currency)) {
			vchTempEntry.setOriCurrencySet("@bookCurrencyID");
		} else {
			vchTempEntry.setOriCurrencySet(VchtemplateGetDataUtil.deletionCurrencyValue(currency));
		}
		vchTempEntry.setRateDesc(vchEntryRow.getString("fratedesc"));
		vchTempEntry.setRateNew(vchEntryRow.getString("fratenew"));
		String oriAmount = vchEntryRow.getString("foriamount");
		String oriAmountDesc = vchEntryRow.getString("foriamountdesc");
		// A blank amount is saved as "@autoCal", with the localized "system auto calculated" label
		// as its description in the default language.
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
				extObj.put(propName, this.getModel().getValue(propName, rowIndex));
			}
		}
		vchTempEntry.setExtVchTplEntryFieldJson(extObj.toJSONString());
		// A row must have at least one debit/credit item.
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
		vchTempEntry.setBelongSource(getModel().getValue("belongsource", rowIndex) + "");
		vchTempEntry.setBelongSources(getModel().getValue("belongsources", rowIndex) + "");

		if (vchTempEntry.isBlank()) {
			return null;
		}
		return vchTempEntry;
	}

	/**
	 * Returns the organization id, or 0 when none is selected.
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
	 * Returns the account table id, or 0 when none is selected.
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
	 * Copies every locale entry from the source value into the target.
	 */
	private void copyLocaleValue(ILocaleValue<String> srcValue, LocaleString tgtValue) {
		for (Map.Entry<String, String> entry : srcValue.entrySet()) {
			tgtValue.setItem(entry.getKey(), entry.getValue());
		}
	}



	
	/**
	 * Loads a stored template object into the model: header fields first, then the deserialized
	 * fxml for groups, rows, dates, options, extension values and relation settings.
	 */
	private void setTemplateObj(DynamicObject vchTemplateObj) {
		getModel().setValue("buildbizvoucher", (Boolean) vchTemplateObj.get("buildbizvoucher"));
		getModel().setValue("fissyspreset", vchTemplateObj.get("fissyspreset"));
		
		getModel().setValue("number", vchTemplateObj.get("number"));
		getModel().setValue("fdescription", vchTemplateObj.get("name"));
		getModel().setValue("reoper", vchTemplateObj.get("reoper"));
		
		//原始单据
		DynamicObject sourceBillObj = (DynamicObject) vchTemplateObj.get("eventclass");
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
		if(getModel().getValue("org")==null) {
			getModel().setValue("org", vchTemplateObj.get("org"));
		}
		// 参数字符串,此为控制策略
		String cstg=vchTemplateObj.getString("ctrlstrategy");
		// The control strategy falls back the same way as on save.
		if(cstg==null || cstg.trim().equals("")) {
			cstg=BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", ((DynamicObject) orgObj).getPkValue().toString());
			if(cstg==null || cstg.trim().equals("")) {
				cstg="7"; //默认控制策略
			}
		}
		getModel().setValue("ctrlstrategy", cstg);
		
		DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
		// The book types are written only when the first entry holds a basedata object; otherwise
		// booktype is cleared.
		DynamicObject dynamicObject=(dynamicObjectCollection==null || dynamicObjectCollection.isEmpty()) ? null : dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"); 
		if(dynamicObject!=null) {
			//会计核算体系
			getModel().setValue("booktype", vchTemplateObj.get("booktype"));
		}else {
			getModel().setValue("booktype", null);
		}
		
		//辅助核算体系
		DynamicObject acctTableObj = (DynamicObject) vchTemplateObj.get("faccttableid");
		// A loaded account table also decides whether the common assist column is shown.
		if (acctTableObj != null) {
			getModel().setValue("faccttableid", acctTableObj.getPkValue());
			visableComassistField(Long.parseLong(acctTableObj.getPkValue().toString()));
		}
		
		getModel().setValue("oper", vchTemplateObj.get("oper"));
		getModel().setValue("unoper",vchTemplateObj.get("unoper"));
		
		// The generation mode is forced to "2" whatever the stored value is.
		getModel().setValue("buildvchgen", "2");
		

		String toJson = vchTemplateObj.getString("fxml");
		ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateObj.get("fxmllang");

		if (!StringUtils.isBlank(toJson)) {
			VCHTemplate vchTemplate=null;
			
			// Template JSON and its language part are deserialized together; a failure is logged
			// and reported as an unreadable template.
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
			int i = 0;
			// Voucher type names are joined with "/" for the description.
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
	         // Only keys that are properties of the current entity are written, so stored values
	         // of extension fields that no longer exist are dropped.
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
			// Common field displays are rebuilt from the stored field keys, then the relation bill
			// controls are refreshed without deleting rows.
			afterCreateCommon(vchTemplate);
			afterCreateCommonCol(vchTemplate);
		}
	}

	//凭证模板业务分组行
	private void setVchTempBizGroup(VchTplBizGroup bizGroup, int row) {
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
			// Missing entry rows are created; existing rows beyond the template's count are kept.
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
				cashflow.setSuppcfid(0L);
			}
		}

		getModel().setValue("cashflowdesc", description, row);
		getModel().setValue("cashflowvalue", SerializationUtils.toJsonString(cashflow), row);
		//计量单位
		VchTplMeasureUnit unit = vchEntry.getMeasureunit();
		getModel().setValue("measureunitdesc", unit.getDescription(), row);
		getModel().setValue("measureunitvalue", SerializationUtils.toJsonString(unit), row);
		//原币
		String belongSources = vchEntry.getBelongSources();
		// The stored currency is turned back into a row value for the row's owning bill, or for
		// the main source bill when the row has none.
		if (StringUtils.isNotBlank(belongSources)) {
			getModel().setValue("foricurrency", VchtemplateGetDataUtil.additionCurrencyValue(vchEntry.getOriCurrencySet(),
					AiCommonFieldUtils.getRebillVoucherName(belongSources)), row);
		}else {
			getModel().setValue("foricurrency", VchtemplateGetDataUtil.additionCurrencyValue(vchEntry.getOriCurrencySet(),(String) getModel().getValue("fsourcebill_id")), row);
		}
		//汇率
		VchTplRate rate=new VchTplRate(); 
		// A legacy rate is converted: "@autoCal" becomes the book default rate, a value other than
		// "1" becomes a field rate named after the matching source rate item, and "1" becomes a
		// fixed rate of 1; the old frate is then cleared.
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
			// The rate is written after foricurrency because a currency change rewrites the row's
			// rate in checkEntryData.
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
		
		// The data scope description falls back to the expression translation.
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
 


	/**
	 * 填充字段ComboBox
	 */
	private void fillComboBox() {
		// Refills the header and entry combos from the source entity type. Without a source entity
		// the method logs and returns, leaving the combos unchanged.
		MainEntityType srcMainET = readSrcMainET();
		if (srcMainET == null) {
			logger.info("srcMainET can not be null");
			return;
		}
		// 核算组织ComboBox
		fillAcctOrgItems(srcMainET);
		// 凭证日期ComboBox
		fillVchDateItems(srcMainET);
		// 分录附件ComboBox
		fillAttachmentItems(srcMainET);
		// 主实体过滤条件
		fillFields(srcMainET, "fbillfiltercontext", ExpressionType.Condition, true, null);

		fillOperCombo();
		// 借贷方分录字段
		fillEntryComboBox(srcMainET);
	}

	/**
	 * 填充借贷分录的下拉列表框
	 */
	private void fillEntryComboBox(MainEntityType srcMainET) {
		// 币别
		fillCurrencyItems(srcMainET);
		// 汇率
		fillCyRateItems(srcMainET);
		// 本位币金额
		fillFields(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class);
		// 摘要
		fillFields(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null);
		// 借方金额,贷方金额
		fillFields(srcMainET, "fdcvalue", ExpressionType.Formula, true, null);
		// 数据范围
		fillFields(srcMainET, "fdatascope", ExpressionType.Condition, true, null);
	}

	/*
	 * 填充触发操作
	 */
	private void fillOperCombo() {

		// Event templates offer only "save" as trigger operation; bill templates list the bill's
		// operations, or clear both operation combos when there is no source bill.
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		if (!sourceTuple.item1) {
			DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("fsourcebill");
			if (sourceBill != null) {
				setOperComboNew((String) sourceBill.getPkValue());
			} else
				clearOperCombo();
		} else {
			ComboItem citem = new ComboItem();
			LocaleString name = new LocaleString(
					ResManager.loadKDString("保存", "VchTemplateEdit_19", "fi-ai-formplugin"));
			citem.setCaption(name);
			citem.setValue("save");
			ComboEdit comboOper = this.getControl("oper");
			comboOper.setComboItems(Collections.singletonList(citem));
		}
	}

	/*
	 * 清空触发操作类下拉框
	 */
	private void clearOperCombo() {

		// Clears both the trigger and the reverse operation combos.
		ComboEdit comboOper = this.getControl("oper");
		comboOper.setComboItems(new ArrayList<ComboItem>());

		ComboEdit comboUnOper = this.getControl("unoper");
		comboUnOper.setComboItems(new ArrayList<ComboItem>());
	}

	/**
	 * Lists the source form's operations except those whose key contains any word from
	 * filterOperations. Example: "batchdelete" contains "delete" and is dropped. Audit is added
	 * from metadata when the form's own list lacks it, and it is preselected.
	 */
	private void setOperComboNew(String number) {
		String oper = (String) this.getModel().getValue("oper");
		List<ComboItem> list = new ArrayList<ComboItem>();
		Set<String> opers = new HashSet<String>();
		if (QueryServiceHelper.exists("bos_entityobject", number)) {
			Set<String> filterOperMap = this.filterOperations();
			Map<String, String> operMap = FormDesignDao.getFormOperMap(number);
			for (Map.Entry<String, String> entry : operMap.entrySet()) {
				if (this.match(filterOperMap, entry.getKey())) {
					continue;
				}
				ComboItem citem = new ComboItem();
				LocaleString name = (LocaleString) SerializationUtils.fromJsonString(
						SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
				citem.setCaption(name);
				citem.setValue(entry.getKey());
				list.add(citem);
				opers.add(citem.getValue());
			}

			// Lookup failures for audit are ignored, and the combo then has no audit item.
			if (!opers.contains("audit")) {
				Map<String, Object> autditOp = null;
				try {
					autditOp = EntityMetadataCache.getDataEntityOperate(number, "audit");
				} catch (Exception e) {
					// Intend to do nothing here
				}
				if (autditOp != null) {
					ComboItem citem = new ComboItem();
					citem.setCaption((LocaleString) SerializationUtils.fromJsonString(
							SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
					citem.setValue("audit");
					list.add(citem);
					opers.add("audit");
				}
			}
		}

		ComboEdit comboOper = this.getControl("oper");
		comboOper.setComboItems(list);
		// 默认‘审核’；‘立刻生成凭证’时仅在尚未选择操作时才设置
		if (BuildVchGenType.NOW.getValue().equals(this.getModel().getValue("buildvchgen").toString())) {
			if (StringUtils.isBlank(oper) && opers.contains("audit")) {
				this.getModel().setValue("oper", "audit");
			}
		} else {
			if (opers.contains("audit")) {
				this.getModel().setValue("oper", "audit");
			}
		}
	}

	/**
	 * True when the key contains any word of the set as a substring.
	 */
	private boolean match(Set<String> set, String key) {
		for (String str : set) {
			if (key.indexOf(str) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * 过虑不适合的操作(新增,修改,删除,保存)
	 * 
	 * @return 需要过虑的操作列表
	 */
	private Set<String> filterOperations() {
		// Words that exclude an operation from the trigger list; match tests each as a substring
		// of the operation key.
		Set<String> filterMap = new HashSet<String>(23);
		filterMap.add("new"); // 新增
		filterMap.add("modify"); // 修改
		filterMap.add("delete"); // 删除
		filterMap.add("save");// 保存
		filterMap.add("close");
		filterMap.add("option");
		filterMap.add("print");
		filterMap.add("submitandnew");
		filterMap.add("view");
		filterMap.add("printsetting");
		filterMap.add("refresh");
		filterMap.add("copy"); // 复制
		filterMap.add("assign");
		filterMap.add("import");
		filterMap.add("export");
		filterMap.add("track");
		filterMap.add("voucher");
		filterMap.add("push");
		filterMap.add("unsubmit"); // 撤回
		filterMap.add("unaudit"); // 反审核
		filterMap.add("invalid"); // 作废
		filterMap.add("unverify"); // 反核销
		filterMap.add("unsettle"); // 反结算
		return filterMap;
	}

	/*
	 * 填充核算组织ComboBox
	 */

	private void fillAcctOrgItems(MainEntityType srcMainET) {
		// Lists the source's organization, admin organization and cost center properties for the
		// accounting organization field. For a new template the default is the source's main
		// organization property, or index 1 when there is none. Example: items [a,b,c] with c as
		// main organization gives c.
		Set<String> entityIds = new HashSet<String>();
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		List<ComboItem> items = null;
		IDataModel model = this.getModel();
		boolean isEvent = (Boolean) model.getValue("isevent");

		items = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
		// 删除“对象”属性
		DapUtil.removeItemClassPropComboItem(items, srcMainET);
		int defComboIndex = 1;

		// 取得主实体的主核算组织
		String mainOrg = srcMainET.getMainOrg();
		if (mainOrg != null) {
			for (int i = 0; i < items.size(); i++) {
				ComboItem item = items.get(i);
				if (mainOrg.equals(item.getValue())) {
					defComboIndex = i;
				}
			}
		}

		ComboEdit fieldEditor = this.getView().getControl("facctorgid");
		fieldEditor.setComboItems(items);

		// A stored value is never overwritten; a list too short for the default index leaves the
		// field empty.
		if (this.getModel().getValue("facctorgid") == null) { // 新建单据时
			if (items.size() > defComboIndex) {
				// 设置默认下拉选项
				fieldEditor.selectedStore(items.get(defComboIndex));
				// 设置默认值
				this.getModel().setValue("facctorgid", items.get(defComboIndex).getValue());
			}
		}
	}

	/**
	 * 填充凭证日期下拉框
	 */
	private void fillVchDateItems(final MainEntityType srcMainET) {
		// Lists the source's date-time properties, with a blank first item and the "newdate" and
		// "lastdate" options last, for both the voucher date and business date combos. It also
		// caches the source's book date property name under "bookdate"; with several such
		// properties the last one wins.
		List<ComboItem> items = new ArrayList<ComboItem>();
		String currLCId = Lang.get().toString();

		// 选项1：空
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		if (srcMainET != null) {
			for (IDataEntityProperty prop : srcMainET.getProperties()) {
				if (prop instanceof BookdateProp) {
					BookdateProp bookdateProp = (BookdateProp) prop;
					this.getPageCache().put("bookdate", bookdateProp.getName());
				}

				// 如果是时间属性
				if (prop instanceof DateTimeProp && StringUtils.isNotEmpty(prop.getAlias())) {
					DateTimeProp dateProp = (DateTimeProp) prop;
					// Date-time properties whose time zone transfer type is 2 are left out.
					if (dateProp.getTimeZoneTransType() == 2) {
						continue;
					}

					ComboItem item = new ComboItem();
					item.setValue(dateProp.getName());
					dateProp.getClientType();
					item.setCaption(new LocaleString(currLCId, VchtemplateGetDataUtil.buildPropCaption(dateProp)));
					items.add(item);

				}
			}

			ComboItem item = new ComboItem();
			item.setValue("newdate");
			item.setCaption(new LocaleString(currLCId, VchExpireDate.newDateAlias()));
			items.add(item);

			ComboItem item1 = new ComboItem();
			item1.setValue("lastdate");
			item1.setCaption(new LocaleString(currLCId, VchExpireDate.lastDateAlias()));
			items.add(item1);
		}

		ComboEdit fieldEditor = this.getView().getControl("fvoucherdate");
		fieldEditor.setComboItems(items);

		ComboEdit bizDateEditor = this.getView().getControl("fbizDate");
		bizDateEditor.setComboItems(items);
	}

	/**
	 * 填充分录附件下拉框
	 */
	private void fillAttachmentItems(final MainEntityType srcMainET) {
		// Lists the attachment count options: three fixed choices, then the source's own
		// attachment items, then a constant "1".
		List<ComboItem> items = new ArrayList<ComboItem>();
		String currLCId = Lang.get().toString();

		// 选项1：单据数
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("bill");
		blankItem.setCaption(new LocaleString(
				ResManager.loadKDString("单据数", "VchTemplateEdit_33", "fi-ai-formplugin")));
		items.add(blankItem);

		// 选项2：单据附件数
		ComboItem blankItem1 = new ComboItem();
		blankItem1.setValue("auto");
		blankItem1.setCaption(
				new LocaleString(ResManager.loadKDString("单据附件数", "VchTemplateEdit_34", "fi-ai-formplugin")));
		items.add(blankItem1);

		// 选项3：单据数+单据附件数
		ComboItem blankItem2 = new ComboItem();
		blankItem2.setValue("billauto");
		blankItem2.setCaption(
				new LocaleString(ResManager.loadKDString("单据数+单据附件数", "VchTemplateEdit_35", "fi-ai-formplugin")));
		items.add(blankItem2);

		Boolean value = (Boolean) this.getModel().getValue("isevent");

		items.addAll(VchtemplateGetDataUtil.getAttachmentItem(srcMainET, value.booleanValue()));

		ComboItem blankItem3 = new ComboItem();
		blankItem3.setValue("1");
		blankItem3.setCaption(new LocaleString("1"));
		items.add(blankItem3);

		ComboEdit fieldEditor = this.getView().getControl("attachment");
		fieldEditor.setComboItems(items);
	}

	// 币别
	private void fillCurrencyItems(final MainEntityType srcMainET) {
		// Lists currencies: blank, book currency, then currency fields of the source bill, of the
		// relation source and of each relation bill; when relation bills exist, the voucher's
		// currency fields are added too. Duplicates are not removed.
		List<ComboItem> items = new ArrayList<ComboItem>();
		// 默认选项：空
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		// 记账本位币
		ComboItem acctBookItem = new ComboItem();
		acctBookItem.setValue("@bookCurrencyID");
		acctBookItem.setCaption(new LocaleString(Lang.get().toString(),
				ResManager.loadKDString("记账本位币", "VchTemplateEdit_21", "fi-ai-formplugin")));
		items.add(acctBookItem);

		// 根据源单id
		String billtype = (String) this.getModel().getValue("fsourcebill_id");
		items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(billtype)));

		// 关联源单
		Object value = this.getModel().getValue("relationsource_id");
		if (value != null && !"".equals(value))
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(value + "")));

		// 关联源单数据包
		DynamicObjectCollection relats = (DynamicObjectCollection) this.getModel().getValue("relationbills");
		// The relation bill collection is assumed non-null here.
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");// 数据包
				if (relbill != null)
					items.addAll(
							VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
			}
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType("gl_voucher")));
		}
		ComboEdit fieldEditor = this.getView().getControl("foricurrency");
		fieldEditor.setComboItems(items);
	}

	// 汇率
	private void fillCyRateItems(final MainEntityType srcMainET) {
		// Lists rates: fixed "1", the book default rate, then the rate fields of the source bill,
		// the relation source and each relation bill.
		List<ComboItem> items = new ArrayList<ComboItem>();

		// 默认选项：1
		ComboItem item1 = new ComboItem();
		item1.setValue("1");
		item1.setCaption(new LocaleString(Lang.get().toString(), "1"));
		items.add(item1);

		// 自动计算
		ComboItem acctBookItem = new ComboItem();
		acctBookItem.setValue("@autoCal");
		acctBookItem.setCaption(new LocaleString(Lang.get().toString(),
				ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin")));
		items.add(acctBookItem);
		// 根据当前源单
		String billtype = (String) this.getModel().getValue("fsourcebill_id");
		items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(billtype)));

		// 根据关联源单
		Object value = this.getModel().getValue("relationsource_id");
		if (value != null && !"".equals(value))
			items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(value + "")));

		// 根据关联源单数据包
		DynamicObjectCollection relats = (DynamicObjectCollection) this.getModel().getValue("relationbills");
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");// 数据包
				if (relbill != null)
					items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
			}
		}

		ComboEdit fieldEditor = this.getView().getControl("frate");
		fieldEditor.setComboItems(items);
	}

	/**
	 * 填充列表字段控件
	 * 
	 * @param srcMainET
	 *            源单主实体
	 * @param key
	 *            要取得控件key
	 * @param type
	 *            要取得字段的类型(字段,公式)
	 * @param readChildEntity
	 *            是否读取单据分录字段
	 * @param cls
	 *            要过虑显示的字段的类型, 如果不限制字段类型则为null
	 * @return 字段树根节点
	 */
	private TreeNode fillFields(final MainEntityType srcMainET, final String key, ExpressionType type,
			boolean readChildEntity, Class<?> cls) {
		// Builds the field tree of the source entity for the given expression type, optionally
		// including entry fields and limited to one property class. Without a source the page
		// cache entry for the key is cleared and null is returned.
		if (srcMainET == null) {
			this.getPageCache().put(key, "");
			return null;
		}

		EntityFieldTreeOption option = EntityFieldTreeOption.create();
		option.setEntityType(srcMainET);
		option.setReadEntryEntity(readChildEntity);
		option.setExprType(type);
		option.setFieldType(cls);
		EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
		TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());

		return tree;
	}

	/**
	 * 显示凭证分组设置界面
	 */
	private void showVchGroupSet() {

		// Opens the voucher type dialog for the header, passing the stored setting, the cached
		// header filter tree, the organization and the header cache entry.
		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId("ai_vchgroupset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		String vchGroupJson = (String) this.getModel().getValue("fvchtype");

		showParameter.setCustomParam("vchgroupset", vchGroupJson);

		Object cacheFbillFilterContext = this.getPageCache().get("fbillfiltercontext");

		showParameter.setCustomParam("treenodes", cacheFbillFilterContext);
		// 判断是否存在事件型模板，同时设置xml
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		this.setShowParameter(showParameter, isEvent, id, null);
		DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
		if (createorg != null)
			showParameter.setCustomParam("orgid", createorg.getPkValue());
		// Header dialogs use fixed negative or named cache rows: -1 for reference and header
		// expressions, -2 for voucher type, -3 for the header condition and header formulas, -4
		// for the match field and other header expressions, "head" for header dates.
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);

		String cachedValue = this.getPageCache().get(cacheKey);
		showParameter.setCustomParam("ai_vchtemplatecachekey", cachedValue);
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");

		CloseCallBack closeCallBack = new CloseCallBack(this, "fvchtypedesc");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Stores the voucher type result. A blank result or an empty item list clears both fields;
	 * otherwise names that are set are joined with "/" and the cache entry for row -2 is kept.
	 */
	private void receiveVchGroupSet(ClosedCallBackEvent closedCallBackEvent) {
		// 获取对话框返回值
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue("fvchtype", "");
				this.getModel().setValue("fvchtypedesc", "");
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);

				VchTplVoucherTypes vchTempGrps = SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplVoucherTypes.class);

				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);

				if (vchTempGrps.getItems().size() == 0) {
					this.getModel().setValue("fvchtype", "");
					this.getModel().setValue("fvchtypedesc", "");
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
					for (VchTplVoucherType vchTempGrp : vchTempGrps.getItems()) {
						if (null != vchTempGrp.getVchGrpName() && vchTempGrp.getVchGrpName().size() != 0) {
							if (i > 0)
								sBuilder.append('/');

							sBuilder.append(vchTempGrp.getVchGrpName().getLocaleValue());
							i++;
						}
					}
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

					this.getModel().setValue("fvchtype", retData.getDataStr());
					this.getModel().setValue("fvchtypedesc", sBuilder.toString());
				}
			}
		}
	}

	/**
	 * 显示数据范围编辑对话框
	 * 
	 * @param entityKey
	 *            分录名称
	 * @param sourceCtrlKey
	 *            源控件关键字
	 * @param fieldNodes
	 *            字段树节点json
	 */
	private void showConditionForm(String entityKey, String sourceCtrlKey, String fieldNodes) {
		// Opens the condition dialog. With an entity key the current row of that entry supplies
		// the value and the row cache, and the row's own relation entity is used when it differs;
		// without one the header value and cache row -3 are used. The callback key is the value
		// field key.
		FormShowParameter showParameter = this.getFormShowParameter();

		showParameter.setFormId("ai_condition");

		String conditionJson;
		String cacheKey;
		String isEvent = "";

		if (null != entityKey) { // 分录
			int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
			conditionJson = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
			// 事件型和数据包模板处理
			String stringId = getCurrentryRowEntityName(rowIndex);
			String id = readSourceBill();
			isEvent = this.getPageCache().get("event");
			if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
				this.setShowParameter(showParameter, isEvent, id, null);
			} else {
				this.setShowParameter(showParameter, isEvent, stringId, null);
			}
		} else { // 单据头
			conditionJson = (String) this.getModel().getValue(sourceCtrlKey);
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -3);
			String id = readSourceBill();
			isEvent = this.getPageCache().get("event");
			this.setShowParameter(showParameter, isEvent, id, null);
		}

		String cachedValue = this.getPageCache().get(cacheKey);
		showParameter.setCustomParam("ai_vchtemplatecachekey", cachedValue);

		showParameter.setCustomParam("ai_button_key", "ai_condition-" + sourceCtrlKey);

		showParameter.getCustomParams().put("formula", conditionJson);

		// The function type XML is cached per page by customiseXML; the type chosen here only
		// matters for the first dialog that builds it.
		VchTemplateEdit.customiseXML(this.getPageCache(), showParameter,
				StringUtils.isNotBlank(isEvent) ? "event" : "bill");

		CloseCallBack closeCallBack = new CloseCallBack(this, sourceCtrlKey);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		this.getView().showForm(showParameter);
	}

	/**
	 * Stores a condition result into the current row of the given entry; bizgroupentry rows use
	 * the group filter fields, vchentry rows the data scope fields.
	 */
	private void receiveDataScopeSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String filterFldKey,
			String descFldKey) {
		// 获取对话框返回值
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			int row = this.getModel().getEntryCurrentRowIndex(entityKey);

			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue(filterFldKey, "", row);
				this.getModel().setValue(descFldKey, "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);

				VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(),VchTplExpression.class);

				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);

				this.getModel().setValue(filterFldKey, retData.getDataStr(), row);

				String dsp = filterObj.getDescription().toString();
				if (StringUtils.isBlank(dsp)) {
					dsp = filterObj.getExprTran();
				}

				// The row cache keeps the dialog data only when the filter has rows.
				List<SimpleFilterRow> rows = filterObj.getFilterCondition().getFilterRow();
				if (rows == null || rows.isEmpty())
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				else
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

				this.getModel().setValue(descFldKey, dsp, row);
			}

		}
	}


	/**
	 * 弹出科目设置界面
	 */
	private void showAcctsSetForm() {
		// Opens the account dialog for the current row, passing the stored setting, the
		// organization, the event or bill id, the account table and the row cache.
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
		// The organization id is also cached under "orgid".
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
		// Without a selected table, the account system's book for the organization supplies one;
		// failing that, the tables of the organization's books are passed as a list.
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

		// When no table is found even then, a tip is shown and the dialog does not open.
		if (acctTableId == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
			return;
		}

		showParameter.setCustomParam("accttableid", acctTableId);

		String key = CacheKey.getKey("ai_vchtemplatecachekey", currentrowindex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(key));
		showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
		showParameter.setCustomParam("ai_row_index", currentrowindex);

		String treenodesJson = getFieldBySrcType("fdcvalue");
		showParameter.setCustomParam("treenodes", treenodesJson);

		String build = this.readSourceBill();
		String build2 = this.getCurrentryRowEntityName(currentrowindex);
		String event = getPageCache().get("event");
		if(StringUtils.isNotBlank(event)) {
			showParameter.setCustomParam("event", event);
			getPageCache().remove("event");
		}
		// "build" names the row's own relation entity when it differs from the main source.
		if(!StringUtils.isBlank(build2) && !build2.equals(build)) {
			showParameter.setCustomParam("build", build2);
		} else {
			showParameter.setCustomParam("build", build);
		}

		CloseCallBack closeCallBack = new CloseCallBack(this, "faccountdesc");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}


	/**
	 * 打开辅助项设置页面
	 */
	private void showAsstsSetForm() {
		// Opens the assist dialog for the current row. An account must be set first. Missing item
		// classes required by the account are added to the stored assist setting before it is
		// passed to the dialog.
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
					acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
				} catch (Exception e) {
					// Any failure loading the fixed account is reported as an account
					// configuration error.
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
					accIds.add(acct.get("masterid"));
				}
				// Mapped accounts are matched by master id, so the organization's own version of
				// each account is read.
				QFilter qf = new QFilter("masterid", "in", accIds);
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

		// Expression accounts leave the assist setting unchanged.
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
				if (!allFactorEntitys.contains(x.getFactorKey())) {
					asstFactorsIt.remove();
				}
			}
		}
	}
	/**
	 * Returns the assist item classes of the listed leaf accounts, found by number for hand input
	 * ("1") or by id otherwise, minus the item classes marked as newly added in the model's
	 * fassts. Example: accounts give {1,2,3} and 2 was newly added, so {1,3} is returned.
	 */
	private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts,String handInput) {

		Set<String> asstTypeIdsAll = new HashSet<>();
		Set<String> asstTypeIds = new HashSet<>();

		Set<String> accoutNumbers = new HashSet<>();
		List<QFilter> filters = new ArrayList<>();
		Set<Long> accountIds = new HashSet<>();
		List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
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
		HashMap<String, String> map = new HashMap<String, String>(2);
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
		// Condition-expression accounts cache their assist item classes under "vch"+row for later
		// rows to reuse.
		if("conditionexp".equalsIgnoreCase(sourceType)){
			allAsstTypeID = updateAsstTypeId(vchTempAccts,"0");
			getPageCache().put("vch" +row, SerializationUtils.toJsonString(allAsstTypeID));
		}

		// An empty account name clears the row's account and its cache entry.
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
			// Accounts read from a source property disable and clear the row's assist fields.
			if (!StringUtils.isEmpty(acctName)) {
				acctName = acctName.trim();
				boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(")==0 || acctName.indexOf("GetSourceBillPropertyValue(")==0;
				this.getView().setEnable(!asstDescDisabled, row , "fasstdesc", "fassts");
				if (asstDescDisabled) {
					model.setValue("fasstdesc", "", row);
					model.setValue("fassts", "", row);
				}
			}

			// The markers left by propertyChanged are consumed here: "isAdd" for a row that had no
			// account before, "fassts" for the previous assist JSON.
			String  isAdd = getPageCache().get("isAdd");
			getPageCache().remove("isAdd");
			String  newFasstdesc  = "",newFassts = "";
			VchTplAsst newVchTplAsst = new VchTplAsst();
			List<AbstractVchTplItemMap> newVchLists =  new ArrayList<>(16);
			List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<>(16);
			// For a changed account, the previous mappings are kept for the item classes the new
			// accounts still require; fillFieldAsst returns the rebuilt JSON and a description
			// ending in "/", which is cut at the last "/".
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
						this.getModel().setValue("fasstdesc", newFasstdesc.substring(0,newFasstdesc.lastIndexOf("/")), row);
					}
				}
			}else if(row>0 && "conditionexp".equalsIgnoreCase(sourceType)&& "true".equals(isAdd)){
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



    /**
     * Opens the expression dialog for the current row of an entry with the stored expression and
     * description in the default language, the row cache and the function type XML.
     */
    private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(descFldKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(rowIndex));//获取当前分录Key
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        showParameter.setCustomParam("expression", filterJson);
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");

        //如果分录行有所属核算维度
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            // 事件编号
            setShowParameter(showParameter, isEvent, id, null);
        }

        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Header variant of the expression dialog; it uses cache row -1 and passes the source bill
     * number as "entitynumber".
     */
    private void showExpressionSetForm(String expressionFldKey, String descFldKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String)this.getModel().getValue(expressionFldKey);
        String descFldValue = (String)this.getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString(" ");
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String filterJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", filterJson);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, null);
        DynamicObject bill = (DynamicObject)this.getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }
        // 表头字段使用固定的缓存行号
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(-1));
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the formula dialog for a row field or, without an entity key, a header field using
     * cache row -3. "isAmount" makes the dialog open in "formulaForm" mode through
     * srcMainEntityType.
     */
    private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_formula");
        String expression = null;
        String descFldValue = null;
        String flag = null;
        String cacheKey;
        int rowIndex = -3;
        if (entityKey != null) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
            expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey, rowIndex);
        } else {
            expression = (String)this.getModel().getValue(expressionFldKey);
            descFldValue = (String)this.getModel().getValue(sourceCtrlKey);
        }
        if (("isAmount").equals(fieldNodes)) {
            flag = "formulaForm";
        }
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(rowIndex));
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + sourceCtrlKey);
        showParameter.getCustomParams().put("formula", formulaJson);
        // Header formulas have no row, so only the main source is used.
        String stringId = "";//获取当前行的实体
        if (rowIndex >= 0) {
            stringId = getCurrentryRowEntityName(rowIndex);
        }
        String id = readSourceBill();

        //判断是否是事件
        String isEvent = getPageCache().get("event");

        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, flag);
        } else {
            // 事件编号
            setShowParameter(showParameter, isEvent, id, flag);
        }

        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Stores an expression result in the current row. A blank data string clears both fields.
     * Otherwise the expression is stored, and the description is the localized one, or the
     * translation when that is empty, in which case the row cache entry is cleared.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(retData.getDataStr())) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
                String desp = filterObj.getDescription().toString();
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(row));
                if (StringUtils.isNotEmpty(desp)) {
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                } else {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                }
                this.getModel().setValue(descFldKey, desp, row);
            }

        }
    }

    /**
     * Header variant: the cache row is -1 for the reference, matching the header expression
     * dialog, and -4 for every other header field, matching the match field dialog.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();

            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(expressionFldKey, "");
                this.getModel().setValue(descFldKey, "");
            } else {
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplExpression filterObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                int row = -4;
                if ("freferencedesc".equals(descFldKey)) {
                    row = -1;
                }
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(row));
                if (StringUtils.isNotEmpty(desp)) {
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                } else {
                    desp = filterObj.getExprTran();
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                }
                this.getModel().setValue(descFldKey, desp);
            }
        }
    }



    /**
     * Returns the entity type of the source: an event class by id, or a bill form by number; null
     * without a source. getSourceTuple may pick the current row's source when the entry flag is
     * set.
     */
    private MainEntityType readSrcMainET() {
        MainEntityType srcMainET = null;
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceTuple.item1) {
            if (sourceBill != null) {
                srcMainET = AiEventMetaUtil.getEntityType(sourceBill.getLong("id"));
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            srcMainET = (MainEntityType) EntityMetadataCache.getDataEntityType(srcFormNumber);
        }
        return srcMainET;
    }

    /**
     * Returns the event class id or the bill form number. For an event template it also stores
     * "event"="true" in the page cache, which the show methods read right after.
     */
    private String readSourceBill() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceTuple.item1) {
            if (sourceBill != null) {
                getPageCache().put("event", "true");
                return String.valueOf(sourceBill.getLong("id"));
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String)sourceBill.getPkValue();
            return srcFormNumber;
        }
        return null;
    }

    /**
     * For the entry type F7, requires an organization and limits the list to the organization's
     * base data and entry types of the organization or its parents. For relation bills, hides
     * bills that getNotEntityBillId lists.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if ("fvchentrytypeid".equals(key)) {
            DynamicObject acctTable = (DynamicObject)this.getModel().getValue("faccttableid");
            if(acctTable == null ){
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
            }
            // A missing organization cancels the F7 and returns, so no filter is added.
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");// 核算组织
            if(null == createorg) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择核算组织。", "VchTemplateEdit_28", "fi-ai-formplugin", new Object[0]));
                return;
            }
            List<QFilter> qFilters = new ArrayList<>();
            Long orgId;
            if (createorg.getPkValue() == null) {
                orgId = 0L;
            } else {
                orgId = (Long) createorg.getPkValue();
            }
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_vchentrytype", orgId);
            if (null != baseDataFilter) {
                qFilters.add(baseDataFilter);
            }
            Set<Long> orgIds = new HashSet<>();
            orgIds.add(orgId);
            getParentData(orgId, orgIds);
            if (orgIds.size() > 0) {
                qFilters.add(new QFilter("acctorg", "in", orgIds));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        } else if ("createorg".equals(key)) {
        }
        if ("relationbills".equals(key)){//关联单据
            List<String> notEntityBillId = AiCommonFieldUtils.getNotEntityBillId(true);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number","not in",notEntityBillId));
            filterParam.getQFilters().addAll(qFilters);
        }
    }

    /**
     * Adds the parent ids of the organization to the set, recursing up structure rows whose tree
     * type is "10" and stopping at a row without a parent. Both the cached map and a single load
     * are walked.
     */
    private void getParentData(Long id, Set<Long> idArr) {
        QFilter idFilter = new QFilter("org", "=", id);
        QFilter[] filters = { idFilter };
        Map<Object, DynamicObject> bosOrgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                "parent, view.treetype", filters);
        Iterator<Map.Entry<Object, DynamicObject>> entries = bosOrgStructureMap.entrySet()
                .iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = entries.next();
            DynamicObject orgInfo = entry.getValue();
            if (orgInfo != null) {
                String viewType = orgInfo.getString("view.treetype");
                if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                    if (null == orgInfo.get("parent")) {
                        return;
                    }
                    DynamicObject parent = (DynamicObject) orgInfo.get("parent");
                    Long parentPkValue = (Long) parent.getPkValue();
                    idArr.add(parentPkValue);
                    getParentData(parentPkValue, idArr);
                }
            }
        }
        DynamicObject bosOrgStructure = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent, view.treetype", filters);

        if (bosOrgStructure != null) {
            String viewType = bosOrgStructure.getString("view.treetype");
            if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                idArr.add(bosOrgStructure.getLong("parent"));
                getParentData(bosOrgStructure.getLong("parent"), idArr);

            }
        }
    }

    /**
     * Handles the confirms opened by afterCreateNewData and propertyChanged, keyed by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId.equals("closeCurrentPage")) {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                getView().close();
            }
        } else if (callBackId.equals("switchmainorg")) {
            // "No" on an organization switch resets the model to defaults for the new
            // organization, then loads its book type. For a copy only number, description and
            // voucher type are reset and the rows stay; otherwise every property is reset and all
            // rows are deleted. Properties whose names contain "createorg" or "bizgroupentry" are
            // never reset.
            if (event.getResult() == MessageBoxResult.No) {
                IDataModel model = getModel();
                DynamicObject newData = ORM.create().newDynamicObject(model.getDataEntityType());
                Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
                if (sourceTuple.item1) {// 是否事件
                    newData.set("eventclass", model.getValue("eventclass"));
                    newData.set("isevent", true);
                }
                newData.set("fsourcebill", model.getValue("fsourcebill"));// 凭证来源单据默认带入当前单据标识
                newData.set("createorg", getPageCache().get("newOrg"));
                newData.set("attachment", "auto"); // 单据附件默认：自动携带
                newData.set("buildvchgen", "2");
                newData.set("voucherstatus", "1"); // 凭证状态默认：新保存
                newData.set("funiontype", "0");
                newData.set("fentryorder", "1");
                DataEntityPropertyCollection properties = newData.getDynamicObjectType().getProperties();
                String status = (String) getView().getFormShowParameter().getCustomParam("status");
                if ("COPY".equals(status)) {
                    List<String> list = new ArrayList<>();
                    list.add("number");
                    list.add("fdescription");
                    list.add("fvchtypedesc");
                    list.add("fvchtype");
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            if (list.contains(prop.getName()))
                                model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                } else {
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                    int count = getModel().getEntryRowCount("vchentry");
                    for (int i = count - 1; i >= 0; i--) {
                        getModel().deleteEntryRow("vchentry", i);
                    }
                }

                loadBookType();
                model.beginInit();
                model.endInit();
                model.updateCache();
            } else if (event.getResult() == MessageBoxResult.Yes){
                IDataModel model = getModel();
                //不需要更改核算组织，只清除凭证编号，描述
                model.setValue("number",null);
                model.setValue("fdescription",null);
                clearRelationInfo();

            }
            // 取消操作，主组织设置成初始值
            else {
                // Cancel writes the cached old organization back without triggering
                // propertyChanged.
                resetOrg(getPageCache().get("oldOrg"));
            }
        } else if ("acctable".equals(callBackId)) {
            // "No" on an account table switch deletes all rows; "Yes" clears only the number,
            // description and table-dependent fields; both show common assist by the new table.
            // Cancel writes back the old table, which propertyChanged recognizes and does not ask
            // about again.
            String newTableId = getPageCache().get("newacctableId");
            if (event.getResult() == MessageBoxResult.No) {
                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                visableComassistField(Long.parseLong(newTableId));
            }else if (event.getResult() == MessageBoxResult.Yes) {
                //这里需要清除凭证编号，描述
                getModel().setValue("number",null);
                getModel().setValue("fdescription",null);
                clearRelationInfo();
                visableComassistField(Long.parseLong(newTableId));
            } else {
                String oldTable = getPageCache().get("oldacctable");
                if(oldTable != null){
                    getModel().setValue("faccttableid", oldTable);
                }
            }
        } else if ("switchbooktype".equals(callBackId)) {
            // "No" on a book type switch deletes all rows, "Yes" clears table-dependent fields,
            // and both clear the account table. Cancel restores the old book types under the
            // "bookTypeCaching" guard.
            if(event.getResult() == MessageBoxResult.No){

                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                getModel().setValue("faccttableid", null);
            } else if (event.getResult() == MessageBoxResult.Yes){
                clearRelationInfo();
                getModel().setValue("faccttableid", null);
            }else {
                List<Long> oldTypes = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("pagebooktype"), List.class);
                getPageCache().put("bookTypeCaching","true");
                getModel().setValue("booktype",oldTypes.toArray());
                getPageCache().remove("bookTypeCaching");
            }

        } else if ("viewTemplete".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
            }
        }
    }

    /**
     * Shows and enables the common assist column only when the account table has common assist
     * items.
     */
    private void visableComassistField(Long accttableId) {
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accttableId);
        if (comAssist.isEmpty()) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "fcomassistdesc" });
            this.getView().setVisible(false, new String[] {"fcomassistdesc"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[] { "fcomassistdesc" });
            this.getView().setVisible(true, new String[] {"fcomassistdesc"});
        }
    }

    /**
     * Stores the assist result for the current row; an empty item class list clears the fields and
     * the row cache entry.
     */
    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String)closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fassts","",row);
                this.getModel().setValue("fasstdesc","",row);
            } else {
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = (VchTplAsst)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", Integer.valueOf(row));
                if (vchTempAsst.getItemClassMaps().isEmpty()) { //选择界面中，取消了某个核算的选择
                    this.getModel().setValue("fassts", "", row);
                    this.getModel().setValue("fasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                } else {    //选择界面中，选择了某个核算的选择
                    this.getModel().setValue("fassts",retData.getDataStr(), row);
                    this.getModel().setValue("fasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                }
            }
        }
    }




    /**
     * 清除关联的辅助帐户、辅助维度等字段内容
     */
    private void clearRelationInfo() {
        IDataModel model = getModel();
        int count = getModel().getEntryRowCount("vchentry");
        for (int i = count - 1; i >= 0; i--) {
            model.setValue("mainfasstdesc", "", i);
            model.setValue("mainfassts", "", i);
            model.setValue("cashflowdesc", "", i);
            model.setValue("cashflowvalue", "", i);
            model.setValue("faccountdesc", "", i);
            model.setValue("faccounts", "", i);
            model.setValue("fasstdesc", "", i);
            model.setValue("fassts", "", i);
            model.setValue("fdatascopedesc", "", i);
            model.setValue("fdatascope", "", i);
            model.setValue("fcomassist", "", i);
            model.setValue("fcomassistdesc", "", i);
        }
    }

    /**
     * Gives a new row the defaults, unless the row came from the copy row operation recorded by
     * beforeDoOperation. A negative insert index means the row was appended, so the last row is
     * used.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = getModel();
        int rowindex = e.getInsertRow();
        if (rowindex < 0) {
            rowindex = model.getEntryRowCount("vchentry") - 1;
        }
        String operate = getPageCache().get("operateos");
        // 当不是复制的时候不涉及源单解析了
        if (!"copyrow_vchentry".equals(operate)) {
            defaultRowValueSetting(rowindex, readSrcMainET());
        }

    }

    /**
     * Records the operation key for afterAddRow and adds the extension controls again before the
     * operation runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        this.getPageCache().put("operateos", operateKey);

        createDynamicFieldEdit();

        // 删除行时，将后续行缓存的内容前移一行
        if ("delrow_vchentry".equals(operateKey)) {
            int allRow = this.getModel().getEntryRowCount("vchentry");
            int currentRow = this.getModel().getEntryCurrentRowIndex("vchentry");
            for (int i = currentRow; i < allRow; i++) {
                String cacheTmp = this.getPageCache().get("vch" + i);
                if (i != currentRow) {
                    this.getPageCache().put("vch" + (i - 1), cacheTmp);
                }
            }
        }
    }


    /**
     * Opens the expression dialog for the header match field as dynamic text in
     * "expressionForMatch" mode, with cache row -4.
     */
    private void showExpressionForMatch(String expressionFldKey, String entityNumber, String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // 页面标识
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String expression = (String) this.getModel().getValue(expressionFldKey);
        String descFldValue = (String) this.getModel().getValue(descFldKey);

        // 构造VchTplExpression对象
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);

        String exprJson = SerializationUtils.toJsonString(exprObj);

        // 传入对象数据
        showParameter.setCustomParam("expression", exprJson);

        // 源单Id
        String id = readSourceBill();

        String isEvent = this.getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, "expressionForMatch");

        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -4);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);

        DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }

        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");

        // 设置回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Handles the legacy rate combo: "1" on a row whose currency is not the book currency is
     * reverted to the old value with a tip. Rows outside the entry are ignored.
     */
    private void rateChangeEvent(ChangeData data) {
        String newVal = (String) data.getNewValue();
        String oldVal = (String) data.getOldValue();
        int rowindex = data.getRowIndex();
        int count = this.getModel().getEntryRowCount("vchentry");
        if (rowindex < 0 || rowindex >= count) {
            return;
        }
        String currency = (String) getModel().getValue("foricurrency", rowindex);
        if (!"@bookCurrencyID".equals(currency)
                && "1".equals(newVal)) {
            IsPropertyChanged = Boolean.FALSE;
            this.getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率”。",
                    "VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
            getModel().setValue("frate", oldVal, rowindex);
            IsPropertyChanged = Boolean.TRUE;
        }
    }

    private Boolean checkTplValidate() {
        return Boolean.TRUE;
    }

    /**
     * 打开日期设置界面
     *
     * @param name    字段KEY
     * @param desc    描述字段KEY
     * @param isEntry 是否分录
     */
    private void showExpireDateSet(String name, String desc, boolean isEntry) {
        FormShowParameter showParameter = getFormShowParameter();
        // 页面标识
        showParameter.setFormId("ai_formulafilterset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("日期设置", "VchTemplateEdit_30", "fi-ai-formplugin", new Object[0]));
        String vchExpireDateJson = null;
        String cacheKey = null;
        if (!isEntry) {
            vchExpireDateJson = (String) getModel().getValue(name);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", "head");
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetHead");
            // 源单Id
            String id = readSourceBill();

            String isEvent = this.getPageCache().get("event");
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
            vchExpireDateJson = (String) getModel().getValue(name, rowIndex);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetBody");
            // 源单Id
            String stringId = getCurrentryRowEntityName(rowIndex);
            String id = readSourceBill();

            String isEvent = this.getPageCache().get("event");
            if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
                setShowParameter(showParameter, isEvent, stringId, null);
            } else {
                setShowParameter(showParameter, isEvent, id, null);
            }
        }

        showParameter.setCustomParam("formulaFilterSetJson", vchExpireDateJson);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_formulafilterset-" + desc);
        showParameter.setCustomParam("isHead", !isEntry);
        // 设置回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, desc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 关闭日期设置
     *
     * @param closedCallBackEvent
     * @param desc                显示值
     * @param isEntry             是否分录
     **/
    private void receiveExpireDate(ClosedCallBackEvent closedCallBackEvent, String name, String desc, boolean isEntry) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            // 如果子分录扩展字段为空保存字符串为空,后期取值时就不用在解析依赖字段了
            if (StringUtils.isBlank(returnStr)) {
                if (!isEntry) {
                    getModel().setValue(name, "");
                    getModel().setValue(desc, "");
                } else {
                    int row = getModel().getEntryCurrentRowIndex("vchentry");
                    getModel().setValue(name, "", row);
                    getModel().setValue(desc, "", row);
                }
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils
                        .fromJsonString(returnStr, VchReturnData.class);
                VchExpireDate expireDate = (VchExpireDate) SerializationUtils
                        .fromJsonString(retData.getDataStr(), VchExpireDate.class);
                String suffix = null;
                if (!isEntry) {
                    suffix = "head";
                } else {
                    suffix = getModel().getEntryCurrentRowIndex("vchentry") + "";
                }
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", suffix);
                if (expireDate.getItems().size() == 0) {
                    if (!isEntry) {
                        getModel().setValue(name, "");
                        getModel().setValue(desc, "");
                    } else {
                        int row = getModel().getEntryCurrentRowIndex("vchentry");
                        getModel().setValue(name, "", row);
                        getModel().setValue(desc, "", row);
                    }
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                } else {
                    String description = expireDate.getDescriptionString();
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    if (!isEntry) {
                        getModel().setValue(name, retData.getDataStr());
                        getModel().setValue(desc, description);
                    } else {
                        int row = getModel().getEntryCurrentRowIndex("vchentry");
                        getModel().setValue(name, retData.getDataStr(), row);
                        getModel().setValue(desc, description, row);
                    }
                }
            }
        }
    }

    /**
     * 显示辅助帐类别分配界面
     */
    private void showMainAsstsSetForm() {
        // Opens the main assist dialog for the current row. A cash flow setting is needed, and
        // missing item classes are added to the stored setting first.
        FormShowParameter showParameter = getFormShowParameter();
        // 页面标识
        showParameter.setFormId("ai_vchmainasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String acctsJson = (String) getModel().getValue("cashflowvalue", rowIndex);
        String acctsDescJson = (String) getModel().getValue("cashflowdesc", rowIndex);
        if (StringUtils.isBlank(acctsDescJson)) {
            getView().showMessage(ResManager.loadKDString("请先设置现金流量项目。", "VchTemplateEdit_31", "fi-ai-formplugin", new Object[0]));
            return;
        }
        VchTplCashflow vchTplCash = (VchTplCashflow) SerializationUtils.fromJsonString(acctsJson, VchTplCashflow.class);
        String asstsJson = (String) getModel().getValue("mainfassts", rowIndex);
        VchTplMainAsst mainAssts = null;
        if (StringUtils.isBlank(asstsJson)) {
            mainAssts = new VchTplMainAsst();
        } else {
            mainAssts = (VchTplMainAsst) SerializationUtils.fromJsonString(asstsJson, VchTplMainAsst.class);
        }

        updateMainAsstFromCash(vchTplCash, mainAssts);

        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(mainAssts));
        showParameter.setCustomParam("accttype", vchTplCash.getSourcetype());
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        showParameter.setCustomParam("origin", SerializationUtils.toJsonString(updateMainAsstTypeId(vchTplCash)));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmainasst-mainfasstdesc");
        showParameter.setCustomParam("ai_row_index", rowIndex);
        showParameter.getCustomParams().put("treenodes", getPageCache().get("fdcvalue"));

        // 源单Id
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();

        String isEvent = this.getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "mainfasstdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Adds an item map for each assist type the cash flow setting brings in. Fixed settings read
     * the types of their items; mapped or expression settings take every type from bd_asstacttype.
     * Expression settings leave the map list unchanged.
     */
    private void updateMainAsstFromCash(VchTplCashflow vchTempCash, VchTplMainAsst assts) {
        // 根据现金流量更新；
        String sourceType = vchTempCash.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<String>();
        if ("fix".equalsIgnoreCase(sourceType)) {
            if (!vchTempCash.getVchFixData().isEmpty()) {
                allAsstTypeID = updateMainAsstTypeId(vchTempCash);
            } else {
                Long cashID = vchTempCash.getConstid();
                DynamicObject cash = null;
                try {
                    cash = BusinessDataServiceHelper.loadSingle(cashID, "gl_cashflowitem",
                            "id,assistentry.id,assistentry.asstypeid");
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置",
                            "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
                }
                DynamicObjectCollection assistentry = cash.getDynamicObjectCollection("assistentry");
                for (DynamicObject assitem : assistentry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                    if (asstactitem != null) {
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourceType) || "exp".equalsIgnoreCase(sourceType)) {
            // The filter 1 = 1 selects every row of bd_asstacttype.
            DynamicObjectCollection queries = QueryServiceHelper.query("bd_asstacttype", "id",
                    new QFilter("1", "=", 1).toArray());
            for (DynamicObject query : queries) {
                allAsstTypeID.add(query.getString("id"));
            }
        }

        // 验证缓存的值和从现金流量得到的是否一致。
        if (!"exp".equalsIgnoreCase(sourceType)) {
            boolean itemMapDeleteFlag = false;// 用来标示是否有删除的科目， 有删除科目才异动分录的数据

            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();

            while (acctItemMapIt.hasNext()) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {
                }
            }

            // 添加在现有的数据中没有的科目ID
            Set<String> currentItemIDs = assts.getAllItemID();
            for (String acctItemID : allAsstTypeID) {
                if (!currentItemIDs.contains(acctItemID)) {
                    VchTplMainItemMap itemMap = new VchTplMainItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);
                }
            }
            // 有的删除才异动取数
            if (itemMapDeleteFlag) {
                // 对分录上科目的维度做判断，如果当前的维度还有当前维度不存在。
                // 判断当前维度的factorkey是不是在账簿中有
                Set<String> allFactorEntitys = new HashSet<String>();
                for (AbstractVchTplItemMap x : acctItemMap) {
                    if (x.getAsstDimMapID() != 0L) {
                        DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(x.getAsstDimMapID(),
                                "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }
                // 如果所设置的取数项不在账簿中则取消设置的取数项
                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
                while (asstFactorsIt.hasNext()) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (!allFactorEntitys.contains(x.getFactorKey())) {
                        asstFactorsIt.remove();
                    }
                }
            }
        }
    }

    // 获取固定值现金流量的辅助帐项目类型
    private Set<String> updateMainAsstTypeId(VchTplCashflow vchTplcashflow) {
        Set<String> result = new HashSet<String>();
        List<VchTplCashflowConst> items = vchTplcashflow.getVchFixData();
        if (items.size() == 0) {
            return result;
        }
        Set<String> asstTypeIds = new HashSet<String>(items.size());
        Set<Long> constIds = new HashSet<Long>(items.size());
        for (VchTplCashflowConst item : items) {
            constIds.add(item.getCashflowConstId());
        }
        DynamicObject[] cashflows = BusinessDataServiceHelper.load("gl_cashflowitem",
                "id,assistentry.id,assistentry.asstypeid", new QFilter[]{new QFilter("id", "in", constIds)});
        for (DynamicObject cashflow : cashflows) {
            DynamicObjectCollection assistentry = cashflow.getDynamicObjectCollection("assistentry");
            for (DynamicObject assitem : assistentry) {
                DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                if (asstactitem != null) {
                    asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
                }
            }
        }
        result.addAll(asstTypeIds);
        return result;
    }

    /**
     * 确认设置辅助帐类别分配后，返回值放在辅助帐类别分配文本控件中
     *
     * @param closedCallBackEvent
     */
    private void receiveMainAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            int row = getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("mainfassts", "", row);
                getModel().setValue("mainfasstdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
                        VchReturnData.class);
                VchTplMainAsst vchTempAsst = (VchTplMainAsst) SerializationUtils.fromJsonString(
                        retData.getDataStr(), VchTplMainAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    getModel().setValue("mainfassts", "", row);
                    getModel().setValue("mainfasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                } else {
                    getModel().setValue("mainfassts", retData.getDataStr(), row);
                    getModel().setValue("mainfasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                }
            }
        }
    }

    /**
     * Extension fields have no designed controls, so plain text edits with this plugin as click
     * listener are supplied for them.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        loadExtFieldInfo();
        String key = e.getKey();
        String nodescKey = key.replace("desc", "");
        if (extTplHeadFieldKey.contains(nodescKey) || extTplEntryFieldKey.contains(nodescKey)) {
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.addClickListener(this);
            fieldEdit.setView(this.getView());
            e.setControl(fieldEdit);
        }
    }

    /**
     * Adds the extension columns to the vchentry grid and the extension header fields to
     * fs_baseinfo in the client metadata; when the metadata path is not found, it logs and adds
     * nothing.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<String, Object>();
        mapEntry.put("id", "vchentry");
        FormShowParameter source = (FormShowParameter) e.getSource();
        Tuple<List, List> result = buildDyncColumns(source);
        if (result == null) {
            logger.info("result can not be null");
            return;
        }
        mapEntry.put("columns", result.item1);
        e.getItems().add(mapEntry);

        Map<String, Object> mapHead = new HashMap<String, Object>();
        mapHead.put("id", "fs_baseinfo");
        mapHead.put("items", result.item2);
        e.getItems().add(mapHead);
    }

    /**
     * The runtime controls for extension fields are added before binding so their values are
     * bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        createDynamicFieldEdit();
    }


    /**
     * Gives the page an entity type with extension properties: each entry field gets a text
     * property and its "desc" twin cloned from flocalamountdesc on the vchentry type, and each
     * header field the same cloned from conditiondesc. The property index is rebuilt after the
     * additions.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1.getMessage());
        }

        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        EntryProp bizEntry = (EntryProp)newMainType.getProperty("bizgroupentry");
        SubEntryProp entry = (SubEntryProp)bizEntry.getDynamicCollectionItemPropertyType().getProperty("vchentry");
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
        // 克隆一个新的属性类型、并挂接到现有的 SubEntryType 上。

        TextProp extProp = null;
        TextProp extDescProp = null;
        TextProp prop = (TextProp)entryType.getProperty("flocalamountdesc");
        for (int i = 0; i < entryFields.size(); ++i) {
            VchTplField field = entryFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extProp = (TextProp)prop.clone();
                extDescProp = (TextProp)extProp.clone();
            } catch (CloneNotSupportedException ignored) {}
            if (extProp != null) {
                extProp.setAlias(columnKey);
                extProp.setName(columnKey);
                extProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extProp); // 为分录数据对象类型，增加属性
            }
            if (extDescProp != null) {
                extDescProp.setAlias(columnKey + "desc");
                extDescProp.setName(columnKey + "desc");
                extDescProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extDescProp); // 为分录数据对象类型，增加属性
            }
        }

        // 表头
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        TextProp extHeadProp = null;
        TextProp extHeadDescProp = null;
        TextProp headProp = (TextProp)newMainType.getProperty("conditiondesc");
        for (int i = 0; i < headFields.size(); ++i) {
            VchTplField field = headFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extHeadProp = (TextProp)headProp.clone();
                extHeadDescProp = (TextProp)headProp.clone();
            } catch (CloneNotSupportedException ignored) {}
            if (extHeadProp != null) {
                extHeadProp.setAlias(columnKey);
                extHeadProp.setName(columnKey);
                extHeadProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadProp);
            }
            if (extHeadDescProp != null) {
                extHeadDescProp.setAlias(columnKey + "desc");
                extHeadDescProp.setName(columnKey + "desc");
                extHeadDescProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadDescProp);
            }
        }

        // 这是为了清除缓存，重新建立属性索引。
        newMainType.createPropIndexsNoCache();

        // 设置返回的数据实体类型
        e.setNewEntityType(newMainType);
    }

    /**
     * Builds runtime controls for the extension fields and attaches them to the vchentry grid and
     * the fs_baseinfo panel.
     */
    private void createDynamicFieldEdit() {
        // 表体
        EntryAp entryAp = createDynamicEntryAp();
        EntryGrid entryGrid = this.getView().getControl("vchentry");
        List<Control> entryFieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : entryFieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // 表头
        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        Container flexContainer = (Container)this.getView().getControl("fs_baseinfo");
        List<Control> fieldEdits = ((Container)flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            flexContainer.getItems().add(fieldEdit);
        }
    }

    /**
     * Describes two text fields per header extension field, the value and its "desc" twin, both
     * named after the field.
     */
    private FlexPanelAp createDynamicBaseInfoFlexAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey("fs_baseinfo");
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        for (int i = 0; i < headFields.size(); ++i) {
            FieldAp fieldAp = new FieldAp();
            VchTplField headField = headFields.get(i);
            String columnKey = headField.getTplFieldKey();
            fieldAp.setId(columnKey); // 本体的标识
            fieldAp.setKey(columnKey); // 挂接到当前个ap的标识
            fieldAp.setName(new LocaleString(headField.getTplFieldName()));
            fieldAp.setFireUpdEvt(false);
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            ap.getItems().add(fieldAp);

            FieldAp fieldApDesc = new FieldAp();
            String columnKeyDesc = headField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc); // 本体的标识
            fieldApDesc.setKey(columnKeyDesc); // 挂接到当前个ap的标识
            fieldApDesc.setName(new LocaleString(headField.getTplFieldName()));
            fieldApDesc.setFireUpdEvt(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            ap.getItems().add(fieldApDesc);
        }
        return ap;
    }

    /**
     * Describes two 140px text columns per entry extension field, the value and its "desc" twin.
     */
    private EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("vchentry"); // 挂接到表单上的 key, 表单代码中需要引用此key
        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        // 遍历自定义字段集合，依次创建
        for (int i = 0; i < entryFields.size(); ++i) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            VchTplField entryField = entryFields.get(i);
            String columnKey = entryField.getTplFieldKey();
            fieldAp.setId(columnKey); // 本体的标识
            fieldAp.setKey(columnKey); // 挂接到当前个ap的标识
            fieldAp.setName(new LocaleString(entryField.getTplFieldName()));
            fieldAp.setWidth(new LocaleString("140px"));
            fieldAp.setFireUpdEvt(false);
            fieldAp.setFreeze(false);
            // 文本
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            entryAp.getItems().add(fieldAp);

            EntryFieldAp fieldApDesc = new EntryFieldAp();
            String columnKeyDesc = entryField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc); // 本体的标识
            fieldApDesc.setKey(columnKeyDesc); // 挂接到当前个ap的标识
            fieldApDesc.setName(new LocaleString(entryField.getTplFieldName()));
            fieldApDesc.setWidth(new LocaleString("140px"));
            fieldApDesc.setFireUpdEvt(false);
            fieldApDesc.setFreeze(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            entryAp.getItems().add(fieldApDesc);
        }
        return entryAp;
    }

    /**
     * Appends the extension columns and header fields to the form's client metadata. It walks from
     * "context" through "advconap_vchentry" and "advconchildap_vchentry" to the "vchentry" grid,
     * and takes "fs_baseinfo" from "context"; if any node is missing it returns null.
     */
    private Tuple<List,List> buildDyncColumns(FormShowParameter source) {
        EntryAp entryAp = createDynamicEntryAp();
        List<Map> newColumns = (List)entryAp.createControl().get("columns");
        // 把这些新属性，往表单元数据这棵树上挂接
        // 获取基础模型
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        String metadata = metaService.loadClientFormMeta(source.getFormId());
        Map parseObj = JSON.parseObject(metadata);
        JSONArray items = (JSONArray)parseObj.get("items");
        // 第一层 items 下找到 context
        JSONObject context = getJSONObject(items, "id", "context");
        if (context == null) return null;
        JSONArray contextItems = (JSONArray)context.get("items");
        JSONObject advconap_vchentry = getJSONObject(contextItems, "id", "advconap_vchentry");
        if (advconap_vchentry == null) return null;
        JSONArray advconap_vchentryItems = (JSONArray)advconap_vchentry.get("items");
        JSONObject advconchildap_vchentry = getJSONObject(advconap_vchentryItems, "id", "advconchildap_vchentry");
        if (advconchildap_vchentry == null) return null;
        JSONArray advconchildap_vchentryItems = advconchildap_vchentry.getJSONArray("items");
        // 转换 items -> columns, 挂载到 id = vchentry 的 entryap 上
        JSONObject component = getJSONObject(advconchildap_vchentryItems, "id", "vchentry");
        if (component == null) return null;
        JSONArray columns = component.getJSONArray("columns");
        // 跳过前两列，只追加其后的动态列
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            if (i >= 2) {
                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }

        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        List<Map> map = (List)flexPanelAp.createControl().get("items");
        JSONObject fs_baseinfo = getJSONObject(contextItems, "id", "fs_baseinfo");
        if (fs_baseinfo == null) return null;
        JSONArray fs_baseinfo_items = fs_baseinfo.getJSONArray("items");
        fs_baseinfo_items.addAll(map);

        Tuple<List,List> result = new Tuple(columns,fs_baseinfo_items);
        return result;
    }

    /**
     * Returns the first object whose given key equals the value, or null.
     */
    private JSONObject getJSONObject(JSONArray items, String key, String value){
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            if (value.equals(obj.get(key))){
                return obj;
            }
        }
        return null;
    }

    /**
     * Returns whether the template is event-based and its source object. Event templates use the
     * event class. Bill templates use the main source bill, except when click set
     * "isvoucherentry": then the current row's belongsource, or its relation entity name, is
     * loaded, and the flag is reset. Only the first call after a row click sees the row's source,
     * so in the show methods getFormShowParameter consumes it.
     */
    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        IDataModel model = getModel();
        boolean isEvent = (Boolean) model.getValue("isevent");
        DynamicObject obj = null;
        if (isEvent) {
            obj = (DynamicObject) model.getValue("eventclass");
        } else {
            String isEntry = getPageCache().get("isvoucherentry");
            if (StringUtils.isNotEmpty(isEntry)) {
                int curIndex = model.getEntryCurrentRowIndex("vchentry");
                Object value = model.getValue("belongsource", curIndex);
                Object values = getCurrentryRowEntityName(curIndex);
                if ((value != null) && StringUtils.isNotEmpty(value + "")) {
                    obj = BusinessDataServiceHelper.loadSingle(model.getValue("belongsource", curIndex),
                            "bos_entityobject");
                } else if ((values != null) && StringUtils.isNotEmpty(values + "")) {
                    obj = BusinessDataServiceHelper.loadSingle(values,
                            "bos_entityobject");
                } else {
                    obj = (DynamicObject) model.getValue("fsourcebill");
                }
                getPageCache().put("isvoucherentry", "");
            } else {
                obj = (DynamicObject) model.getValue("fsourcebill");
            }
        }
        return new Tuple<>(isEvent, obj);
    }

    /**
     * Starts a dialog parameter with the event flag and the source key under three names; it
     * throws when there is no source.
     */
    private FormShowParameter getFormShowParameter() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin"));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        showParameter.setCustomParam("billEntityNumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("entitynumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("sourcebill", sourceTuple.item2.getPkValue().toString());
        return showParameter;
    }

    /**
     * For bill templates, refreshes the entry combos for the current row's relation entity when
     * that name is not empty, then returns the page cache entry for the property.
     */
    private String getFieldBySrcType(String property) {
        IDataModel model = getModel();
        Object value = model.getValue("isevent");
        if (Objects.equals(false, value)) {
            int curIndex = model.getEntryCurrentRowIndex("vchentry");
            Object sourceNumber = model.getValue("belongsource", curIndex);
            Object sourceNumbers = getCurrentryRowEntityName(curIndex);
            sourceNumber = sourceNumbers != null ? sourceNumbers : sourceNumber;
            if (!"null".equals(sourceNumber) && (sourceNumber != null) && StringUtils.isNotEmpty(sourceNumber + "")) {
                fillEntryComboBox(MetadataServiceHelper.getDataEntityType(sourceNumber.toString()));
            }

        }
        return getPageCache().get(property);
    }

    /**
     * Applies a relation source: the belongsource combo offers the main bill and the relation
     * bill, and rows are deleted by the given predicate. Without a relation source, rows owned by
     * another bill are deleted and the column hidden. Event templates hide the relation source.
     */
    private void setRelationVoucher(String relationshipSourcebill){
        IDataModel model = getModel();
        if (StringUtils.isNotEmpty(relationshipSourcebill)) {
            fillCurrencyItems(readSrcMainET());
            model.setValue("relationsource", relationshipSourcebill);
            this.getView().setVisible(Boolean.TRUE, "belongsource");
            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName = ((DynamicObject)model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);
            ComboItem item = new ComboItem();
            item.setValue(relationshipSourcebill);
            String sourceName = ((DynamicObject)model.getValue("relationsource")).getString("name");
            item.setCaption(new LocaleString(sourceName));
            items.add(item);
            ComboEdit fieldEditor = (ComboEdit)this.getView().getControl("belongsource");
            fieldEditor.setComboItems(items);
            removeRelationEntry(Boolean.TRUE, k -> {
                boolean equalSource = !Objects.equals(getModel().getValue("fsourcebill_id"), k.getString("belongsource"));
                boolean equalBelong = !StringUtils.isNotBlank(k.getString("belongsource"))
                        && Objects.equals(k.getString("belongsource"), relationshipSourcebill);
                return equalSource && equalBelong;
            });
        } else {
            removeRelationEntry(Boolean.FALSE, k -> !getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
        }
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationsource");
        }
    }

    /**
     * Applies relation bills. Selecting the main bill itself is undone with a message. The
     * belongsources combo lists the main bill and the relation bills. Rows owned by a bill that is
     * neither selected, nor named by a selected bill, nor the main bill are deleted.
     */
    private void setRelationVouchers(DynamicObjectCollection relationshipSourcebills, Boolean isdelete){
        IDataModel model = getModel();
        if (relationshipSourcebills != null && relationshipSourcebills.size() > 0) {
            fillCurrencyItems(readSrcMainET());
            this.getView().setVisible(Boolean.TRUE, "belongsources");
            List<Object> relationCol = (List<Object>)relationshipSourcebills.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
            Object sourcebill = model.getValue("fsourcebill_id");
            if(relationCol.contains(sourcebill)){
                this.getView().showMessage(ResManager.loadKDString("关联单据不能选择本单，已自动帮您删除。", "VchTemplateEdit_37", "fi-ai-formplugin"));
                relationCol.remove(sourcebill);
                model.setValue("relationbills", relationCol.toArray());
            }
            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName = ((DynamicObject)model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);
            List<ComboItem> returnComboItem = AiCommonFieldUtils.returnComboItemWithVoucher(relationshipSourcebills, "id");
            items.addAll(returnComboItem);
            ComboEdit fieldEditor = (ComboEdit)this.getView().getControl("belongsources");
            fieldEditor.setComboItems(items);
            removeRelationsEntry(Boolean.TRUE, k -> {
                return StringUtils.isNotBlank(k.getString("belongsources")) && !relationCol.contains(k.getString("belongsources")) &&
                        !relationCol.contains(AiCommonFieldUtils.getRebillEntityName(k.getString("belongsources"))) &&
                        !Objects.equals(sourcebill, k.getString("belongsources"));
            });

        } else if(isdelete) {
            removeRelationsEntry(Boolean.FALSE, k -> !getModel().getValue("fsourcebill_id").equals(k.getString("belongsources")));

        }
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationbills");
            getView().setVisible(false, "recommonfield");
        }
    }

    /**
     * Sets the belongsource column's visibility, then deletes the rows the predicate selects,
     * collecting all indexes before deleting.
     */
    private void removeRelationEntry(boolean isVisible, Function<? super DynamicObject,? extends Boolean> function){
        this.getView().setVisible(isVisible, "belongsource");
        DynamicObjectCollection colls =  getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for(DynamicObject coll: colls){
            if(function.apply(coll)){
                intList.add(index);
            }
            index++;
        }
        // 倒序删除，避免行号变化
        for(int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }
    }

    /**
     * Same for belongsources. When the column is hidden, the remaining rows' belongsources are
     * blanked directly on the data objects, not through the model.
     */
    private void removeRelationsEntry(boolean isVisible, Function<? super DynamicObject,? extends Boolean> function){
        this.getView().setVisible(isVisible, "belongsources");
        DynamicObjectCollection colls =  getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for(DynamicObject coll: colls){
            if(function.apply(coll)){
                intList.add(index);
            }
            index++;
        }
        for(int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }
        if (!isVisible) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("vchentry");
            for (DynamicObject entryData : entryEntity) {
                entryData.set("belongsources", "");
            }
        }
    }

    /**
     * Opens the common field dialog with the stored mapping; a relation source is required.
     */
    private void showCommonField(){
        Object relationsource = getModel().getValue("relationsource");
        if (relationsource != null) {
            FormShowParameter showParameter = new FormShowParameter();
            // 设置要打开的表单标识--公共字段设置
            showParameter.setFormId("ai_commonfield");
            // 设置表单的打开风格
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = getModel().getValue("commonfielddesc");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("commonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "commonfield"));
            // 打开弹框表单
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }

    /**
     * Opens the relation field dialog with the stored mapping info; at least one relation bill is
     * required.
     */
    private void showReCommonField(){
        DynamicObjectCollection relationsource = (DynamicObjectCollection) getModel().getValue("relationbills");
        if (relationsource != null && !relationsource.isEmpty()) {
            FormShowParameter showParameter = new FormShowParameter();
            // 设置要打开的表单标识--公共字段设置
            showParameter.setFormId("ai_recommonfield");
            // 设置表单的打开风格
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = getModel().getValue("recommoninfo");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("recommonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "recommonfield"));
            // 打开弹框表单
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }



    /**
     * 公共字段参数回显
     */
    private void receiveCommonSet(ClosedCallBackEvent args) {
        Object data = args.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", data);
        }
    }

    /**
     * The result's "str" holds another JSON map whose values are joined with " ; " in the map's
     * iteration order, e.g. "A ; B"; the full result goes to recommoninfo.
     */
    private void receiveCommonSetcol(ClosedCallBackEvent args) {
        Object data = args.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("str");
            if (str != null) {
                Map<String, String> strMap = SerializationUtils.fromJsonString(str, Map.class);
                List<String> collect = strMap.entrySet().stream().map(str1 -> str1.getValue()).collect(Collectors.toList());
                str = StringUtils.join(collect.toArray(), " ; ");
            }
            this.getModel().setValue("recommonfield", str);
            this.getModel().setValue("recommoninfo", data);
        }
    }

    /**
     * Rebuilds the common field display from the stored field keys, using display names from the
     * source and relation entities.
     */
    private void afterCreateCommon(VCHTemplate createdModel) {
        if (StringUtils.isNotBlank(createdModel.getSourceField())) {
            String sourceField = createdModel.getSourceField();
            String targetField = createdModel.getTargetField();
            DynamicObject fsourcebill = (DynamicObject) this.getModel().getValue("fsourcebill");
            DynamicObject relationsource = (DynamicObject) this.getModel().getValue("relationsource");
            MainEntityType fsourcebillType = MetadataServiceHelper.getDataEntityType(fsourcebill.getString("number"));
            MainEntityType relationsourceType = MetadataServiceHelper.getDataEntityType(relationsource.getString("number"));
            Map<String, String> map = new HashMap<>(4);
            map.put("sourcename", fsourcebillType.getProperty(sourceField).getDisplayName().getLocaleValue());
            map.put("targetname", relationsourceType.getProperty(targetField).getDisplayName().getLocaleValue());
            map.put("sourcefield", sourceField);
            map.put("targetfield", targetField);

            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", SerializationUtils.toJsonString(map));
        }
    }

    /**
     * Hides the owning bill column when no relation bills are stored, restores the relation field
     * mapping, and refreshes the relation bill controls without deleting rows.
     */
    private void afterCreateCommonCol(VCHTemplate createdModel) {
        List<String> relationshipSourcebillcol = createdModel.getRelationshipSourcebillcol();
        //未选择关联来源单据时隐藏所属来源列
        if(relationshipSourcebillcol.isEmpty()) {
            getView().setVisible(false, "belongsources");
        }

        if(null!= createdModel.getSourceAndTargetFieldcol() && createdModel.getSourceAndTargetFieldcol().size() > 0){
            Map<String, String> sourceAndTargetFieldcol = createdModel.getSourceAndTargetFieldcol();
            this.getModel().setValue("recommonfield",sourceAndTargetFieldcol.get("str"));
            this.getModel().setValue("recommoninfo",SerializationUtils.toJsonString(sourceAndTargetFieldcol));
        }
        this.setRelationVouchers((DynamicObjectCollection) this.getModel().getValue("relationbills"), Boolean.FALSE);
}

    /**
     * After the batch fill operation, copies the focused field of the current row down the entry.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("batchfillentry".equals(args.getOperateKey())) {
            banchFillEntryVou(args);
        }
    }

    /**
     * 批量填充：将当前分录行焦点字段的值填充到其后的所有分录行
     */
    private void banchFillEntryVou(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        int currentRow = model.getEntryCurrentRowIndex("vchentry");
        if (currentRow < 0) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("vchentry");
        EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();
        if (EntryViewType.TiledView.equals(entryViewType)) {
            return;
        }
        String descFieldKey = entryGrid.getEntryState().getFocusField();
        String currFieldKey = entryDescriptionMapper.get(descFieldKey);
        if (StringUtils.isEmpty(currFieldKey)) {
            return;
        }
        Control control = this.getView().getControl(currFieldKey);
        if (null == control || control instanceof EntryFieldContainer) {
            return;
        }

        FieldEdit fieldEdit = (FieldEdit) control;
        List<IDataEntityProperty> selProps = getSelPropertys(fieldEdit);
        if (null == selProps || selProps.isEmpty()) {
            return;
        }
        Object[] values = new Object[selProps.size()];
        for (int i = 0; i < selProps.size(); i++) {
            values[i] = model.getValue(selProps.get(i).getName(), currentRow);
        }

        fillFieldValue(fieldEdit, selProps, values, currentRow);
    }

    /**
     * Returns the properties a field edit writes: the start and end fields for range edits,
     * otherwise its own field, keeping only those that allow multi-fill.
     */
    private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
        List<IDataEntityProperty> list = new ArrayList<>();
        if ((fieldEdit instanceof DateRangeEdit) || (fieldEdit instanceof TimeRangeEdit)) {
            String startDate = fieldEdit instanceof DateRangeEdit
                    ? ((DateRangeEdit) fieldEdit).getStartDateFieldKey()
                    : ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
            String endDate = fieldEdit instanceof DateRangeEdit
                    ? ((DateRangeEdit) fieldEdit).getEndDateFieldKey()
                    : ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();

            IDataModel model = this.getView().getService(IDataModel.class);
            list.add(model.getProperty(startDate));
            list.add(model.getProperty(endDate));

        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
        }

        List<IDataEntityProperty> selProps = new ArrayList<IDataEntityProperty>();
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            }
        }

        return selProps;
    }

    /**
     * Writes the values to each row after the current one.
     */
    private void fillFieldValue(FieldEdit fieldEdit, List<IDataEntityProperty> selProps, Object[] values, int currentRow) {
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("vchentry");
        for (int row = currentRow + 1; row < rowCount; row++) {
            for (int j = 0; j < selProps.size(); j++) {
                IDataEntityProperty property = selProps.get(j);
                Object value = values[j];
                model.setValue(property.getName(), value, row);
            }
        }
    }

    /**
     * Passes the event flag once and removes it, then the source id as "build" and the dialog mode
     * as "srcMainEntityType" (null for most dialogs).
     */
    private void setShowParameter(FormShowParameter showParameter, String isEvent, String id, String func) {
        if (StringUtils.isNotBlank(isEvent)) {
            showParameter.setCustomParam("event", isEvent);
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        showParameter.setCustomParam("srcMainEntityType", func);
    }

    /**
     * Copies mappings from an old assist setting for the given item classes into newVchTplAsst and
     * returns its JSON and a description. Each match appends its item name and "/" to the
     * description passed in, e.g. "" and item "Dept" give "Dept/". Factor sources whose factor
     * name appears in the item's dimension map are copied too. The lists and the target object are
     * filled in place, so repeated calls accumulate.
     */
    private HashMap<String, String> fillFieldAsst(Set<String> result, VchTplAsst vchTplAsst, String newFasstdesc,
                                                  String newFassts, List<AbstractVchTplItemMap> newVchLists, List<VchTplAsstDimFactorSource> newVchSourceLists, VchTplAsst newVchTplAsst) {
        HashMap<String, String> map = new HashMap<String, String>(2);
        if (result.size() > 0) {
            for (Iterator<String> iterator = result.iterator(); iterator.hasNext(); ) {
                String s = iterator.next();

                //如果辅助项有核算项目映射
                if (null != vchTplAsst && null != vchTplAsst.getItemClassMaps()) {
                    List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                    List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                    AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                    VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                    if (vchLists != null && vchLists.size() > 0) {
                        for (int idx = 0; idx < vchLists.size(); idx++) {
                            //获取这些核算项目类对应的模板中的对应的配置，例如项目名称，值来源，表达式
                            if (s.equals(vchLists.get(idx).getItemClass())) {
                                newFasstdesc = newFasstdesc + vchLists.get(idx).getItemName() + "/";
                                vchMap.setAsstDimMapID(vchLists.get(idx).getAsstDimMapID());
                                vchMap.setConstName(vchLists.get(idx).getConstName());
                                vchMap.setConstType(vchLists.get(idx).getConstType());
                                vchMap.setConstValue(vchLists.get(idx).getConstValue());
                                vchMap.setExp(vchLists.get(idx).getExp());
                                vchMap.setExpDesc(vchLists.get(idx).getExpDesc());
                                vchMap.setItemClass(vchLists.get(idx).getItemClass());
                                vchMap.setIscustom(false);
                                vchMap.setItemName(vchLists.get(idx).getItemName());
                                vchMap.setItemNumber(vchLists.get(idx).getItemNumber());
                                vchMap.setItemType(vchLists.get(idx).getItemType());
                                vchMap.setSourceFieldKey(vchLists.get(idx).getSourceFieldKey());
                                vchMap.setVchTplAgrss(vchLists.get(idx).getVchTplAgrss());
                                vchMap.setVchTplAgrssName(vchLists.get(idx).getVchTplAgrssName());
                                newVchLists.add(vchMap);
                                //获取需要取值的辅助项属性名称及其在模板中对应的配置，例如值来源，表达式
                                if (vchLists.get(idx).getAsstDimMapID() > 0L && vchListsSource != null && vchListsSource.size() > 0) {
                                    QFilter filter = new QFilter("id", "=", Long.valueOf(vchLists.get(idx).getAsstDimMapID()));
                                    ArrayList<QFilter> array = new ArrayList<QFilter>();
                                    array.add(filter);
                                    DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                    if (dObejct != null && dObejct.size() > 0) {
                                        for (int c = 0; c < dObejct.size(); c++) {
                                            DynamicObject dob = (DynamicObject) dObejct.get(c);
                                            for (int b = 0; b < vchListsSource.size(); b++) {
                                                if (dob.get("factorname").equals(vchListsSource.get(b).getFactorName())) {
                                                    vchMapSource.setDataType(vchListsSource.get(b).getDataType());
                                                    vchMapSource.setEntityExp(vchListsSource.get(b).getEntityExp());
                                                    vchMapSource.setEntityExpDesc(vchListsSource.get(b).getEntityExpDesc());
                                                    vchMapSource.setFactorKey(vchListsSource.get(b).getFactorKey());
                                                    vchMapSource.setFactorName(vchListsSource.get(b).getFactorName());
                                                    vchMapSource.setSourceFieldKey(vchListsSource.get(b).getSourceFieldKey());
                                                    newVchSourceLists.add(vchMapSource);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        newVchTplAsst.setItemClassMaps(newVchLists);
        newVchTplAsst.setAsstFactors(newVchSourceLists);
        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
        map.put("fassts", newFassts);
        map.put("fasstdesc", newFasstdesc);
        return map;
    }

    // 通过sql语句修改使用组织
    private static void updatevchTempObjU(Long id, String oldOrg, Long fuseorgid) {
        Long oldOrgId = 0L;
        if (StringUtils.isNotBlank(oldOrg)) {
            oldOrgId = Long.parseLong(oldOrg);
        }
        String sql = "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{fuseorgid, id, oldOrgId});
    }

    /**
     * 自定义function.xml
     */
    private static void customiseXML(IPageCache pageCache, FormShowParameter showParameter, String type) {
        String funcsXML = pageCache.get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(type);
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            pageCache.put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
    }

    /**
     * Returns the relation entity name for the row's belongsources, or "" when the row has none.
     */
    private String getCurrentryRowEntityName(int rowIndex) {
        String result = "";
        Object billtype = this.getModel().getValue("belongsources", rowIndex);
        if (null != billtype) {
            result = AiCommonFieldUtils.getRebillVoucherName((String) billtype);
        }
        return result;
    }


    /**
     * Presets a row for a newly chosen owning bill: account, explanation, expiry date, cash flow,
     * currency, rate and amounts are set from fixed dialog-style results, updating the row cache
     * as the dialogs would. It runs only when the new owner contains "-" and the old one did not;
     * any exception is logged at info level and the rest is skipped.
     */
    private void preSetVoucherInfo(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        if(newValue == null || !newValue.toString().contains("-")) {
           return;     
        }
        try {
        	if(oldValue != null && oldValue.toString().contains("-")) {
        		return;
        	}
			IDataModel model = getModel();
			// A fixed account result whose account is read by expression; it goes through the same
			// steps as receiveAcctsSet.
			String json_ac = "{\"status\":true,\"dataStr\":\"{\\\"handinput\\\":\\\"0\\\",\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"mappingid\\\":0,\\\"acctName\\\":\\\"id\\\",\\\"acctNumber\\\":\\\"\\\",\\\"exp\\\":\\\"account.id\\\",\\\"accts\\\":[],\\\"factorMaps\\\":[],\\\"vchTplAcccounts\\\":{\\\"items\\\":[]}}\",\"formId\":\"ai_vchacct-faccountdesc\"}";
			VchReturnData retData = SerializationUtils.fromJsonString(json_ac, VchReturnData.class);
			VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
			HashMap<String, String> map = new HashMap<>(2);
			   /*设置特殊辅助项*/
			Set<String> allAsstTypeID = new HashSet<>();
			
     			String sourceType = vchTempAccts.getSourcetype();
            if("conditionexp".equalsIgnoreCase(sourceType)) {
                allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");

                getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
            }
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
					boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0 || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
					getView().setEnable(!asstDescDisabled, row, new String[]{"fasstdesc", "fassts"});
					if(asstDescDisabled) {
						model.setValue("fasstdesc", "", row);
						model.setValue("fassts", "", row);
					}
				}
				/*根据前面的分录找出最近变更的一行，取值进行设置*/
				String isAdd = (String)getPageCache().get("isAdd");//是否为增加新分录
				getPageCache().remove("isAdd");
				String newFasstdesc = "";
				String newFassts = "";
				VchTplAsst newVchTplAsst = new VchTplAsst();
				List<AbstractVchTplItemMap> newVchLists = new ArrayList<>(16);
				List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<>(16);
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
							getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
						}
					}
				}else if(row >0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)){//当前行是新增行的情况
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
								result.retainAll(allAsstTypeIDSet);
								map = fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists, newVchSourceLists,newVchTplAsst);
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
            
            // Fixed explanation result; the description is the expression translation.
            String json_ex = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"{edescription}\\\",\\\"exprTran\\\":\\\"{摘要}\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"exprDesc\\\":\\\"{摘要}\\\"}\",\"formId\":\"ai_expression-fexplanationdesc\"}";
            retData = SerializationUtils.fromJsonString(json_ex, VchReturnData.class);
            VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
            getModel().setValue("fexplanation", filterObj.getExpression(), row);
            String desp = filterObj.getDescription().toString();
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
                EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
            } else {
                desp = "";
                EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
            }

            getModel().setValue("fexplanationdesc", desp, row);
            
		
			// Fixed expiry date result with one item, stored with its description.
			String json_ed = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"items\\\":[{\\\"pkValue\\\":0,\\\"fieldExp\\\":{\\\"expression\\\":\\\"expiredate\\\",\\\"exprTran\\\":\\\"到期日\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"到期日\\\"},\\\"exprDesc\\\":\\\"到期日\\\"},\\\"filterSet\\\":{\\\"exprTran\\\":\\\"\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":true,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"\\\"}}}],\\\"exp\\\":\\\"\\\",\\\"dateName\\\":\\\"\\\",\\\"singleField\\\":\\\"expiredate\\\",\\\"descriptionString\\\":\\\"到期日\\\"}\",\"formId\":\"ai_formulafilterset-expiredatedesc\"}";
			retData = SerializationUtils.fromJsonString(json_ed, VchReturnData.class);
			VchExpireDate expireDate = SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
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

			// Fixed cash flow result; the description uses the older description fields.
			String json_ms = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"fieldmappingid\\\":0,\\\"description\\\":\\\"id\\\",\\\"exp\\\":\\\"maincfitem.id\\\",\\\"cashFName\\\":\\\"id\\\",\\\"suppcfitemid\\\":0,\\\"suppcfid\\\":0,\\\"supmappingid\\\":0,\\\"supexp\\\":\\\"suppcfitem.id\\\",\\\"supCashName\\\":\\\"id\\\",\\\"supdescription\\\":\\\"id\\\",\\\"vchMainDataMapping\\\":[],\\\"vchSupDataMapping\\\":[]}\",\"formId\":\"ai_cashflowitem-cashflowdesc\"}";
			retData = SerializationUtils.fromJsonString(json_ms, VchReturnData.class);
			VchTplCashflow cashflow = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
			getModel().setValue("cashflowvalue", retData.getDataStr(), row);
			String str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription() :
				StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription() : cashflow.getDescription() + ","
				+ cashflow.getSupdescription();
			getModel().setValue("cashflowdesc", str, row);
			if(StringUtils.isEmpty(str)) {
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			} else {
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			}
			// The currency is the voucher's "currency" field, formatted by additionCurrencyValue.
			String bookType = VchtemplateGetDataUtil.additionCurrencyValue("currency", "gl_voucher");
			getModel().setValue("foricurrency", bookType, row);
			String kdString = ResManager.loadKDString("汇率","VchTemplateEdit_95","fi-ai-formplugin",new Object[0]);
			String json_hl = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"field\\\",\\\"fix\\\":\\\"\\\",\\\"exp\\\":\\\"localrate\\\",\\\"name\\\":\\\"" +  kdString + "\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
			retData = SerializationUtils.fromJsonString(json_hl, VchReturnData.class);
			VchTplRate vchTplRate = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			// These two rate writes carry no row index.
			getModel().setValue("fratedesc", vchTplRate.getName());
			getModel().setValue("fratenew",retData.getDataStr());
			if (StringUtils.isNotEmpty(vchTplRate.getFix()) ) {
				String currency = (String) getModel().getValue("foricurrency", row);
				if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
					IsPropertyChanged = Boolean.FALSE;
					getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率”。","VchTemplateEdit_5","fi-ai-formplugin",new Object[0]));
					getModel().setValue("frate", null, row);
					getModel().setValue("fratenew", null, row);
					getModel().setValue("fratedesc", null, row);
					IsPropertyChanged = Boolean.TRUE;
				}
			}
			if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			}else {
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			}
			// The amounts are preset to the debit expressions with localized labels.
			kdString = ResManager.loadKDString("原币借方","VchTemplateEdit_96","fi-ai-formplugin",new Object[0]);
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


    /**
     * 清空分录相关字段的值，并将币种和汇率恢复为默认设置
     */
    private void clearData(int i) {
        try {
            getModel().setValue("faccountdesc", "", i);
            getModel().setValue("faccounts", "", i);

            getModel().setValue("fexplanationdesc", "", i);
            getModel().setValue("fexplanation", "", i);

            getModel().setValue("fasstdesc", "", i);
            getModel().setValue("fassts", "", i);

            getModel().setValue("expiredatedesc", "", i);
            getModel().setValue("expiredate", "", i);

            getModel().setValue("cashflowdesc", "", i);
            getModel().setValue("cashflowvalue", "", i);

            getModel().setValue("mainfasstdesc", "", i);
            getModel().setValue("mainfassts", "", i);

            getModel().setValue("foriamountdesc", "", i);
            getModel().setValue("foriamount", "", i);
            getModel().setValue("flocalamountdesc", "", i);
            getModel().setValue("flocalamount", "", i);


            getModel().setValue("foricurrency", "@bookCurrencyID", i);

            String pro = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"fix\\\",\\\"fix\\\":\\\"1\\\",\\\"exp\\\":\\\"\\\",\\\"name\\\":\\\"1\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
            VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(pro, VchReturnData.class);

            VchTplRate vchTplRate = (VchTplRate) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
            // These two rate writes carry no row index.
            getModel().setValue("fratedesc", vchTplRate.getName());
            getModel().setValue("fratenew", retData.getDataStr());
            if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                String currency = (String) getModel().getValue("foricurrency", i);
                if (!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())) {
                    IsPropertyChanged = false;
                    //币种不是账簿本位币时不允许使用固定汇率，清空该行的汇率设置
                    getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率”。", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
                    getModel().setValue("frate", null, i);
                    getModel().setValue("fratenew", null, i);
                    getModel().setValue("fratedesc", null, i);
                    IsPropertyChanged = true;
                }
            }

            String key = CacheKey.getKey("ai_vchtemplatecachekey", i);
            if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                EntityFieldUtil.putPageCache(this.getPageCache(), key, retData);
            } else {
                EntityFieldUtil.clearPageCache(this.getPageCache(), key, retData);
            }

        } catch (Exception e) {
            logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }
    /*
     * 释放凭证模板锁
     */
    private void releaseLock(String templeteId) {
        Long pkValue = Long.parseLong(templeteId);
        // 释放锁
        HashSet<Long> set = new HashSet<Long>(1);
        set.add(pkValue);
        MutexVchTempleteUtil.batchRelease("ai_vchtemplete", set);
    }

    /*
     * 校验按钮权限
     */
    private boolean checkPermission(String permItem) {
        String appId = AppMetadataCache.getAppInfo("iep").getId(); // 应用标识
        Long orgId = 0L;
        try {
            String orgStr = getPageCache().get("orgfilter");
            if (StringUtils.isNotBlank(orgStr)) {
                orgId = Long.parseLong(orgStr);
            }
        } catch (NumberFormatException nms) {
            return false;
        }

        Long userId = ContextUtil.getUserId();
        String permItemId = permItem; // 权限点

        return 1 == PermissionServiceHelper.checkPermission(userId, orgId, appId, "ai_vchtemplate", permItemId);
    }

    /**
     * 离开编辑页事件
     */
    @Override
    public void pageRelease(EventObject e) {
        String templeteId = getPageCache().get("templeteId");
        if (StringUtils.isNotBlank(templeteId)) {
            Long pkValue = Long.parseLong(templeteId);
            HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
            if (map.isEmpty()) {
                return;
            }
            if (StringUtils.isNotBlank(map.get("id"))) {
                long syUserId = Long.parseLong(map.get("id"));
                long loginUserId = ContextUtil.getUserId();
                boolean isSameUser = syUserId == loginUserId;
                if (isSameUser) {
                    releaseLock(templeteId);
                }
            }
        }
    }

    /**
     * Reports a validation problem: shows the message, sets "saveCheck" to "false" so save stops
     * after reading the template, and logs it.
     */
    private void checkErrorVchtemplateToSave(String errorMessage) {
        getView().showMessage(errorMessage);
        getPageCache().put("saveCheck", "false");
        logger.info("--DAP--" + errorMessage);
    }
}
