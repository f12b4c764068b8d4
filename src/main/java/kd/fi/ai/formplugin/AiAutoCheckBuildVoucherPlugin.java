/*
 * Implements a self-check page that checks a voucher template's account and assist-dimension
 * settings against one real bill. The user picks a bill type, bill number, org, account table,
 * book type, period and date, and edits the account and assist settings in two modal forms whose
 * JSON results closedCallBack stores in faccounts and fassts. On the check button, click validates
 * the inputs, then docheck compiles both settings with three get-value handles, queries the bill
 * fields they reference, and runs getacctGetHandle on each row. It writes the whole trace into a
 * code-edit control. The handle fields are rebuilt by each docheck and read by getacctGetHandle,
 * so they are only valid during a check.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountView;
import kd.fi.ai.Org;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * 模版自检系统主页面
 */
public class AiAutoCheckBuildVoucherPlugin extends AbstractFormPlugin {
    /**
     * Compiled account handle; it is built fresh in docheck from the faccounts JSON and is then
     * read by getacctGetHandle for the source type, the compiled handler and the values. It stays
     * null until the first check runs.
     */
    private AcctGetHandle acctGetHandle;
    /**
     * Compiled assist-dimension handle built in docheck from the fassts JSON; getacctGetHandle
     * calls SetFlexMappingData on it before GetVchFldValue, and then reads its info text for the
     * log.
     */
    private AsstGetHandle asstGetHandle;
    /**
     * Handle built on the account list of the same VchTplAccts object as acctGetHandle; only the
     * conditionexp branch of getacctGetHandle reads values from it.
     */
    private AccountDirectoryGetHandle accountGetHandle;
    /**
     * Key of the account-description field; the same string is the action id of the account form's
     * close callback, so closedCallBack routes returns by comparing against it.
     */
    private static final String Key_FAccountDesc = "faccountdesc";
    /**
     * Model field that holds the account settings as VchTplAccts JSON; receiveAcctsSet writes it
     * and docheck and the form openers read it.
     */
    private static final String Key_FAccounts = "faccounts";
    /**
     * Key of the assist-description field; it is also the action id of the assist form's close
     * callback.
     */
    private static final String Key_FAsstDesc = "fasstdesc";
    private static final String Key_FAssts = "fassts";
    /**
     * Model field for the chosen account table; getAcctTableId treats an empty value as 0.
     */
    private static final String Key_FAcctTableId = "faccttableid";
    /**
     * Key of the code-edit control that docheck fills with the finished log text.
     */
    private static final String context = "ntextbot";

    /**
     * Result-map key under which getacctGetHandle stores the failure text just before it returns
     * early; docheck prints its own section only when the key is set.
     */
    private static final String ERROR_MESSAGE = "errormessage";
    /**
     * Result-map key for the resolved account id; only written on the path that reaches the end of
     * getacctGetHandle.
     */
    private static final String ACCTCOL = "accountvalue";
    /**
     * Result-map key for a nested map holding the assist-group id under ASSINFO and the flex
     * values keyed by their localized names.
     */
    private static final String ASSCOL = "assistvalue";
    /**
     * Result-map key for the per-row StringBuilder log; getacctGetHandle sets it first, so every
     * return path carries it.
     */
    private static final String JILU = "jiluliucheng";
    private static final String ASSINFO = "assinfo";

    /**
     * Registers clicks on both description fields, so that click can open the matching modal
     * editor instead of letting the user type into them.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{Key_FAccountDesc, Key_FAsstDesc});
    }

    /**
     * The check button gets its own listener here; its clicks reach click through the same
     * dispatcher as the description fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button control = this.getControl("check");
        control.addClickListener(this);
    }


    /**
     * Runs one self-check and replaces the control text with the log. click has already checked
     * the required fields and that the bill exists. The order matters: the settings are
     * deserialized, a minimal build context is made, the handles are compiled, and their variables
     * fix which bill fields to select. The bill is then queried by id, each row is evaluated, and
     * the merged result is formatted.
     */
    private void docheck() {
        CodeEdit ct = this.getControl(context);
        StringBuilder info = new StringBuilder();

        // The log header, the separators and the section labels are plain text for the user to
        // read; no other code parses them.
        info.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
        info.append(ResManager.loadKDString("开始执行自检。下面日志内容会比较多，除了自检问题之外还会有专门给开发分析的日志内容。", "AiAutoCheckBuildVoucherPlugin_51", "fi-ai-formplugin", new Object[0]));
        info.append("\"\n");
        info.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取单据数据", "AiAutoCheckBuildVoucherPlugin_1", "fi-ai-formplugin", new Object[0]));
        info.append("--");
        //单据标识
        DynamicObject sbill = (DynamicObject) this.getModel().getValue("billtype");
        //单据编码
        String billno = (String)this.getModel().getValue("billno");

        String billtype = sbill.getString("number");

        // The bill id is looked up again by bill number; click already confirmed that this query
        // returns a row, so queryOne is not null here.
        DynamicObject queryOne = QueryServiceHelper.queryOne(billtype, "id,billno", new QFilter("billno", "=", billno).toArray());
        Object id = queryOne.get("id");

        info.append(ResManager.loadKDString("单据标识：", "AiAutoCheckBuildVoucherPlugin_2", "fi-ai-formplugin", new Object[0])).append(billtype).append(" ;---").append(ResManager.loadKDString("单据名称：", "AiAutoCheckBuildVoucherPlugin_3", "fi-ai-formplugin", new Object[0])).append(sbill.getString("name")).append(" ;---").append(ResManager.loadKDString("单据编码：", "AiAutoCheckBuildVoucherPlugin_4", "fi-ai-formplugin", new Object[0])).append(billno).append(" ;---").append(ResManager.loadKDString("单据id:", "AiAutoCheckBuildVoucherPlugin_5", "fi-ai-formplugin", new Object[0])).append(id).append("\n");
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取科目表达式", "AiAutoCheckBuildVoucherPlugin_6", "fi-ai-formplugin", new Object[0]));
        info.append("--");
        // Both settings are raw JSON strings from the model; they go into the log as they are and
        // are parsed just below.
        Object ats = this.getModel().getValue(Key_FAccounts);
        Object as = this.getModel().getValue(Key_FAssts);
        if (ats != null) {
            info.append(ats);
            info.append("\n");
        }
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取核算维度表达式", "AiAutoCheckBuildVoucherPlugin_7", "fi-ai-formplugin", new Object[0]));
        info.append("--");
        if (as != null) {
            info.append(as);
            info.append("\n");
        }
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("调起DAP科目编译器--执行DAP变量编译。", "AiAutoCheckBuildVoucherPlugin_52", "fi-ai-formplugin", new Object[0])
        );


        // A blank setting falls back to an empty VchTplAccts or VchTplAsst, so each handle always
        // gets a non-null configuration object.
        VchTplAccts acctSet = new VchTplAccts();
        if(StringUtils.isNotBlank(ats)){
            acctSet = SerializationUtils.fromJsonString(ats.toString(), VchTplAccts.class);
        }
        VchTplAsst asst = new VchTplAsst();
        if(StringUtils.isNotBlank(as)){
            asst = SerializationUtils.fromJsonString(as.toString(), VchTplAsst.class);
        }

        // Collects every variable the compiled handles need, keyed by variable name; the values
        // become the selected fields and the select string.
        Map<String, IVariableMode> sourceFields = new HashMap<String, IVariableMode>(8);

        DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sbill.getString("number"));

        // Builds the smallest task context the handles need: the source entity type, a build
        // context with a logger and a reporter, an empty SourceBillInfo, and one book.
        final ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(dataEntityType);
        IBuildVchContext bvc = new BuildVchContext();
        bvc.setLogger(new BuildVchLogger(""));
        taskContext.setBuildVchContext(bvc);
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());
        // The single book carries the form's org, account table and date, with the business-and-GL
        // build type; it is stored under key 0 because only one book takes part.
        AcctBookInfo acctBookInfo = new AcctBookInfo();
        acctBookInfo.setAcctOrgId(Long.parseLong(orgDy.getPkValue().toString()));
        acctBookInfo.setAccountTableId(Long.parseLong(((DynamicObject)this.getModel().getValue("faccttableid")).getPkValue().toString()));
        acctBookInfo.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
        acctBookInfo.setSelectDateStart((Date)this.getModel().getValue("date"));
        taskContext.setBookInfo(acctBookInfo);
        Map<Long, AcctBookInfo> books = new HashMap(1);
        books.put(0L, acctBookInfo);
        bvc.setBooks(books);


        // The handles are built only after the context is complete, because each one takes
        // taskContext in its constructor.
        this.acctGetHandle = new AcctGetHandle(taskContext, acctSet);
        this.asstGetHandle = new AsstGetHandle(taskContext, asst);
        // The assist handle is put into auto-check mode before it compiles or runs.
        this.asstGetHandle.setAiAutoCheck(true);
        this.accountGetHandle = new AccountDirectoryGetHandle(taskContext, acctSet.getVchTplAcccounts());

        String info_l = ResManager.loadKDString("执行编译完成。", "AiAutoCheckBuildVoucherPlugin_9", "fi-ai-formplugin", new Object[0]);

        // Compile has to run before getVars and before any GetVchFldValue call. The auto-check
        // flag is then set on the handler that the account handle exposes after compiling, but
        // only when that handler is an AccountGetFromMapHandle.
        this.acctGetHandle.Compile();
        if (this.acctGetHandle.getHandler() instanceof AccountGetFromMapHandle) {
            AccountGetFromMapHandle handler = (AccountGetFromMapHandle) this.acctGetHandle.getHandler();
            handler.setAiAutoCheck(true);
        }
        info.append("acctGetHandle");
        info.append(info_l);

        this.asstGetHandle.Compile();
        info.append("asstGetHandle");
        info.append(info_l);

        this.accountGetHandle.Compile();
        info.append("accountGetHandle");
        info.append(info_l);

        // Merges the variables of all three compiled handles into sourceFields, so one query
        // fetches everything they read.
        BuildHelper.AddVarsToFldList(sourceFields, this.acctGetHandle.getVars());
        BuildHelper.AddVarsToFldList(sourceFields, this.asstGetHandle.getVars());
        BuildHelper.AddVarsToFldList(sourceFields, this.accountGetHandle.getVars());

        // Variable names only feed the log line and the emptiness test below.
        List<String> allfield = sourceFields.values().stream().map(v -> v.getVar()).collect(Collectors.toList());
        info.append(ResManager.loadKDString("编译获取全部字段：",  "AiAutoCheckBuildVoucherPlugin_10", "fi-ai-formplugin", new Object[0]))
                .append(String.join(",",allfield))
                .append("\n");


        // When no setting reads a bill field there is nothing to query, so the log is shown at
        // once with an explanatory note and the check stops.
        if (allfield.isEmpty()) {
            info.append(ResManager.loadKDString("\"科目和核算维度取数均不涉及单据上的字段，暂无法使用模板自检系统。\"", "AiAutoCheckBuildVoucherPlugin_53", "fi-ai-formplugin", new Object[0]));
            ct.setText(info.toString());
            return;
        }


        // Folds the parent entity of each bill field through ComparerEntity; a variable that is
        // not a SourceBillFieldMode adds null. The entity that results decides in
        // buildSelectString whether the entry key needs a parent prefix.
        EntityType entity1 = null;

        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode var = varItem.getValue();
            EntityType entity2 = null;
            if (var instanceof SourceBillFieldMode) {
                entity2 = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
            }
            entity1 = BuildHelper.ComparerEntity(entity1, entity2);
        }

        final SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(entity1);

        // Only bill-field variables become selected fields; the other variable kinds are not
        // selected from the bill.
        sourceFields.entrySet().stream().filter(e -> e.getValue() instanceof SourceBillFieldMode).forEach((e) -> {
            SourceBillFieldMode mode = (SourceBillFieldMode) selectedSourceEntity.getSelectedFields().put(e.getKey(), (SourceBillFieldMode) e.getValue());

        });

        // Fills the alias map and the select string on selectedSourceEntity;
        // buildSourceRowPropsDictory later needs these same aliases to map result columns back to
        // variables.
        buildSelectString(selectedSourceEntity, dataEntityType);


        DynamicObjectCollection rows= null;

        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        // Filters on the bill's real primary-key property name, with the id parsed to long, so the
        // query returns only this bill's rows, one for each entry row where an entry is involved.
        QFilter billIdsFilter = new QFilter(pkPropName, "=", Long.parseLong(id.toString()));
        Map<String, Object> queryResult = new HashMap<String, Object>(8);
        // The DataSet is closed by try-with-resources, after all rows have been copied out of it.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(AiAutoCheckBuildVoucherPlugin.class.getName(), billtype, selectedSourceEntity.getSelectString(), new QFilter[]{billIdsFilter}, null)) {
            List<Row> pageRows = new ArrayList<>(2);
            RowMeta rowMeta = dsn.getRowMeta();
            int cols = rowMeta.getFieldCount();

            // The rows are copied and evaluated inside a TX.notSupported scope that
            // try-with-resources closes.
            try (TXHandle h = TX.notSupported()) {
                while (dsn.hasNext()) {
                    Row row = dsn.next();
                    // Each row's values are copied into an array by column index and wrapped in a
                    // PersistedArrayRow, so the rows keep their values after the DataSet cursor
                    // moves on.
                    Object[] values = new Object[cols];
                    for (int i = 0; i < cols; ++i) {
                        values[i] = row.get(i);
                    }
                    PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                    pageRows.add(prow);
                }
                // With no rows, rows stays null and queryResult stays empty, so the later log
                // sections print null for every entry.
                if(!pageRows.isEmpty()) {
                    rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
                    DynamicObjectType dType = rows.getDynamicObjectType();
                    // The property dictionary depends on the type of the converted rows, so it can
                    // only be built after the first conversion.
                    buildSourceRowPropsDictory(selectedSourceEntity, dType);
                    // Rows are merged with putAll, so later rows overwrite earlier keys. For a
                    // bill with three entry rows, the log and account shown are those of row
                    // three, but an ERROR_MESSAGE set by row one stays when row three set none.
                    for (DynamicObject r : rows) {
                        queryResult.putAll(getacctGetHandle(taskContext, selectedSourceEntity.getFldProperties(), r));
                    }
                }
            }
        }

        // StringBuilder.append of a missing map value writes the text null, which is what shows
        // when no row was evaluated.
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("编译器执行完毕，开始调用取数器进行取数。", "AiAutoCheckBuildVoucherPlugin_11", "fi-ai-formplugin", new Object[0])).append("\n" + "┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n")
                .append("\n\n"+"┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n")
                .append(queryResult.get(JILU))
                .append("\n");
        // The error section appears only when some evaluated row stopped with a failure message.
        if(queryResult.get(ERROR_MESSAGE) != null){
            info.append("\n" + "┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
            info.append("\t | \t\t");
            info.append(ResManager.loadKDString("取数过程的异常信息：", "AiAutoCheckBuildVoucherPlugin_12", "fi-ai-formplugin", new Object[0])).append("\n")
                    .append(queryResult.get(ERROR_MESSAGE))
                    .append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        }
        info.append("\n" + "┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        info.append("\t | \t\t");
        info.append("-----------------------------------------------result-----------------------------------------------------------------\n");
        info.append("\t | \t\t");
        // ACCTCOL and ASSCOL are absent when the rows stopped before the account was resolved, and
        // then both lines show null.
        info.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(ResManager.loadKDString("取数中获取的科目信息：", "AiAutoCheckBuildVoucherPlugin_13", "fi-ai-formplugin", new Object[0])).append(queryResult.get(ACCTCOL));
        info.append("\"\n");
        info.append("\t | \t\t");
        info.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(ResManager.loadKDString("取数中获取的核算维度横表信息：", "AiAutoCheckBuildVoucherPlugin_14", "fi-ai-formplugin", new Object[0])).append(queryResult.get(ASSCOL));
        info.append("\"\n");
        info.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        ct.setText(info.toString());
    }


    /**
     * Sends each click by control key, ignoring case: the two description fields open their modal
     * editors and the check button runs the validated check.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if (ctlSource.getKey().equalsIgnoreCase(Key_FAccountDesc)) {
            showAcctsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_FAsstDesc)) {
            showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("check")) {
           click();
        }
    }

    /**
     * Guards docheck: bill type, bill number, account table, org, book type and period must all be
     * set, and the bill number must exist in the chosen bill type. Otherwise an error notification
     * is shown and nothing runs.
     */
    private void click() {
        DynamicObject sbill = (DynamicObject) this.getModel().getValue("billtype");
        String billno = (String) this.getModel().getValue("billno");
        Object value = this.getModel().getValue("faccttableid");
        Object value2 = this.getModel().getValue("org");
        Object value3 = this.getModel().getValue("booktype");
        Object value4 = this.getModel().getValue("period");
        if(sbill == null ||
                StringUtils.isBlank(billno)
                || value == null
                || value2 == null
                || value3 == null
                || value4 == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请填写完必录的字段。", "AiAutoCheckBuildVoucherPlugin_15", "fi-ai-formplugin", new Object[0]));
            return;
        }
        String billtype = sbill.getString("number");
        //根据单据编码到单据下查询对应单据编码,校验单据编码是否存在
        DynamicObject queryOne = QueryServiceHelper.queryOne(billtype, "id,billno", new QFilter("billno", "=", billno).toArray());
        if(queryOne == null){
            this.getView().showErrorNotification(ResManager.loadKDString("填写的单据编码不存在。", "AiAutoCheckBuildVoucherPlugin_16", "fi-ai-formplugin", new Object[0]));
            return;
        }
        docheck();
    }

    /**
     * Receives the data returned by the two modal editors; the action ids match the ids given to
     * CloseCallBack in showAcctsSetForm and showAsstsSetForm.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (Key_FAccountDesc.equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
        } else if (Key_FAsstDesc.equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
        }

    }

    /**
     * Applies the account editor's return. Null return data leaves everything unchanged, and a
     * blank string clears both account fields. Otherwise the wrapper's dataStr is parsed as
     * VchTplAccts and saved with its name, and for conditionexp settings the assist settings are
     * cut down to the dimensions the chosen accounts actually carry.
     */
    private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent){

        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            IDataModel model = this.getModel();
            if (StringUtils.isBlank(str)) {
                model.setValue(Key_FAccounts, "");
                model.setValue(Key_FAccountDesc, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                Set<String> allAsstTypeID = new HashSet<>();
                String sourceType = vchTempAccts.getSourcetype();
                if ("conditionexp".equalsIgnoreCase(sourceType)) {
                    // For conditionexp the required assist types are read from the leaf accounts
                    // by id, since handInput is 0, and saved in the page cache under vch, which is
                    // read back below in this same call.
                    allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
                    getPageCache().put("vch", SerializationUtils.toJsonString(allAsstTypeID));
                }
                // An empty account name counts as no account and clears both fields, and the
                // assist trimming below is skipped.
                if (StringUtils.equals("", vchTempAccts.getAcctName())) {
                    model.setValue(Key_FAccounts, "");
                    model.setValue(Key_FAccountDesc, "");
                } else {
                    model.setValue(Key_FAccounts, retData.getDataStr());
                    String acctName = vchTempAccts.getAcctName();
                    model.setValue(Key_FAccountDesc, acctName);
                    boolean asstDescDisabled = false;
                    // When the account name begins with either of the two source-bill property
                    // functions, the assist fields are disabled and cleared; any other name
                    // enables them again.
                    if (!StringUtils.isEmpty(acctName)) {
                        acctName = acctName.trim();
                        asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0 || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                        this.getView().setEnable(!asstDescDisabled, new String[]{Key_FAsstDesc, Key_FAssts});
                        if (asstDescDisabled) {
                            model.setValue(Key_FAsstDesc, "");
                            model.setValue(Key_FAssts, "");
                        }
                    }
                    // Rebuilds fassts for conditionexp, keeping only existing item maps whose item
                    // class is one of the chosen accounts' assist types. Example: the accounts
                    // carry types A and B, and the old fassts maps A and C, so the new fassts has
                    // only A, and the description becomes A's item name.
                    if ("conditionexp".equalsIgnoreCase(sourceType)) {
                        String newFasstdesc = "";
                        String newFassts = "";
                        VchTplAsst newVchTplAsst = new VchTplAsst();
                        List<AbstractVchTplItemMap> newVchLists = new ArrayList<AbstractVchTplItemMap>();
                        List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<VchTplAsstDimFactorSource>();
                        if (allAsstTypeID.size() != 0) {
                            // The description is cleared first, so it stays empty if no existing
                            // map matches, while fassts below is still replaced.
                            getModel().setValue(Key_FAsstDesc, "");
                            String allAsstTypeIDCache = getPageCache().get("vch");
                            if(StringUtils.isNotBlank(allAsstTypeIDCache)){
                                // The cached set was written from allAsstTypeID earlier in this
                                // call, and retainAll keeps only ids found in both sets.
                                Set<String> allAsstTypeIDSet = SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                if (allAsstTypeIDSet != null &allAsstTypeIDSet.size()>0) {
                                    String fassts = (String) model.getValue(Key_FAssts);
                                    if(StringUtils.isNotBlank(fassts)) {
                                        VchTplAsst vchTplAsst = SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                        Set<String> result = new HashSet<>();
                                        result.addAll(allAsstTypeID);
                                        result.retainAll(allAsstTypeIDSet);
                                        if (result.size() > 0){
                                            for (String s : result) {
                                                if (vchTplAsst == null || vchTplAsst.getItemClassMaps() == null) {
                                                    continue;
                                                }
                                                List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                                                List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                                                AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                                                VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                                                if (vchLists != null && vchLists.size() > 0) {
                                                    // For each kept type, every item map of that class
                                                    // is copied field by field into a fresh map with
                                                    // iscustom set to false, and its item name is added
                                                    // to the slash-joined description.
                                                    for (int a = 0; a < vchLists.size(); a++) {
                                                        if (s.equals(vchLists.get(a).getItemClass())) {
                                                            vchMap = new AbstractVchTplItemMap();
                                                            newFasstdesc = newFasstdesc + vchLists.get(a).getItemName() + "/";
                                                            vchMap.setAsstDimMapID(vchLists.get(a).getAsstDimMapID());
                                                            vchMap.setConstName(vchLists.get(a).getConstName());
                                                            vchMap.setConstType(vchLists.get(a).getConstType());
                                                            vchMap.setConstValue(vchLists.get(a).getConstValue());
                                                            vchMap.setExp(vchLists.get(a).getExp());
                                                            vchMap.setExpDesc(vchLists.get(a).getExpDesc());
                                                            vchMap.setItemClass(vchLists.get(a).getItemClass());
                                                            vchMap.setIscustom(false);
                                                            vchMap.setItemName(vchLists.get(a).getItemName());
                                                            vchMap.setItemNumber(vchLists.get(a).getItemNumber());
                                                            vchMap.setItemType(vchLists.get(a).getItemType());
                                                            vchMap.setSourceFieldKey(vchLists.get(a).getSourceFieldKey());
                                                            vchMap.setVchTplAgrss(vchLists.get(a).getVchTplAgrss());
                                                            vchMap.setVchTplAgrssName(vchLists.get(a).getVchTplAgrssName());
                                                            newVchLists.add(vchMap);
                                                            // For a kept map that names a dimension-map type,
                                                            // the factor names of that type are read, and each
                                                            // existing factor source with a matching name is
                                                            // copied into the new factor list.
                                                            if (vchLists.get(a).getAsstDimMapID() > 0 && vchListsSource != null && vchListsSource.size() > 0) {
                                                                QFilter filter = new QFilter("id", "=", vchLists.get(a).getAsstDimMapID());
                                                                ArrayList<QFilter> array = new ArrayList<>();
                                                                array.add(filter);
                                                                DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                                                if (dObejct != null && dObejct.size() > 0) {
                                                                    for (int c = 0; c < dObejct.size(); c++) {
                                                                        DynamicObject dob = (DynamicObject) dObejct.get(c);
                                                                        for (int b = 0; b < vchListsSource.size(); b++) {
                                                                            if (dob.get("factorname").equals(vchListsSource.get(b).getFactorName())) {
                                                                                vchMapSource = new VchTplAsstDimFactorSource();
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
                                            // Removes the ids that were kept from allAsstTypeID.
                                            allAsstTypeID.removeAll(result);
                                        }
                                    }
                                }
                            }
                        }

                        // fassts is always overwritten here, so with no matches it becomes the
                        // JSON of a VchTplAsst with two empty lists.
                        newVchTplAsst.setItemClassMaps(newVchLists);
                        newVchTplAsst.setAsstFactors(newVchSourceLists);
                        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
                        getModel().setValue(Key_FAssts, newFassts);
                        // Drops the trailing slash: a description of A/B/ becomes A/B.
                        if (StringUtils.isNotBlank(newFasstdesc)) {
                            getModel().setValue(Key_FAsstDesc, newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the assist editor's return. Null changes nothing, and a blank string or a config
     * with no item maps clears both assist fields. Otherwise the raw dataStr and the config's
     * description are stored.
     */
    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(Key_FAssts, "");
                this.getModel().setValue(Key_FAsstDesc, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    this.getModel().setValue(Key_FAssts, "");
                    this.getModel().setValue(Key_FAsstDesc, "");
                } else {
                    this.getModel().setValue(Key_FAssts, retData.getDataStr());
                    this.getModel().setValue(Key_FAsstDesc, vchTempAsst.getDesc());
                }
            }
        }
    }

    /**
     * Opens the account editor modally with the current settings, the org, the bill type and the
     * account table. getFormShowParameter throws a business exception before this runs when no
     * bill type is chosen.
     */
    private void showAcctsSetForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchacct");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        showParameter.setCustomParam("vchaccounts", acctsJson);
        // The org id is cached under orgid and passed on; it is read from the org_id value of the
        // model.
        Long orgId = (Long) this.getModel().getValue("org_id");
        getPageCache().put("orgid", orgId.toString());
        showParameter.setCustomParam("orgid", orgId);
        // The book type id is always 0 here, both in the parameter and in the account-system
        // lookup below.
        long bookTypeID = 0L;
        showParameter.setCustomParam("booktypeid", bookTypeID);
        showParameter.setCustomParam("obj", ((DynamicObject) this.getModel().getValue("billtype")).getPkValue().toString());
        showParameter.setCustomParam("isevent", false);
        // Account table fallback: first the form's field, then the account-system book for this
        // org and book type 0. If both give 0, the editor gets the account tables of every
        // gl_accountbook row of the org as a JSON list, and accttableid stays 0.
        long acctTabId = this.getAcctTableId();
        if (acctTabId == 0L) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeID);
            if (book != null) {
                acctTabId = book.getAccountTableId();
            }

            if (acctTabId == 0L) {
                DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id id", (new QFilter("org", "=", orgId)).toArray());
                List<Long> list = new ArrayList<>();

                for (DynamicObject dyn : dyns) {
                    list.add(dyn.getLong("id"));
                }

                showParameter.setCustomParam("accttablelist", SerializationUtils.toJsonString(list));
            }
        }

        showParameter.setCustomParam("accttableid", acctTabId);
        showParameter.setCustomParam("ai_vchtemplatecachekey", null);
        showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
        showParameter.setCustomParam("ai_row_index", 0);
        showParameter.setCustomParam("treenodes", null);
        // getSourceTuple always gives false, so readSourceBill returns the bill type's primary key
        // as a string and writes no event flag. An event flag already in the page cache is
        // forwarded once and then removed.
        String id = this.readSourceBill();
        String event = getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            getPageCache().remove("event");
        }

        showParameter.setCustomParam("build", id);
        // The callback id has to equal Key_FAccountDesc for closedCallBack to pass the return to
        // receiveAcctsSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, "faccountdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the assist editor, but only once an account description exists. Before opening, the
     * current assist settings gain an empty item map for each assist type the chosen accounts
     * need, and those type ids, looked up by account id, are sent as origin.
     */
    private void showAsstsSetForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        String acctsDescJson = (String) this.getModel().getValue(Key_FAccountDesc);
        if (StringUtils.isBlank(acctsDescJson)) {
            this.getView().showMessage(ResManager.loadKDString("请先设置科目！", "AiAutoCheckBuildVoucherPlugin_54", "fi-ai-formplugin", new Object[0]));
        } else {
            // Deserializing the accounts here needs faccounts to hold JSON whenever the
            // description is set; receiveAcctsSet writes both fields together.
            VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(acctsJson, VchTplAccts.class);
            String asstsJson = (String) this.getModel().getValue(Key_FAssts);
            VchTplAsst assts = null;
            if (StringUtils.isBlank(asstsJson)) {
                assts = new VchTplAsst();
            } else {
                assts = SerializationUtils.fromJsonString(asstsJson, VchTplAsst.class);
            }

            // Changes assts in place, so the JSON sent below already includes the added item maps.
            this.updateAsstFromAcct(vchTempAccts, assts);
            showParameter.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
            showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));
            showParameter.setCustomParam("accttype", vchTempAccts.getSourcetype());
            // handInput 0 makes updateAsstTypeId match the accounts by id, whatever the setting's
            // own hand-input flag says.
            showParameter.setCustomParam("origin", SerializationUtils.toJsonString(this.updateAsstTypeId(vchTempAccts, "0")));
            String id = this.readSourceBill();
            String event = getPageCache().get("event");
            if (StringUtils.isNotBlank(event)) {
                showParameter.setCustomParam("event", event);
                getPageCache().remove("event");
            }

            showParameter.setCustomParam("build", id);
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                showParameter.setCustomParam("orgid", createorg.getPkValue());
            }

            showParameter.setCustomParam("ai_vchtemplatecachekey", null);
            showParameter.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");
            showParameter.getCustomParams().put("treenodes", null);
            // The callback id equals Key_FAsstDesc so that closedCallBack reaches receiveAsstsSet.
            CloseCallBack closeCallBack = new CloseCallBack(this, "fasstdesc");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Starts every editor parameter from the chosen bill type and throws a KDBizException when
     * none is chosen. The event flag and the three bill parameters all come from the tuple, and
     * each of the three carries the bill type's primary key.
     */
    private FormShowParameter getFormShowParameter() {
        Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
        DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据！", "AiAutoCheckBuildVoucherPlugin_55", "fi-ai-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("isevent", sourceTuple.item1);
            showParameter.setCustomParam("billEntityNumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
            showParameter.setCustomParam("entitynumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
            showParameter.setCustomParam("sourcebill", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
            return showParameter;
        }
    }

    /**
     * The flag part is always false, so every caller takes the non-event path.
     */
    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        return new Tuple<Boolean, DynamicObject>(false, (DynamicObject) this.getModel().getValue("billtype"));
    }

    /**
     * Works out which assist types the configured accounts need and adds an empty
     * VchTplAcctItemMap to assts for each one it lacks. fix loads one account by constant id or
     * leaf accounts by number; mapping loads the accounts named in the map's entries for the
     * form's org; conditionexp uses updateAsstTypeId. Example: needed ids 1 and 2 with existing 2
     * and 3 adds 1 and leaves 3.
     */
    private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
        String sourceType = vchTempAccts.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<>();
        String handInput = vchTempAccts.getHandinput();
        if ("fix".equalsIgnoreCase(sourceType)) {
            if (!"1".equals(handInput)) {
                Long acctID = vchTempAccts.getConstid();
                DynamicObject acct = new DynamicObject();

                // A failed load by constant id is reported as an error notification.
                try {
                    acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                } catch (Exception e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置", "AiAutoCheckBuildVoucherPlugin_56", "fi-ai-formplugin", new Object[0]));
                }

                DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assitem : checkitementry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                    if (asstactitem != null) {
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            } else {
                // With hand input 1 the account is matched by number among leaf accounts only, so
                // every leaf account with that number adds its assist types.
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
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            // The mapping's entry accounts are turned into master ids; the current accounts of
            // those masters are then queried as base data under the form's org.
            Long mappingID = vchTempAccts.getMappingid();
            DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype", "id,entryentity.id,entryentity.accfield");
            DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
            Set<Object> accIds = new HashSet<>();
            for (DynamicObject mapEntry : entryentity) {
                DynamicObject acct = mapEntry.getDynamicObject("accfield");
                if (acct == null) {
                    continue;
                }
                accIds.add(acct.get("masterid"));
            }

            QFilter qf = new QFilter("masterid", "in", accIds);
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject[] accts = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview", createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem", qf.toArray());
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
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            allAsstTypeID = this.updateAsstTypeId(vchTempAccts, handInput);
        }

        // Expression settings are skipped here: an exp setting adds no item maps.
        if (!"exp".equalsIgnoreCase(sourceType)) {
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();

            while (acctItemMapIt.hasNext()) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {
                }
            }

            // Only ids missing from the current set get a new map; existing maps keep their
            // settings.
            Set<String> currentItemIDs = assts.getAllItemID();
            for (String acctItemID : allAsstTypeID) {
                if (!currentItemIDs.contains(acctItemID)) {
                    VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);
                }
            }

            if (itemMapDeleteFlag) {
                Set<String> allFactorEntitys = new HashSet<>();
                for (AbstractVchTplItemMap itemMap : acctItemMap) {
                    if (itemMap.getAsstDimMapID() != 0L) {
                        DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(itemMap.getAsstDimMapID(), "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }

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

    /**
     * Collects the assist type ids, as decimal strings, of the leaf accounts listed in the
     * setting. handInput 1 matches the accounts by number, and any other value matches them by id.
     * Duplicates collapse in the set.
     */
    private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {
        Set<String> asstTypeIds = new HashSet<>();
        Set<String> accoutNumbers = new HashSet<>();
        List<QFilter> filters = new ArrayList<>();
        Set<Long> accountIds = new HashSet<>();
        List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
        if ("1".equals(handInput)) {
            for (VchTplAccount vchTplAccount : vchTplAccounts) {
                accoutNumbers.add(vchTplAccount.getAccountNumber());
            }
            filters.add(new QFilter("number", "in", accoutNumbers));
        } else {
            for (VchTplAccount vchTplAccount : vchTplAccounts) {
                accountIds.add(vchTplAccount.getAccountid());
            }
            filters.add(new QFilter("id", "in", accountIds));
        }

        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));

        for (DynamicObject accountview : accts) {
            DynamicObjectCollection checkitementry = accountview.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assitem : checkitementry) {
                DynamicObject asstactitem = (DynamicObject)assitem.get("asstactitem");
                if (asstactitem != null) {
                    asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
                }
            }
        }

        return asstTypeIds;
    }

    /**
     * Returns the source bill's key. The event path would cache an event flag and return the
     * numeric id, while the normal path returns the bill type's primary key as a string. It
     * returns null when no bill type is chosen.
     */
    private String readSourceBill() {
        Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
        DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
        if ((Boolean) sourceTuple.item1) {
            if (sourceBill != null) {
                this.getPageCache().put("event", "true");
                return sourceBill.getLong("id") + "";
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String) sourceBill.getPkValue();
            return srcFormNumber;
        }

        return null;
    }


    /**
     * Returns the chosen account table's primary key, or 0 when the field is empty;
     * showAcctsSetForm treats 0 as unset.
     */
    private long getAcctTableId() {
        DynamicObject acctTabObj = (DynamicObject) this.getModel().getValue(Key_FAcctTableId);
        long acctTabId = 0L;
        if (acctTabObj != null) {
            acctTabId = (Long) acctTabObj.getPkValue();
        }

        return acctTabId;
    }

    /**
     * Builds the select list and the alias map. The main key is kept under its own name, then the
     * entry key and each field get aliases f plus a running index. Example: main key id, then the
     * entry key as f1, then two fields as f2 and f3. Keys already in the map are skipped and use
     * up no index, so an entry key equal to the main key adds nothing.
     */
    private static void buildSelectString(final SelectedSourceEntity selectedSourceEntity, MainEntityType mainEntityType) {
        List<String> selectFldStrings = new ArrayList<>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        // 添加主表Id字段
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            ++fldIndex;
        }

        // 添加逻辑主键字段
        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
            String alias = "f" + Integer.toString(fldIndex);
            selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
            // 如果主键字段在分录表上，select语句前面要加上分录表前缀
            if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                // When the selected entity is a sub-entry, its entry key is qualified with the
                // parent entity's name so the query can resolve it.
                selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
            } else {
                selectFldStrings.add(entryPKPropName + " " + alias);
            }
            ++fldIndex;
        }

        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            if (selectedSourceEntity.getFldAlias().containsKey(var)) {
                continue;
            }
            String fldAlias = "f" + Integer.toString(fldIndex);
            // A field is selected by its full property path, with its alias as the column name.
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(var, fldAlias);

            ++fldIndex;
        }

        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    /**
     * Maps each variable to the row property found under its alias, so the handles can read source
     * rows by variable name. It also records the entry-key property, which buildSelectString
     * always registered under entryPKPropName.
     */
    private static void buildSourceRowPropsDictory(final SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);

            sourceEntity.getFldProperties().put(var, property);
        }
        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }
    /**
     * Evaluates one source row and returns a map holding its log under JILU. Any failure puts
     * ERROR_MESSAGE and returns at once. On success it adds ASSCOL, the assist map, and ACCTCOL,
     * the account id. The account id is found by the setting's source type, checked and, if
     * needed, reloaded for the form's org; then the assist dimensions are resolved and the
     * versioned account is logged.
     */
    private Map<String, Object> getacctGetHandle(ISingleTaskContext taskContext, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        Map<String,Object> result = new HashMap<>(8);
        // The account table, org and date come from the form each time, and every lookup by number
        // is scoped to them.
        Long tableId = Long.parseLong(((DynamicObject)this.getModel().getValue(Key_FAcctTableId)).getPkValue().toString());
        Long orgId = Long.parseLong(((DynamicObject)this.getModel().getValue("org")).getPkValue().toString());
        Date date = (Date) this.getModel().getValue("date");

        StringBuilder sbf = new StringBuilder();
        result.put(JILU, sbf);
        long accountID = 0L;
        long asstID = 0L;
        Object[] accountArrayVal = null;
        Object acctCompiler = null;

        String sourceType = this.acctGetHandle.getVchTempAccts().getSourcetype();
        // A setting with no source type cannot be evaluated, so the row stops at once with only a
        // separator in the log.
        if(sourceType == null){
            String msg = ResManager.loadKDString("获取科目出错，请检查凭证模板科目相关配置。----科目取值来源类型不存在。" , "AiAutoCheckBuildVoucherPlugin_17", "fi-ai-formplugin", new Object[0]) + "\n";
            sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
            result.put(ERROR_MESSAGE, msg);
            return result;
        } else if (!"fix".equalsIgnoreCase(sourceType)) {
            // Mapping: the compiled account handle returns the account id. The cast requires the
            // compiled handler to be an AccountGetFromMapHandle, whose info text explains how the
            // mapping matched.
            if ("mapping".equalsIgnoreCase(sourceType)) {
                String msg1 = ResManager.loadKDString("科目配置了映射关系取值，正在执行映射关系取数。", "AiAutoCheckBuildVoucherPlugin_20", "fi-ai-formplugin", new Object[0]);
                String msg2 = ResManager.loadKDString("下面是映射关系取数过程。", "AiAutoCheckBuildVoucherPlugin_21", "fi-ai-formplugin", new Object[0]);
                sbf.append("\t | \t\t");
                sbf.append(msg1);
                sbf.append("--------------------------------------");
                sbf.append(msg2);
                sbf.append("\n");
                acctCompiler = this.acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                AccountGetFromMapHandle handler = (AccountGetFromMapHandle)(this.acctGetHandle.getHandler());
                String info = handler.getInfo();
                sbf.append("\t | \t\t");
                sbf.append(ResManager.loadKDString("映射关系内部执行结果:", "AiAutoCheckBuildVoucherPlugin_22", "fi-ai-formplugin", new Object[0]));
                sbf.append("\n");
                sbf.append(info);
                // A null or zero result leaves accountID at 0, which the check below turns into a
                // failure.
                if (acctCompiler != null && (Long) acctCompiler != 0L) {
                    accountID = (Long) acctCompiler;
                }

                sbf.append("\t | \t\t");
                sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                sbf.append(ResManager.loadKDString("映射关系取数取出来的科目id为：", "AiAutoCheckBuildVoucherPlugin_23", "fi-ai-formplugin", new Object[0])).append(accountID).append("\"\n");
                if (accountID == 0L || StringUtils.isBlank(accountID)) {
                    StringBuilder msgsbf = new StringBuilder();
                    msgsbf.append("\t | \t\t");
                    msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                    msgsbf.append(ResManager.loadKDString("通过映射关系取数失败，请查看前面映射关系内部执行结果是否有异常，如果没有那就是科目影响因素根据上面的影响因素结果没有匹配到数据，请检查科目影响因素是否配置，配置数据是否存在私有隔离或者数据配置异常。", "AiAutoCheckBuildVoucherPlugin_46", "fi-ai-formplugin", new Object[0]));
                    msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                    result.put(ERROR_MESSAGE, msgsbf);
                    sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                    return result;
                }
            } else if ("exp".equalsIgnoreCase(sourceType)) {
                sbf.append("\t | \t\t");
                sbf.append(ResManager.loadKDString("科目配置了表达式取值，正在执行表达式取数。", "AiAutoCheckBuildVoucherPlugin_24", "fi-ai-formplugin", new Object[0]));
                sbf.append("\n");
                acctCompiler = this.acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                if (acctCompiler != null && acctCompiler.getClass().isArray()) {
                    accountArrayVal = (Object[]) acctCompiler;
                    accountID = (Long)accountArrayVal[0];
                    asstID = (Long)accountArrayVal[1];
                } else if (acctCompiler instanceof Long) {
                    accountID = (Long) acctCompiler;
                } else {
                    String formula = this.acctGetHandle.getVchTempAccts().getExp();
                    FormulaMode<Object> valueMode = new FormulaMode<Object>(taskContext, formula);
                    Object number = valueMode.GetValue(fldProperties, sourceRow, null);
                    if (number != null && StringUtils.isNotEmpty(number.toString())) {
                        AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId, date);
                        if (accountview != null) {
                            accountID = accountview.getId();
                        }
                    }
                }

                sbf.append("\t | \t\t");
                sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                sbf.append(ResManager.loadKDString("表达式取数取出来的科目id为", "AiAutoCheckBuildVoucherPlugin_25", "fi-ai-formplugin", new Object[0])).append(accountID).append("\"\n");
                if (accountID == 0L || StringUtils.isBlank(accountID)) {
                    StringBuilder msgsbf = new StringBuilder();
                    msgsbf.append("\t | \t\t");
                    msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                    msgsbf.append(ResManager.loadKDString("通过表达式取数异常，请检查表达式是否正确，如果是函数取数，请检查函数配置，或者检查上游单凭证是否有科目满足函数匹配条件。", "AiAutoCheckBuildVoucherPlugin_47", "fi-ai-formplugin", new Object[0]));
                    msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                    result.put(ERROR_MESSAGE, msgsbf);
                    sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                    return result;
                }
            } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
                sbf.append("\t | \t\t");
                sbf.append(ResManager.loadKDString("科目配置了条件表达式取值，正在执行表达式取数。", "AiAutoCheckBuildVoucherPlugin_26", "fi-ai-formplugin", new Object[0]));
                sbf.append("\n");
                if ("0".equals(this.acctGetHandle.getVchTempAccts().getHandinput())) {
                    List<Object> list = this.accountGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                    if (!list.isEmpty() && list.size() == 2) {
                        accountID = Long.parseLong(list.get(0).toString());
                    }
                } else {
                    List<Object> list = this.accountGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                    if (!list.isEmpty() && list.size() == 2) {
                        String number = list.get(1).toString();
                        sbf.append("\t | \t\t");
                        sbf.append(ResManager.loadKDString("科目根据配置取数成功，获取编码为：", "AiAutoCheckBuildVoucherPlugin_27", "fi-ai-formplugin", new Object[0])).append(number);
                        sbf.append(ResManager.loadKDString(" ;---现在开始根据编码获取当前组织有权限的数据，组织id为：", "AiAutoCheckBuildVoucherPlugin_57", "fi-ai-formplugin", new Object[0])).append(orgId);
                        sbf.append("\n");
                        AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId, date);
                        if (accountview == null) {
                            StringBuilder msgsbf = new StringBuilder();
                            msgsbf.append("\t | \t\t");
                            msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                            msgsbf.append(ResManager.loadKDString("通过条件表达式获取到的编码进行重取数据失败，没有获取当前组织有权限的科目数据。", "AiAutoCheckBuildVoucherPlugin_48", "fi-ai-formplugin", new Object[0]));
                            msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                            result.put(ERROR_MESSAGE, msgsbf);
                            sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                            return result;
                        } else {
                            sbf.append("\t | \t\t");
                            sbf.append(ResManager.loadKDString("科目取数成功。", "AiAutoCheckBuildVoucherPlugin_29", "fi-ai-formplugin", new Object[0]));
                            sbf.append("\n");
                            accountID = accountview.getId();
                        }
                    }
                }

                sbf.append("\t | \t\t");
                sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                String msg1 = String.format(ResManager.loadKDString("条件表达式取数取出来的科目id为：%1$s", "AiAutoCheckBuildVoucherPlugin_30", "fi-ai-formplugin", new Object[0]), accountID);
                sbf.append(msg1);
                sbf.append("\"\n");
            } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
                acctCompiler = null;

                AbstractGetValueHandle<Object> handler = this.acctGetHandle.getHandler();
                if (handler instanceof VchFlexMappingGetHandle) {
                    ((VchFlexMappingGetHandle)handler).setAutoCheck(true);
                    acctCompiler = ((VchFlexMappingGetHandle)handler).GetVchFldValue(fldProperties, sourceRow, null, date);
                    sbf.append("\t | \t\t");
                    sbf.append(((VchFlexMappingGetHandle)handler).getInfo());
                    sbf.append("\"\n");
                } else {
                    acctCompiler = this.acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                }

                if (acctCompiler != null && (Long) acctCompiler != 0L) {
                    accountID = (Long) acctCompiler;
                }
            }
        } else {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目配置了固定值取值，正在执行固定值取数。", "AiAutoCheckBuildVoucherPlugin_18", "fi-ai-formplugin", new Object[0]));
            sbf.append("\n");
            if ("0".equals(this.acctGetHandle.getVchTempAccts().getHandinput())) {
                accountID = this.acctGetHandle.getVchTempAccts().getConstid();
            } else {
                Object number = this.acctGetHandle.getVchTempAccts().getAcctNumber();
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId, date);
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }

            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
            sbf.append(ResManager.loadKDString("固定值取数取出来的科目id为：", "AiAutoCheckBuildVoucherPlugin_19", "fi-ai-formplugin", new Object[0])).append(accountID).append("\"\n");
            if (accountID == 0L || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("通过固定值取数失败，请确认是否此科目数据异常，或者科目并非此科目表或者此组织有权限的数据。", "AiAutoCheckBuildVoucherPlugin_45", "fi-ai-formplugin", new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
        }

        // The assist map is attached before the later checks, so a row that fails below still
        // returns it. It starts with the assist id an expression may have returned.
        Map<String, Object> assV = new HashMap<String, Object>(8);
        result.put(ASSCOL, assV);
        if (asstID != 0) {
            assV.put(ASSINFO, String.valueOf(asstID));
        }
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("取数器根据取数规则获取的科目ID进行二次取数，获取科目的完整信息，正在执行二次取数。", "AiAutoCheckBuildVoucherPlugin_32", "fi-ai-formplugin", new Object[0])).append("\n");

        AccountView tpAccountView;
        try{
            // Second lookup of the full account by id. An id of 0 in the loaded view, a non-leaf
            // account, or an exception while loading each stops the row with its own message; the
            // exception text includes the stack trace.
            tpAccountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            if (tpAccountView.getId() == 0L) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("根据获取到的科目ID进行取数失败，无法查到对应的科目信息，请检查配置的是否是科目的属性，或者对应的科目属性是否已经不存在。", "AiAutoCheckBuildVoucherPlugin_49", "fi-ai-formplugin", new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
            if (!tpAccountView.isIsleft()) {
                String msg = String.format(ResManager.loadKDString("根据配置成功获取科目ID为:%s;-但是科目为非明细科目，请检查凭证模板科目相关配置。\n", "AiAutoCheckBuildVoucherPlugin_58", "fi-ai-formplugin", new Object[0]), accountID);
                result.put(ERROR_MESSAGE, msg);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("根据配置成功获取科目ID为:%1$s;-但是通过这个ID去查询科目具体信息抛异常了。异常信息为：%2$s。\n", "AiAutoCheckBuildVoucherPlugin_59", "fi-ai-formplugin", new Object[0]), accountID, ExceptionUtils.getExceptionStackTraceMessage(e));
            result.put(ERROR_MESSAGE, msg);
            sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
            return result;
        }

        sbf.append("\t | \t\t");
        sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
        sbf.append(String.format(ResManager.loadKDString("二次取数成功，取出完整的科目信息：number：%1$s；---longnumber：%2$s；---accountOrgId：%3$s；---id：%4$s；---accounttable：%5$s", "AiAutoCheckBuildVoucherPlugin_35", "fi-ai-formplugin", new Object[0]), tpAccountView.getNumber(), tpAccountView.getLongNumber(), tpAccountView.getOrgid(), tpAccountView.getId(), tpAccountView.getAcctTableId()));
        sbf.append("\"\n");
        // When the account belongs to another org, the same number is reloaded for the form's org,
        // account table and date. Example: account 1001 found under org 100 while the form's org
        // is 200, so 1001 is reloaded under 200. If no match exists, the message names the form's
        // org.
        long tpOrgID = tpAccountView.getOrgid();
        if (tpOrgID != orgId) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目的组织和模板的组织不同，进行三次取数，根据模板组织取出模板有权限的科目数据，开始执行取数。", "AiAutoCheckBuildVoucherPlugin_36", "fi-ai-formplugin", new Object[0]));
            sbf.append("\n");
            String tpNumber = tpAccountView.getNumber();
            AccountView newAccountView = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), tpNumber, orgId, tableId, date);
            if (newAccountView == null) {
                Org acctOrg = BaseDataLoader.loadOrg(taskContext.getBuildVchContext(), orgId);
                String msg = String.format(ResManager.loadKDString("根据凭证模板获取到的科目编码[%1$s]在核算主体[%2$s]对应科目表中没有匹配的会计科目。\n", "AiAutoCheckBuildVoucherPlugin_60", "fi-ai-formplugin", new Object[0]), tpNumber, acctOrg.getName());
                result.put(ERROR_MESSAGE, msg);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }

            accountID = newAccountView.getId();
            tpAccountView = newAccountView;
            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
            sbf.append(String.format(ResManager.loadKDString("三次取数成功，取出完整的科目信息：number：%1$s；---longnumber：%2$s；---accountOrgId：%3$s；---id：%4$s；---accounttable：%5$s", "AiAutoCheckBuildVoucherPlugin_37", "fi-ai-formplugin", new Object[0]), tpAccountView.getNumber(), tpAccountView.getLongNumber(), tpAccountView.getOrgid(), tpAccountView.getId(), tpAccountView.getAcctTableId()));
            sbf.append("\"\n");
        }

        sbf.append("\t | \t\t");
        String kdString1 = ResManager.loadKDString("科目取数完成，开始进行核算维度取数。", "AiAutoCheckBuildVoucherPlugin_38", "fi-ai-formplugin", new Object[0]);
        sbf.append(kdString1).append("\n" + "┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n")
                .append("\n\n" + "┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // Flex mapping data for the date is loaded before the assist handle runs, and its info
        // text is read afterwards for the log.
        this.asstGetHandle.SetFlexMappingData(date);
        FlexEntireData flexEntireData = this.asstGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
        String assinfo = this.asstGetHandle.getInfo();
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("核算维度内部取数：\n", "AiAutoCheckBuildVoucherPlugin_61", "fi-ai-formplugin", new Object[0])).append(assinfo).append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n").append("\n\n" + "┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // Keeps, in the account's own flex-field order, the first flex value that matches each of
        // the account's assist fields. Example: fields f1 and f2 with data for f2, f3 and f1 give
        // the list f1, f2. The group id for that list replaces ASSINFO when it is not 0.
        if(accountID != 0 && flexEntireData.getFlexDatas().size() > 0){
            AccountView acct = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            List<FlexEntireData.FlexData> flexList = new ArrayList<>();

            for (String flexField : acct.getAsstactitemFlexFields()) {
                Iterator<FlexEntireData.FlexData> it = flexEntireData.getFlexDatas().iterator();
                while (it.hasNext()) {
                    FlexEntireData.FlexData fd = it.next();
                    if (fd.getPropId().equalsIgnoreCase(flexField)) {
                        flexList.add(fd);
                        break;
                    }
                }
            }
            flexEntireData.setFlexDatas(flexList);
            Long assgrpid = BaseDataLoader.loadGrpID(taskContext.getBuildVchContext(), flexEntireData);
            if (assgrpid != null && assgrpid != 0L) {
                assV.put(ASSINFO, assgrpid.toString());
            }

            // Each kept value is stored under its field's localized name; a field with no name row
            // gets a null key.
            Map<String, String> flexName = getFlexName(flexList);
            for (FlexEntireData.FlexData fd : flexList) {
                assV.put(flexName.get(fd.getPropId()), fd.getValue());
            }
        }
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("开始进行科目版本化取数。", "AiAutoCheckBuildVoucherPlugin_40", "fi-ai-formplugin", new Object[0]));
        sbf.append("\n");
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("版本化之前获取到的取数结果为：科目Id：", "AiAutoCheckBuildVoucherPlugin_43", "fi-ai-formplugin", new Object[0])).append(accountID).append(ResManager.loadKDString(";  核算维度Id:", "AiAutoCheckBuildVoucherPlugin_41", "fi-ai-formplugin", new Object[0])).append(assV.get(ASSINFO)).append("\n");
        // Versioning: the account's master id, the book type, the period and the current assist id
        // go into an AccountVersionReplaceParam. The current account comes back from
        // AccountRefUtils, and the assist group id is read back from the same parameter object.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountID, "bd_accountview");
        DynamicObject booktype = (DynamicObject)this.getModel().getValue("booktype");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgId,  account.getLong("masterid"), 0L, 0L, "", period, Long.parseLong(booktype.getPkValue().toString()), account, assV.get(ASSINFO) != null ? Long.parseLong(assV.get(ASSINFO).toString()) : 0L);
        DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
        long newAccountID = newAccount.getLong("id");
        long newAssgrpId = rep.getAssgrpId();
        sbf.append("\t | \t\t");
        sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
        sbf.append(ResManager.loadKDString("进行版本化科目取数之后的结果：科目Id：", "AiAutoCheckBuildVoucherPlugin_42", "fi-ai-formplugin", new Object[0])).append(newAccountID).append(ResManager.loadKDString(";  核算维度Id:", "AiAutoCheckBuildVoucherPlugin_41", "fi-ai-formplugin", new Object[0])).append(newAssgrpId);
        sbf.append("\"\n");
        sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // ACCTCOL holds the account id before versioning; the versioned account and assist ids
        // appear only in the log.
        result.put(ACCTCOL, accountID);
        return result;
    }

    /**
     * Maps flex field keys to their zh_CN names from the system database, with one bind
     * placeholder per item. Example: two items give in (?,?) with their two property ids as
     * parameters. An empty list returns an empty map and runs no query.
     */
    private Map<String, String> getFlexName(List<FlexEntireData.FlexData> flexPropCol) {
        Map<String,String> result = new HashMap<>(flexPropCol.size());
        if(flexPropCol.isEmpty()){
            return result;
        }
        // one bind parameter per flex field
        List<String> collect = flexPropCol.stream()
                .map(v -> "?")
                .collect(Collectors.toList());
        String join = String.join(",", collect);
        Object[] params = flexPropCol.stream()
                .map(v -> v.getPropId())
                .toArray();

        String sql = "select a.fflexfield as flex,b.fname as fn from t_bas_flex_property a " +
                "left join t_bas_flex_property_L b on a.fentryid = b.fentryid " +
                "where b.flocaleid = 'zh_CN' and a.fflexfield in (" + join + ")";

        // The DataSet is closed by try-with-resources; a field with no name row has no entry in
        // the map.
        try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiAutoCheckBuildVoucherPlugin", DBRoute.of("sys"), sql, params)){
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                result.put(row.getString("flex") , row.getString("fn") );
            }
        }
        return result;
    }
}
