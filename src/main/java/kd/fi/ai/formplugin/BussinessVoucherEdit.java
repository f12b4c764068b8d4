/*
 * Edits a business voucher bill, links it to the general-ledger voucher it produced, and drives a
 * cash-flow panel for the selected entry row. When the entity type is built, the account table of
 * the bill's book decides how the two comassist entry columns are typed, or whether they are
 * hidden. Before binding, the GL voucher number is read by SQL, the generate and delete buttons
 * are switched, and entry columns that are empty in every row are hidden. During grid binding,
 * each bound row gets a readable assist description in businessmsgdesc. After binding, oriamount
 * and ratetype are filled, the cash-flow counters are cleared, and a click on row 0 runs
 * dealCFTotal once and then dealCashFlowPanel, which reads the counts left in the page cache.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.BizAsstacttype;
import kd.fi.ai.BizVouSubEntry;
import kd.fi.ai.BussinessVoucher;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.formplugin.service.BizVoucherService;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.GLUtil;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;

/**
 * Listens to the entryentity grid and to clicks on the businessmsgdesc and glbillnolabel controls;
 * the cell and hyperlink handlers below are empty.
 */
public class BussinessVoucherEdit extends AbstractBillPlugIn
    implements ClickListener, RowClickEventListener, HyperLinkClickListener, CellClickListener, EntryGridBindDataListener {
    /**
     * Key used both for the clickable description control and for the entry field that receives
     * each row's assist description in entryGridBindData.
     */
    private static final String BUSINESSMSGDESC = "businessmsgdesc";
    /**
     * Resolves a business voucher id to the GL voucher it generated through the nested
     * FGLVOUCHERID lookup; no row comes back when the bill has no linked GL voucher, which
     * getGlFnumber treats as an empty number.
     */
    private static final String QUERY_GLNO_SQL = "SELECT FID,FNUMBER FROM T_GL_VOUCHER WHERE FID = (SELECT FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE FID = ?)";
    /**
     * Label that shows the GL voucher number; clicking it opens that voucher.
     */
    private static final String GLBILLNOLABEL = "glbillnolabel";
    private static final String AI_BUSINESS_MSGSHOW = "ai_business_msgshow";
    /**
     * Operation key checked in beforeDoOperation, where a delete of a bill that shares its GL
     * voucher shows a warning.
     */
    private static final String BAL_DEL = "delete";

    @Override
    public void registerListener(EventObject e) {
        // Row clicks drive the cash-flow panel, and data binding fills the assist description;
        // initialize also adds the data-bind listener.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);

        // Item clicks of the tbmain toolbar are registered, and clicks on the two labels are
        // routed to click.
        this.addItemClickListeners("tbmain");
        this.addClickListeners(BUSINESSMSGDESC, GLBILLNOLABEL);
    }

    @Override
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        // Opens ai_business_msgshow modally and passes the primary key of the selected entry row
        // as the info parameter.
        if (BUSINESSMSGDESC.equals(key)) {
            // 获取当前行行号
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            //当前页的start行索引
            EntryInfo entryPageInfo = this.getModel().getEntryPageInfo("entryentity");
            int startRowIndex = entryPageInfo.getStartRowIndex();
            //实际行号 在分录中的索引 = 总行号 - 页面开始行号
            int index = currentRowIndex - startRowIndex;

            DynamicObjectCollection dynsCollection = this.getModel().getEntryEntity("entryentity");
            Long entryId = dynsCollection.get(index).getLong("id");

            // 显示详细收支项目对应的业务要素辅助项业务信息
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(AI_BUSINESS_MSGSHOW);
            // 模态打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 传参
            showParameter.setCustomParam("info", entryId);
            // 设置回调处理
            CloseCallBack closeCallBack = new CloseCallBack(this, AI_BUSINESS_MSGSHOW);
            showParameter.setCloseCallBack(closeCallBack);
            // 打开表单
            this.getView().showForm(showParameter);

        } else if (GLBILLNOLABEL.equals(key)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("gl_voucher");
            showParameter.setPkId(this.getModel().getValue("glvoucherid")); // 总账凭证的主键id
            // view状态打开
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Relabels vouchertype, shows the GL number, and hides the empty columns before painting.
        // setDataChanged(false) comes last because getGlFnumber may write glvoucherid, and without
        // it that write would count as an unsaved change.
        final BasedataEdit vouType = this.getView().getControl("vouchertype");
        vouType.setCaption(new LocaleString(
            ResManager.loadKDString("凭证字号", "BussinessVoucherEdit_0", "fi-ai-formplugin", new Object[0])));

        // The bill's own id is the parameter of QUERY_GLNO_SQL; for a new bill it matches no row,
        // so the label stays empty and only bizgeneratevoucher is shown.
        Object bizvoucherId = this.getModel().getValue("id");
        // 获取总账编号
        final Label label = (Label) this.getControl(GLBILLNOLABEL);
        label.setText(getGlFnumber(bizvoucherId));
        setDisableField();
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取分录业务辅助项描述
     *
     * @param row
     * @param bizSubEntryMap
     * @param bizAsstactList
     * @param index
     * @return
     */
    private String getBizAsstStrBuilder(RowDataEntity row, Map<Long, List<BizVouSubEntry>> bizSubEntryMap,
        List<BizAsstacttype> bizAsstactList, int index) {
        // Builds one "headName:value" part for each pair of sub-entry and assist type whose flex
        // fields match, in the order of bizSubs and then bizAsstactList, joined by semicolons; two
        // matches give "A:x;B:y".
        StringBuilder sb = new StringBuilder();
        long entryId = row.getDataEntity().getLong("id");
        List<BizVouSubEntry> bizSubs = bizSubEntryMap.get(entryId);
        String message = "";
        // Rows with no sub-entries in the map get an empty description.
        if (null == bizSubs) {
            return message;
        }
        BizVoucherService bizService = new BizVoucherService();
        // 已过滤排序
        for (BizVouSubEntry bizEntry : bizSubs) {
            for (BizAsstacttype bizAsst : bizAsstactList) {
                String flexField = bizEntry.getFlexField();
                if (flexField.equals(bizAsst.getFlexfiled())) {
                    sb.append(bizAsst.getHeadName()).append(":");
                    String type = bizAsst.getDatatype();
                    String property = bizAsst.getDisplayproperty();
                    Map<Object, DynamicObject> dataSouceMap = bizAsst.getDataSouceMap();

                    // A blank value still emits its heading and separator, so the part reads
                    // "headName:" with nothing after it.
                    String value = bizEntry.getValue();
                    if (StringUtils.isNotBlank(value)) {
                        // 判断类型 基础资料、辅助资料、其他类别
                        switch (type) {
                            // Types 1 and 2 treat the value as a numeric id and look it up in the
                            // map that entryGridBindData filled, then render it with
                            // setNameByDisplay and the display property; an id that is not in the
                            // map leaves only the heading.
                            case "1":
                                // 基础资料
                                DynamicObject dynamic = dataSouceMap.get(Long.valueOf(value));
                                if (null != dynamic) {
                                    String name = bizService.setNameByDisplay(dynamic, property);
                                    sb.append(name);
                                }
                                break;
                            // Case 2 and all other types share this branch; the type is tested
                            // again so that only type 2 is looked up, and any other type appends
                            // the stored value as it is.
                            case "2":
                            default:
                                // 辅助资料
                                if ("2".equals(type)) {
                                    DynamicObject dynamicSub = dataSouceMap.get(Long.valueOf(value));
                                    if (null != dynamicSub) {
                                        String nameSub = bizService.setNameByDisplay(dynamicSub, property);
                                        sb.append(nameSub);
                                    }
                                } else {
                                    // 其他直接取值
                                    sb.append(value);
                                }
                        }
                    }
                    sb.append(";");
                }
            }
        }
        // Drops the final semicolon; for example, "A:x;B:;" becomes "A:x;B:".
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }
        return message;
    }

    /**
     * Fits the comassist columns of the entity type to the bill's book before data is shown. The
     * book comes from book_id once data is loaded; before that it comes straight from
     * t_ai_bizvoucher by the form's primary key. A form opened without a primary key keeps the
     * type as designed.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        super.getEntityType(e);
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        IDataModel model = getModel();
        MainEntityType originalEntityType = e.getOriginalEntityType();
        if (model.isDataLoaded()) {
            Object value = getModel().getValue("book_id");
            preGetComAssistInfo(value != null ? Long.parseLong(value.toString()) : 0L, originalEntityType);
            // Refreshes the model cache after preGetComAssistInfo has changed the entry properties
            // and the control states.
            getModel().updateCache();
        } else {
            if (pkId == null) {
                return;
            }
            // The model holds no data yet, so fbookid is read from the database on the fi route;
            // when no row matches, bookId stays 0.
            String sql = "select fbookid from t_ai_bizvoucher where fid = ?";
            Long bookId = 0L;
            try (DataSet queryDataSet =
                DB.queryDataSet(BussinessVoucherEdit.class.getName(), DBRoute.of("fi"), sql, new Object[] {pkId})) {
                if (queryDataSet.hasNext()) {
                    Row row = queryDataSet.next();
                    bookId = row.getLong("fbookid");
                }
            }
            preGetComAssistInfo(bookId, originalEntityType);
            getModel().updateCache();
        }
    }

    /**
     * Maps the common assist items of the book's account table onto the two fixed columns
     * comassist1 and comassist2 by seq. An item with seq 1 or 2 sets that column's caption and
     * retypes its basedata property: base entity, complex type, alias and names. Items above seq 2
     * are ignored. Any column left without an item is disabled and hidden, and when there are no
     * items both columns are hidden. An unknown book leaves everything unchanged.
     */
    private void preGetComAssistInfo(Long bookId, MainEntityType originalEntityType) {

        DynamicObject bookData = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id",
            new QFilter("id", "=", bookId).toArray());
        if (bookData != null) {
            Long accounTableId = bookData.getLong("accounttable.id");
            List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accounTableId);
            if (comAssist.isEmpty()) {
                getView().setEnable(false, new String[] {"comassist1"});
                getView().setEnable(false, new String[] {"comassist2"});
                getView().setVisible(false, new String[] {"comassist1"});
                getView().setVisible(false, new String[] {"comassist2"});
            } else {
                EntryProp entryProp = (EntryProp) originalEntityType.getProperty("entryentity");
                DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
                // Starts with both keys, and each mapped seq removes its own key, so what remains
                // is the set to hide; items with seq 1 and 3 leave only comassist2 hidden.
                Set<String> propVisable = new HashSet<String>(2);
                propVisable.add("comassist1");
                propVisable.add("comassist2");
                for (CommonAssistItem cai : comAssist) {
                    int seq = cai.getSeq();
                    if (seq > 2) {
                        continue;
                    }
                    String key = "comassist" + seq;
                    propVisable.remove(key);
                    BasedataEdit basedata = (BasedataEdit) getView().getControl(key);
                    basedata.setCaption(new LocaleString(cai.getComassistname()));
                    String billentityName = cai.getValuesource().toString();
                    // Value source type 2 means assistant data, so the column binds to
                    // bos_assistantdata_detail; otherwise valuesource itself names the base
                    // entity.
                    if (cai.getValuesourcetype().equals("2")) {
                        billentityName = "bos_assistantdata_detail";// 如果是辅助资料类型,billEntityType应该为bos_assistantdata_detail
                    }
                    // Base entity id and complex type are both set from billentityName so the
                    // property's entity name and its metadata agree.
                    BasedataProp property = (BasedataProp) entryType.getProperty(key);
                    property.setBaseEntityId(billentityName);
                    property.setComplexType(EntityMetadataCache.getDataEntityType(billentityName));
                    property.setAlias(cai.getComassistnumber());
                    property.setName(cai.getComassistname());
                    property.setDisplayName(new LocaleString(cai.getComassistname()));
                }
                if (propVisable.size() > 0) {
                    for (String prop : propVisable) {
                        getView().setEnable(false, new String[] {prop});
                        getView().setVisible(false, new String[] {prop});
                    }
                }
            }
        }
    }

    /**
     * 部分字段不显示处理
     */
    private void setDisableField() {
        // 获取页面字段，如果是空，列表列隐藏
        DynamicObjectCollection dynsCollection = this.getModel().getEntryEntity("entryentity");
        // 各字段是否全为空（true）
        // businessnum,measureunit,quantity,price,expiredate
        boolean[] fields = {true, true, true, true, true};
        // A column stays visible once any row has a value: non-empty businessnum, non-null
        // measureunit or expiredate, or a quantity or price that is not zero. A column of zeros is
        // hidden like an empty one, and with no rows all five columns are hidden.
        for (DynamicObject dynamic : dynsCollection) {
            String businessnum = dynamic.getString("businessnum");
            if (StringUtils.isNotEmpty(businessnum)) {
                fields[0] = false;
            }
            Object measureunit = dynamic.get("measureunit");
            if (null != measureunit) {
                fields[1] = false;
            }
            BigDecimal quantity = (BigDecimal) dynamic.get("quantity");
            if (null != quantity && quantity.signum() != 0) {
                fields[2] = false;
            }

            BigDecimal price = (BigDecimal) dynamic.get("price");
            if (null != price && price.signum() != 0) {
                fields[3] = false;
            }
            Object expiredate = dynamic.get("expiredate");
            if (null != expiredate) {
                fields[4] = false;
            }
        }
        if (fields[0]) {
            this.getView().setVisible(false, "businessnum");
        }
        if (fields[1]) {
            this.getView().setVisible(false, "measureunit");
        }
        if (fields[2]) {
            this.getView().setVisible(false, "quantity");
        }
        if (fields[3]) {
            this.getView().setVisible(false, "price");
        }
        if (fields[4]) {
            this.getView().setVisible(false, "expiredate");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Removing cashAcctCount makes dealCFTotal recompute on the next row click; plAcctCount
        // and adjustment are removed with it so values from an earlier load cannot steer
        // dealCashFlowPanel.
        super.afterBindData(e);
        // 现金流量汇总数据
        this.getPageCache().remove("cashAcctCount");
        this.getPageCache().remove("plAcctCount");
        this.getPageCache().remove("adjustment");

        // Must run after binding because it writes model values for rows that are already loaded.
        initOriAmountAndRateType();
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        // Runs the row-click logic for row 0 and selects it, so the panel matches the first row at
        // open; with no entries, entryRowClick returns at once because 0 is not below a row count
        // of 0.
        entryRowClick(new RowClickEvent(eg, 0));
        eg.selectRows(0);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For delete, counts the business vouchers that share this bill's glvoucherid, and when
        // there is more than one, shows a message that deleting one also removes the others and
        // their voucher. args is not cancelled, so the delete goes on after the message.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case BAL_DEL:
                // do validate logic before deletion
                Long glvoucherId = (Long) this.getModel().getValue("glvoucherid");
                // A glvoucherid of 0 means no GL voucher has been generated, so there is nothing
                // to check.
                if (glvoucherId != null && glvoucherId != 0L) {
                    QFilter filter = new QFilter("glvoucherid", "=", glvoucherId);
                    // Only FID is loaded, since only the number of matching bills is used.
                    DynamicObject[] dynamics = BusinessDataServiceHelper.load("ai_bizvoucher", "FID", filter.toArray());
                    if (null != dynamics && dynamics.length > 1) {
                        this.getView()
                            .showMessage(ResManager.loadKDString(
                                "对应的凭证由多个事件生成，删除其中一个会导致其他事件及对应凭证同步删除。", "BussinessVoucherEdit_1",
                                "fi-ai-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作完成后刷新总账凭证号
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Resets the GL link only after a successful bizdeletevoucher: it empties the label, sets
        // glvoucherid to 0 so later clicks and delete checks see no voucher, and shows the
        // generate button again.
        if ("bizdeletevoucher".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 删除成功
            Label label = (Label) this.getControl(GLBILLNOLABEL);
            label.setText("");
            this.getModel().setValue("glvoucherid", 0L);
            // Clears the dirty flag that the glvoucherid write just set.
            this.getModel().setDataChanged(false);
            this.getView().setVisible(true, "bizgeneratevoucher");
            this.getView().setVisible(false, "bizdeletevoucher");
        }
        // Re-reads the number after bizgeneratevoucher whatever the result; if no voucher was
        // created, getGlFnumber returns an empty number and keeps the generate button shown.
        if ("bizgeneratevoucher".equals(operateKey)) {
            // 生单成功
            Object bizvoucherId = this.getModel().getValue("id");
            // 获取总账编号
            final Label label = (Label) this.getControl(GLBILLNOLABEL);
            label.setText(getGlFnumber(bizvoucherId));
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 加载数据
     *
     * @param e
     */
    public void loadData(LoadDataEventArgs e) {
        // 初始化时分页加载分录
        this.getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
    }

    /**
     * 获取总账单编号
     *
     * @param id
     * @return java.lang.String
     */
    private String getGlFnumber(Object id) {
        // Runs QUERY_GLNO_SQL on the ai route. If several rows come back, the last one wins; with
        // none, the number stays empty. A non-empty number writes glvoucherid into the model and
        // shows bizdeletevoucher instead of bizgeneratevoucher, so callers clear the dirty flag
        // afterwards.
        String number = "";
        Long glvoucherId = 0L;
        try (DataSet sourceData =
            DB.queryDataSet(BussinessVoucherEdit.class.getName(), DBRoute.of("ai"), QUERY_GLNO_SQL, new Object[] {id})) {
            for (Row row : sourceData) {
                number = row.getString("FNUMBER");
                glvoucherId = row.getLong("FID");
            }
        }
        if (StringUtils.isNotEmpty(number)) {
            this.getModel().setValue("glvoucherid", glvoucherId);
            this.getView().setVisible(false, "bizgeneratevoucher");
            this.getView().setVisible(true, "bizdeletevoucher");
        } else {
            this.getView().setVisible(true, "bizgeneratevoucher");
            this.getView().setVisible(false, "bizdeletevoucher");
        }
        return number;
    }

    /**
     * 初始化原币金额和汇率
     *
     */
    private void initOriAmountAndRateType() {
        // Loops over rows from index 0 up to getPageSize. oriamount takes debitori unless debitori
        // equals zero, and then takes creditori; debitori 0 with creditori 120 gives 120. ratetype
        // comes from getRateType with the header's bookeddate.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        DynamicObjectCollection entyDyns = model.getEntryEntity("entryentity");
        EntryGrid grid = (EntryGrid) view.getControl("entryentity");
        Date bookDate = (Date) model.getValue("bookeddate");
        // With paging on, this covers only the first page of loaded rows.
        int size = getPageSize(entyDyns, grid);
        for (int i = 0; i < size; i++) {
            DynamicObject dyn = entyDyns.get(i);
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
            } else {
                model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
            }
            model.setValue("ratetype", getRateType(i, model, bookDate), i);
        }
    }

    /**
     * Runs for each batch of rows the grid binds. It loads the sub-entries of those rows, the
     * assist types for the known flex fields, and for types 1 and 2 the referenced records from
     * cache. It then writes each row's description into businessmsgdesc, rebuilds the bound row
     * values so the client gets the new text, and stores the entries back in the model's entry
     * cache.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        // 获取分录id
        List<Object> entryIds = new ArrayList<>();
        rows.forEach(row -> {
            entryIds.add(Long.valueOf(row.getDataEntity().getLong("id")));
        });

        // An empty batch leaves the event data as it is; this return also keeps rows.get(0) below
        // from running on an empty list.
        if (entryIds.isEmpty()) {
            return;
        }
        // 获取分录事件中子分录及分录的值 key-分录id,value-子分录
        BizVoucherService bizService = new BizVoucherService();
        Map<Long, List<BizVouSubEntry>> bizSubEntryMap = bizService.getBizVouSubEntry(entryIds);
        // 获取业务要素总账科目、业务要素、业务要素值、源类型及id
        Set<String> flexSet = bizService.getFlexSet();
        // 获取源id和映射的值
        Map<String, List<String>> valueKeyMap = bizService.getValueKeyMap();
        // 业务要素辅助项
        List<BizAsstacttype> bizAsstactList = bizService.getBizAsstacttypeList(flexSet);
        for (BizAsstacttype asstacttype : bizAsstactList) {
            String flexfiled = asstacttype.getFlexfiled();
            String datatype = asstacttype.getDatatype();
            List<String> values = valueKeyMap.get(flexfiled);
            // 判断类型 基础资料、辅助资料、其他类别
            switch (datatype) {
                // Type 1 loads records of the entity named by valuesource, and type 2 loads from
                // bos_assistantdata_detail. Blank values are skipped, the others must parse as
                // longs, and other types get no map because their raw values are printed.
                case "1":
                    String valueSouce = asstacttype.getValuesource();
                    List<Long> list = new ArrayList<>();
                    values.forEach(v -> {
                        if (StringUtils.isNotBlank(v)) {
                            list.add(Long.parseLong(v));
                        }
                    });
                    // getBizAsstStrBuilder later looks up this map by the parsed id of each value.
                    Map<Object, DynamicObject> baseDataMap =
                        BusinessDataServiceHelper.loadFromCache(list.toArray(), valueSouce);
                    asstacttype.setDataSouceMap(baseDataMap);
                    break;
                case "2":
                    // 辅助资料
                    List<Long> listSub = new ArrayList<>();
                    // 遍历源数据id和databasevaluemap的value
                    values.stream().forEach(v -> {
                        // 将分录辅助资料的id，对到索引
                        if (StringUtils.isNotBlank(v)) {
                            listSub.add(Long.parseLong(v));
                        }
                    });

                    Map<Object, DynamicObject> subDataMap =
                        BusinessDataServiceHelper.loadFromCache(listSub.toArray(), "bos_assistantdata_detail");
                    asstacttype.setDataSouceMap(subDataMap);
                    break;
                default:
                    break;
            }
        }

        // 设值
        IDataEntityProperty rateTypeProp = (IDataEntityProperty)
            rows.get(0).getDataEntity().getDataEntityType().getProperties().get(BUSINESSMSGDESC);
        // The property comes from the first row's type, which all rows share. Setting the value
        // through the property and then clearing its biz-changed flag keeps the computed text from
        // counting as a user edit.
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            DynamicObject entryDyn = row.getDataEntity();
            String value = getBizAsstStrBuilder(row, bizSubEntryMap, bizAsstactList, rowIndex);
            rateTypeProp.setValue(entryDyn, value);
            entryDyn.getDataEntityState().setBizChanged(rateTypeProp.getOrdinal(), false);
        }
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        // Rebuilds each row's bound values from the updated entities with the grid's binding, and
        // replaces the rows in the event data so the descriptions written above are sent.
        List<List<Object>> newRows = (List) e.getRows().stream().map(x -> {
            BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(), x.getDataEntity(), x.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        e.getData().put("rows", newRows);
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("entryentity"));
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addDataBindListener(this);
    }

    /**
     * 获取分录行的汇率类型
     *
     * @param rowIndex
     * @param model
     * @param date
     * @return
     */
    private String getRateType(int rowIndex, IDataModel model, Date date) {
        // Returns null for a row whose currency id is 0, and the direct-rate code when the header
        // has no localcur. Otherwise it returns the rate type that RateServiceHelper gives for the
        // row currency against localcur on the given date.
        long currencyId = (Long) model.getValue(BussinessVoucher.id_("currency"), rowIndex);
        if (currencyId == 0) {
            return null;
        }
        DynamicObject locCurDyn = (DynamicObject) model.getValue("localcur");
        if (locCurDyn != null) {
            return RateServiceHelper.getRateType(currencyId, locCurDyn.getLong("id"), date).getStrValue();
        } else {
            return RateType.DIRECT_RATE.getStrValue();
        }
    }

    /**
     * Uses the grid's page row count when the grid pages or the billmodel.splitpage system
     * property is "true", capped at the number of loaded rows; page size 100 with 30 rows gives
     * 30. Without paging it uses all rows.
     */
    private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {
        int size = 0;
        // 增加设置实体分页查询的系统参数
        String split = System.getProperty("billmodel.splitpage");
        if (grid.isSplitPage() || (Boolean.parseBoolean(split))) {
            size = grid.getPageRow();
            if (size > col.size()) {// 如果当前页行数大于分录中的行数
                size = col.size();// 以分录行数计算
            }
        } else {
            size = col.size();
        }
        return size;
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

    @Override
    public void cellClick(CellClickEvent event) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    /**
     * Handles clicks on the entryentity grid only, and ignores a row at or beyond the row count.
     * dealCFTotal must run before dealCashFlowPanel because the panel reads the cashAcctCount,
     * plAcctCount and adjustment entries that dealCFTotal fills. The dirty flag is cleared because
     * the panel writes its fields through the model.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();
        if ("entryentity".endsWith(entryname)) {
            IDataModel model = this.getModel();
            int entryRowCount = model.getEntryRowCount("entryentity");
            if (evt.getRow() >= entryRowCount) {
                return;
            }
            // 更新现金流量项目汇总数据
            dealCFTotal();
            // 更新现金流量项目分录
            dealCashFlowPanel(evt.getRow());
            getModel().setDataChanged(false);
        }
    }

    /**
     * 更新现金流量项目汇总数据
     */
    private void dealCFTotal() {
        // cashAcctCount marks the totals as computed, so later row clicks skip all this until
        // afterBindData removes it. The counters are set to 0 first and overwritten with the real
        // counts after the loop.
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        if (cashAcctCount == null) {
            // 更新现金流量 汇总
            IDataModel m = this.getModel();
            this.getPageCache().put("cashAcctCount", "0");
            this.getPageCache().put("plAcctCount", "0");
            BigDecimal cashtotalamt = BigDecimal.ZERO;
            BigDecimal pltotalamt = BigDecimal.ZERO;
            BigDecimal cashtotalused = BigDecimal.ZERO;
            BigDecimal pltotalused = BigDecimal.ZERO;
            DynamicObjectCollection entries = m.getEntryEntity("entryentity");
            int cashCount = 0;
            int plCount = 0;
            Map<Long, Boolean> plAcctMap = new HashMap<>();
            for (DynamicObject entry : entries) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (acct == null) {
                    continue;
                }
                // Rows whose account is cash, bank or cash equivalent count as cash rows and add
                // debitlocal minus creditlocal to cashtotal; a cash row with 500 debit and 0
                // credit adds 500. All other rows feed the used amounts, and also feed the P&L
                // total when GLUtil accepts the account as P&L.
                if (acct == null
                    || (!acct.getBoolean("iscash") && !acct.getBoolean("isbank")
                        && !acct.getBoolean("iscashequivalent"))) {
                    // 主控流量
                    DynamicObject mainCF = entry.getDynamicObject("maincfitem");
                    if (mainCF != null) {
                        // TODO 获取原币金额
                        BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
                        // An item with direction "o" subtracts; maincfamount 200 on an "o" item
                        // plus 50 on another item gives used cash of -150.
                        if ("o".equals(mainCF.getString("direction"))) {
                            cashtotalused = cashtotalused.subtract(mainCfamt);
                        } else {
                            cashtotalused = cashtotalused.add(mainCfamt);
                        }
                    }
                    // 对应流量
                    BigDecimal suppCfamt = entry.getBigDecimal("supfamount");
                    pltotalused = pltotalused.add(suppCfamt);
                    // 设置损益类值
                    boolean isPLAcct;
                    // Caches each account's P&L result by id, so each account is checked once per
                    // pass.
                    if (plAcctMap.get(acct.getLong("id")) == null) {
                        isPLAcct = GLUtil.isPLAcct(acct);
                        // 缓存损益类节点
                        plAcctMap.put(acct.getLong("id"), isPLAcct);
                    } else {
                        isPLAcct = plAcctMap.get(acct.getLong("id"));
                    }
                    if (isPLAcct) {
                        plCount++;
                        // 统计损益类总额
                        // TODO 需要原币
                        BigDecimal drLoc = entry.getBigDecimal("debitlocal");
                        BigDecimal crLoc = entry.getBigDecimal("creditlocal");
                        pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
                    }
                } else {
                    cashCount++;
                    // 统计现金类总额
                    BigDecimal drLoc = entry.getBigDecimal("debitlocal");
                    BigDecimal crLoc = entry.getBigDecimal("creditlocal");
                    cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
                }
            }
            this.getPageCache().put("cashAcctCount", String.valueOf(cashCount));
            this.getPageCache().put("plAcctCount", String.valueOf(plCount));
            // Unused amounts are totals minus used amounts; cashtotal 500 with used cash -150
            // gives cashunused 650. pltotal is worked out the same way from debitlocal minus
            // creditlocal of the P&L rows.
            m.setValue("cashtotal", cashtotalamt);
            m.setValue("cashunused", cashtotalamt.subtract(cashtotalused));
            m.setValue("pltotal", pltotalamt);
            m.setValue("plunused", pltotalamt.subtract(pltotalused));
            // 如果流量项目是调整项
            if (cashCount == 0 && plCount == 0) {
                for (DynamicObject entry : entries) {
                    // 对应流量
                    DynamicObject suppcf = entry.getDynamicObject("supcfitem");
                    if (suppcf != null) {
                        this.getPageCache().put("adjustment", "true");
                        break;
                    }
                }
            }
        }

    }

    /**
     * 更新现金流量项目分录
     *
     * @param index
     */
    private void dealCashFlowPanel(int index) {
        // Index -1 means no row is selected; both groups are hidden, but their values are not
        // cleared.
        if (index == -1) {
            this.getView()
                .setVisible(false, "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused");
            this.getView().setVisible(false, "suppcf", "suppcfamt", "pltotal", "plunused");
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject acct = (DynamicObject) this.getModel().getValue("account", index);
        Object sourceType = model.getValue("sourcetype");
        // The panel applies only to rows that have an account, on bills whose sourcetype is not
        // "1"; every other case hides and clears both groups.
        if (acct != null && !"1".equals(sourceType)) {
            String cashAcctCount = this.getPageCache().get("cashAcctCount");
            // 是否是非现金流量行
            if (cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0) {
                // 设值 maincf maincfamt suppcf suppcfamt
                // 仅含有损益类记录特殊处理；
                String plAcctCount = this.getPageCache().get("plAcctCount");
                // With no cash rows, the P&L rows decide the layout. If there are none, both
                // groups are hidden, or in the adjustment case only the supp fields are shown,
                // read-only. If there are some, a non-P&L row shows only the supp group with
                // suppcf editable, and a P&L row shows neither group.
                if (plAcctCount == null || Integer.parseInt(plAcctCount) == 0) {
                    // 如果不存在现金流量和损益类的情况,为调整项的场景（维护流量项目字段分录，不要显示业务流量项目字段分录）
                    if (this.getPageCache().get("adjustment") == null) {
                        hideCashFlow(true, true);
                    } else {
                        // pageCache中存在adjustment字段，说明是调整项的场景
                        hideCashFlow(true, true);
                        // 显示供配套使用流量项目字段
                        showCashFlow(false, true);
                        // 不启用供配套使用流量项目字段金额字段
                        this.getView().setEnable(false, "suppcf", "suppcfamt");
                    }
                } else if (!GLUtil.isPLAcct(acct)) {
                    // 启用供配套使用流量项目字段
                    this.getView().setEnable(true, "suppcf");
                    // 显示供配套使用流量项目字段
                    showCashFlow(false, true);
                    // Hiding the main group after showing supp also resets maincf, mcfassgrp and
                    // maincfamt to empty values.
                    hideCashFlow(true, false);
                } else {
                    // 其他情况默认不显示
                    hideCashFlow(true, true);
                }
            } else {
                // 含有现金流量的情况不考虑损益类的情况（仅含有损益类的场景为特殊操作）
                if (GLUtil.isCashAcct(acct)) {
                    // 其他情况默认不显示
                    hideCashFlow(true, true);
                } else {
                    // When cash rows exist, a non-cash row keeps suppcfamt disabled. A P&L row
                    // shows only the main group when its main item has isdealactivity set; another
                    // row shows only main when a main item exists without isdealactivity. In the
                    // remaining cases both groups show, and suppcf is editable only once a main
                    // item exists.
                    getView().setEnable(false, new String[] {"suppcfamt"});
                    if (GLUtil.isPLAcct(acct)) {
                        DynamicObject mainCF = (DynamicObject) this.getModel().getValue("maincfitem", index);
                        // 处置与非处置特殊处理
                        if (mainCF != null && mainCF.getBoolean("isdealactivity")) {
                            // 显示主要流量项目字段
                            showCashFlow(true, false);
                            // 隐藏供配套使用流量项目字段
                            hideCashFlow(false, true);
                        } else {
                            // 显示主要流量项目及供配套使用流量项目字段
                            showCashFlow(true, true);
                            // 主项是否赋值
                            this.getView().setEnable(mainCF != null, "suppcf");
                        }
                    } else {
                        // 处置与非处置特殊处理
                        DynamicObject mainCF = (DynamicObject) this.getModel().getValue("maincfitem", index);
                        if (mainCF != null && !mainCF.getBoolean("isdealactivity")) {
                            // 显示主要流量项目字段
                            showCashFlow(true, false);
                            // 隐藏供配套使用流量项目字段
                            hideCashFlow(false, true);
                        } else {
                            // 显示主要流量项目及供配套使用流量项目字段
                            showCashFlow(true, true);
                            // 主项是否赋值
                            this.getView().setEnable(mainCF != null, "suppcf");
                        }
                    }
                }
            }
        } else {
            // 其他情况默认不显示
            hideCashFlow(true, true);
        }

    }

    /**
     * 隐藏主项与辅项并清空其值
     */
    private void hideCashFlow(boolean hideMain, boolean hideSupp) {
        // Hides the chosen groups, removes their isShowMain or isShowSupp cache entry and resets
        // their panel values between beginInit and endInit; updateView then refreshes all five
        // panel fields. The totals fields are hidden but keep their values.
        IDataModel model = getModel();
        model.beginInit();
        if (hideMain) {
            getPageCache().remove("isShowMain");
            getView().setVisible(false, new String[] {"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
            model.setValue("maincf", null);
            model.setValue("mcfassgrp", null);
            model.setValue("maincfamt", 0);
        }
        if (hideSupp) {
            getPageCache().remove("isShowSupp");
            getView().setVisible(false, new String[] {"suppcf", "suppcfamt", "pltotal", "plunused"});
            model.setValue("suppcf", null);
            model.setValue("suppcfamt", 0);
        }
        model.endInit();
        getView().updateView("maincf");
        getView().updateView("mcfassgrp");
        getView().updateView("maincfamt");
        getView().updateView("suppcf");
        getView().updateView("suppcfamt");
    }

    /**
     * 显示主项与辅项，业务可控制只显示一项
     *
     * @param showMain
     * @param showSupp
     */
    private void showCashFlow(boolean showMain, boolean showSupp) {
        // showCashFlow is set in the page cache only while this method runs. The main group shows
        // the current row's maincfitem, maincfassgrp and maincfamount, with maincfamt enabled only
        // when a main item exists. The supp group copies supcfitem and supfamount, and shows the
        // P&L totals with an editable suppcfamt only when isOnlySupp holds.
        IPageCache cache = getPageCache();
        cache.put("showCashFlow", "true");
        if (showMain) {
            cache.put("isShowMain", "true");
        }
        if (showSupp) {
            cache.put("isShowSupp", "true");
        }
        IDataModel m = getModel();
        int index = m.getEntryCurrentRowIndex("entryentity");
        if (showMain) {
            getView().setVisible(true, new String[] {"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
            Object mainCfItem = m.getValue("maincfitem", index);
            if (null == mainCfItem) {
                getView().setEnable(Boolean.FALSE, new String[] {"maincfamt"});
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"maincfamt"});
            }
            m.beginInit();
            m.setValue("maincf", mainCfItem);
            m.setValue("mcfassgrp", m.getValue("maincfassgrp"), index);
            m.setValue("maincfamt", m.getValue("maincfamount", index));
            m.endInit();
            getView().updateView("maincf");
            getView().updateView("mcfassgrp");
            getView().updateView("maincfamt");
        } else {
            getView().setEnable(Boolean.FALSE, new String[] {"maincfamt"});
        }
        if (showSupp) {
            boolean isOnlySupp = isOnlySupp();
            if (isOnlySupp) {
                getView().setVisible(true, new String[] {"suppcf", "suppcfamt", "pltotal", "plunused"});
            } else {
                getView().setVisible(true, new String[] {"suppcf", "suppcfamt"});
                getView().setVisible(false, new String[] {"pltotal", "plunused"});
            }
            if (isOnlySupp) {
                // 供配套使用只含对应流量时默认显示“供配套使用流量项目金额字段”，否则默认不启用
                getView().setEnable(true, new String[] {"suppcfamt"});
            }
            m.beginInit();
            m.setValue("suppcf", m.getValue("supcfitem", index));
            m.setValue("suppcfamt", m.getValue("supfamount", index));
            m.endInit();
            getView().updateView("suppcf");
            getView().updateView("suppcfamt");
        }
        cache.remove("showCashFlow");
    }

    /**
     * 是否只含有损益类科目分录（不含现金类科目分录）
     *
     * @return
     */
    private boolean isOnlySupp() {
        // True when the cached counts show no cash rows and at least one P&L row; cashAcctCount
        // "0" with plAcctCount "2" gives true, and a missing plAcctCount gives false.
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        String plAcctCount = this.getPageCache().get("plAcctCount");
        return (cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0)
            && (plAcctCount != null && Integer.parseInt(plAcctCount) != 0);
    }
}
