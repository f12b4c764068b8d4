/*
 * Builds a preview form for an accounting voucher passed in as JSON under the custom parameter
 * "voucher", and on the save button asks the platform to generate the real voucher and then opens
 * it. getEntityType runs first and rewires the two common-assist entry fields to the base data
 * configured for the voucher's account book. afterCreateNewData then swaps each entry's account
 * for its current version, fills the header, bulk-creates entry rows with their expand fields, and
 * hides entry columns no row needs. click runs the "generatevoucher" operation and either shows
 * the resulting vouchers or a combined error tip.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.SetExpandFieldValueUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

/**
 * @desc 凭证预览弹窗
 */
public class PreViewFomrPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Registering "save" here is what routes that button's clicks to click below.
        super.registerListener(e);
        this.addClickListeners("save");
    }


    /**
     * Points the entry properties "comassist1" and "comassist2" at the base data of the common
     * assist items of the book's account table. If the book is not found nothing changes, and if
     * the table has no items both controls are disabled and hidden.
     */
    private void preGetComAssistInfo(Long bookId, MainEntityType originalEntityType) {
        DynamicObject bookData = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id", new QFilter("id", QCP.equals, bookId).toArray());
        if (null != bookData) {
            Long accounTableId = bookData.getLong("accounttable.id");
            List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accounTableId);
            if (comAssist.isEmpty()) {
                this.getView().setEnable(false, new String[]{"comassist1"});
                this.getView().setEnable(false, new String[]{"comassist2"});
                this.getView().setVisible(false, new String[]{"comassist1"});
                this.getView().setVisible(false, new String[]{"comassist2"});
            } else {
                EntryProp entryProp = (EntryProp) originalEntityType.getProperty("entries");
                DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
                Set<String> propVisable = new HashSet<>(2);
                propVisable.add("comassist1");
                propVisable.add("comassist2");
                // Item seq selects the target field: seq 1 fills comassist1 and seq 2 fills
                // comassist2, while items with a higher seq are skipped. Each key that gets filled
                // is removed from propVisable, so whatever remains afterwards has no item and is
                // disabled and hidden.
                for (CommonAssistItem cai : comAssist) {
                    int seq = cai.getSeq();
                    if (seq <= 2) {
                        String key = "comassist" + seq;
                        propVisable.remove(key);
                        BasedataEdit basedata = this.getView().getControl(key);
                        basedata.setCaption(new LocaleString(cai.getComassistname()));
                        //值来源类型为2时，取辅助资料明细
                        String billentityName = cai.getValuesource().toString();
                        // For any other value source type the item's valuesource string is used
                        // directly as the base entity id.
                        if (cai.getValuesourcetype().equals("2")) {
                            billentityName = "bos_assistantdata_detail";
                        }
                        // Changing the property itself, not just the control caption, makes the
                        // entry field load and display records of the chosen entity.
                        BasedataProp property = (BasedataProp) entryType.getProperty(key);
                        property.setBaseEntityId(billentityName);
                        property.setComplexType(EntityMetadataCache.getDataEntityType(billentityName));
                        property.setDisplayName(new LocaleString(cai.getComassistname()));
                    }
                }
                if (propVisable.size() > 0) {
                    for (String prop : propVisable) {
                        this.getView().setEnable(false, new String[]{prop});
                        this.getView().setVisible(false, new String[]{prop});
                    }
                }
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The voucher is read from the same JSON parameter again in afterCreateNewData; here only
        // its book id is needed.
        GLVoucher voucher = SerializationUtils.fromJsonString((customParams.get("voucher") + ""), GLVoucher.class);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        preGetComAssistInfo(voucher.getBookId(), originalEntityType);
        // Runs after the entity type properties were changed so the model works with the rewired
        // comassist fields.
        this.getModel().updateCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        GLVoucher voucher = SerializationUtils.fromJsonString((customParams.get("voucher") + ""), GLVoucher.class);
        //加载账簿或科目表替换的科目
        changeAccount(voucher);
        IDataModel model = this.getModel();
        //填充凭证头字段
        model.setValue("org", voucher.getOrgId());
        model.setValue("period", voucher.getPeriodId());
        model.setValue("booktype", voucher.getBookTypeId());
        model.setValue("vouchertype", voucher.getVchTypeId());
        model.setValue("bizdate", voucher.getBizDate());
        model.setValue("bookeddate", voucher.getBookedDate());
        model.setValue("attachment", voucher.getAttachment());
        model.setValue("localbur", voucher.getLocalcur());
        String templateId = voucher.getTemplateId();
        model.setValue("templateid", templateId);
        DynamicObject dataEntity = model.getDataEntity(true);
        SetExpandFieldValueUtil.setExpandFieldValue(dataEntity, voucher.getExpandFieldValue(), voucher.getOrgId());

        List<GLVoucherEntry> voucherentry = voucher.getEntryRows();
        // 填加分录行
        genVoucherEntry(dataEntity, voucherentry, voucher.getOrgId());
        //根据科目显示控制字段显示
        setEntryVisable(dataEntity.getDynamicObjectCollection("entries"));
        Object vpre = customParams.get("vchtemplateprevoucher");
        // Any non-null value for "vchtemplateprevoucher" hides the save button, leaving a
        // view-only preview.
        if (vpre != null) {
            this.getView().setVisible(false, new String[]{"save"});
        }

        // 赋值辅助核算
        setCommonAssistData(voucherentry);

    }

    /**
     * Relies on the entry rows having been created in the same order as voucherentry, so the loop
     * counter is the row index. For each row it takes the results whose field key is "comassist1"
     * or "comassist2"; a key with no result is written as null, and other keys are ignored.
     */
    private void setCommonAssistData(List<GLVoucherEntry> voucherentry) {
        int index = 0;
        for (GLVoucherEntry gl : voucherentry) {
            ComAssistResultDataCol comAssist = gl.getComAssist();
            Object comassist1 = null, comassist2 = null;
            Set<ComAssistData> result = comAssist.getResult();
            for (ComAssistData rs : result) {
                String fieldKey = rs.getFieldKey();
                switch (fieldKey){
                    case "comassist1":{
                        comassist1 = rs.getResult();
                        break;
                    }
                    case "comassist2":{
                        comassist2 = rs.getResult();
                        break;
                    }
                }
            }
            this.getModel().setValue("comassist1", comassist1, index);
            this.getModel().setValue("comassist2", comassist2, index);
            index++;
        }
        this.getView().updateView();
    }
    /**
     * Collects the distinct account ids of all entries into a set so the accounts are loaded from
     * cache in one call, then replaces each entry's account against the voucher's period.
     */
    private void changeAccount(GLVoucher voucher) {
        Long periodId = voucher.getPeriodId();
        Set<Long> accountIds = new HashSet<>(100);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        List<GLVoucherEntry> entrys = voucher.getEntryRows();
        for (IVoucherEntry entry : entrys) {
            accountIds.add(entry.getAccountId());
        }
        Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "bd_accountview");
        for (IVoucherEntry entry : voucher.getEntryRows()) {
            doChangeAccRef(entry, voucher.getOrgId(), period, voucher.getBookTypeId(), account.get(entry.getAccountId()));
        }
    }

    /**
     * Entries whose account or period could not be loaded keep their ids unchanged. Otherwise the
     * account's master id, the period and the book type go into the replace parameter, and the
     * entry takes the id of the account returned for that period plus the assist group id read
     * back from the parameter.
     */
    private void doChangeAccRef(IVoucherEntry voucherEntry, long orgid, DynamicObject period, long bookTypeId, DynamicObject account) {
        if (account == null || period == null) {
            return;
        }
        AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgid, account.getLong("masterid"), 0, 0, "", period, bookTypeId, account, voucherEntry.getAssgrpId());
        DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
        voucherEntry.setAccountId(newAccount.getLong("id"));
        voucherEntry.setAssgrpId(rep.getAssgrpId());
    }

    /**
     * 填加分录行
     *
     * @param dataEntity
     * @param voucherentry
     * @param orgId
     */
    private void genVoucherEntry(DynamicObject dataEntity, List<GLVoucherEntry> voucherentry, long orgId) {
        // Row creation is wrapped in beginInit and endInit on the concrete form model, so the
        // batch load is done as initialization rather than as field-by-field user edits.
        AbstractFormDataModel formModel = (AbstractFormDataModel) this.getModel();
        formModel.beginInit();

        // The order of these addField calls must match the argument order of addRow below, column
        // for column.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("edescription");
        vs.addField("account");
        vs.addField("assgrp");
        vs.addField("measureunit");
        vs.addField("quantity");
        vs.addField("price");
        vs.addField("currency");
        vs.addField("oriamount");
        vs.addField("localrate");
        vs.addField("debitlocal");
        vs.addField("creditlocal");
        vs.addField("maincfitem");
        vs.addField("maincfassgrp");
        vs.addField("maincfamount");
        vs.addField("expiredate");
        vs.addField("businessnum");

        voucherentry.stream().forEach(dynamic -> {
            // 原币金额取贷方金额，贷方为零时取借方金额
            BigDecimal amo = dynamic.getOriCredit().compareTo(BigDecimal.ZERO) == 0 ? dynamic.getOriDebit() : dynamic.getOriCredit();
            vs.addRow(dynamic.getDescription(), dynamic.getAccountId(), dynamic.getAssgrpId(), dynamic.getUnitId(), dynamic.getQty(),
                    dynamic.getPrice(), dynamic.getOriCurrencyId(), amo, dynamic.getLocalExchangeRate(), dynamic.getLocalDebit(),dynamic.getLocalCredit(),
                    dynamic.getMaincfitemID(), dynamic.getMaincfassgrp(), dynamic.getMaincfamount(), dynamic.getExpireDate(), dynamic.getBusinessNum());
            // Expand fields are added to the same setter for every row, resolved per row by
            // setExpandField.
            setExpandField(dynamic.getExpandFieldValue(), vs, orgId);
        });

        formModel.batchCreateNewEntryRow("entries", vs);
        formModel.endInit();

        // Loads referenced base data objects such as the account into the rows just created, which
        // later code depends on when reading account flags.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{dataEntity}, this.getModel().getDataEntityType());

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if ("save".equals(key)) {
            //生成凭证,单据ID、分录内码
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object billId = customParams.get("billId");
            String isevent = (String) customParams.get("isevent");
            Set<Long> billIds = SerializationUtils.fromJsonString((String) billId, Set.class);
            String entityName = customParams.get("entityname") + "";
            Object tempId = customParams.get("tempId");
            OperateOption create = OperateOption.create();
            Map<Object, List<Object>> map = new HashMap<>();
            List<Object> ids = new ArrayList<>();
            ids.add(tempId);
            // Only the first bill id is mapped to the template id, and that map travels to the
            // operation as the JSON variable "tempId".
            Object id = billIds.iterator().next();
            map.put(id, ids);
            create.setVariableValue("tempId", SerializationUtils.toJsonString(map));

            String originEntityName = entityName;
            // The operation runs on the ai_event entity when the parameter "isevent" parses as
            // true or the entity name begins with "fah_e_"; otherwise on the entity named in
            // "entityname".
            if (Boolean.parseBoolean(isevent)) {
                originEntityName = "ai_event";
            }
            if (entityName.startsWith("fah_e_")) {
                originEntityName = "ai_event";
            }
            OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", originEntityName, billIds.toArray(), create);
            if (result.isSuccess()) {
                List<Object> successIds = result.getSuccessPkIds();
                // The voucher lookup uses the entity name from the parameters, not the possibly
                // replaced ai_event name.
                Set<Long> voucherids = getVoucherIds(successIds, entityName);
                showVoucher(voucherids);
            } else {
                StringBuilder errorMsg = new StringBuilder();
                // A top-level message, when present, is shown as it is and per-item errors are
                // skipped.
                if (StringUtils.isNotEmpty(result.getMessage())) {
                    errorMsg.append(result.getMessage());
                } else {
                    List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
                    int i = 0;
                    // Messages already ending in "。" or "," are appended unchanged; others get ","
                    // or, on the last item, "。". Example: "A" and "B" become "A,B。". The counter
                    // also advances on blank messages, so a blank last item leaves the previous
                    // one ending with ",".
                    for (OperateErrorInfo errorInfo : errorInfos) {
                        if (StringUtils.isNotBlank(errorInfo.getMessage())) {
                            if (errorInfo.getMessage().endsWith("。") || errorInfo.getMessage().endsWith(",")) {
                                errorMsg.append(errorInfo.getMessage());
                            } else {
                                if (i == errorInfos.size() - 1) {
                                    errorMsg.append(errorInfo.getMessage()).append('。');
                                } else {
                                    errorMsg.append(errorInfo.getMessage()).append(',');
                                }
                            }
                        }
                        i++;
                    }

                }
                this.getView().showTipNotification(errorMsg.toString());
            }
        }
    }

    /**
     * 错误提示
     *
     * @param entityName
     * @param billIds
     * @param isevent
     * @return
     * @desc 1、单据可能被删除
     * <p>
     * 2、单据未审核
     */
    private String getErrorMsg(String entityName, Set<Long> billIds, String isevent) {
        String msg = null;
        if (billIds.size() == 1 && !Boolean.parseBoolean(isevent)) {
            boolean exists = QueryServiceHelper.exists(entityName, billIds.toArray()[0]);
            if (!exists) {
                msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "PreViewFomrPlugin_0", "fi-ai-formplugin", new Object[0]);
            }
            List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName);
            String status = "C";
            for (Map<String, Object> map : dataEntityOperate) {
                if ("audit".equals(map.get("type")) && map.get("parameter") instanceof Map) {
                    Map<String, String> m = (Map<String, String>) map.get("parameter");
                    status = m.get("value");
                    break;
                }
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billIds.iterator().next(), entityName, "id,billstatus");
            String sta = bill.getString("billstatus");
            if (sta != null && sta.length() > 0) {
                if (sta.charAt(0) < status.charAt(0) ? sta.charAt(0) < 'C' : sta.charAt(0) < status.charAt(0)) {
                    msg = ResManager.loadKDString("请先审核单据。", "PreViewFomrPlugin_1", "fi-ai-formplugin", new Object[0]);
                }
            }
            return msg;
        }
        return msg;
    }
    /**
     * 查询凭证ID集合
     *
     * @param successIds
     * @param entityName
     */
    private Set<Long> getVoucherIds(List<Object> successIds, String entityName) {
        Set<Long> set = new HashSet<>(100);
        QFilter[] qFilters = new QFilter[]{new QFilter("billtype.id", QCP.equals, entityName),
                new QFilter("sourcebillid", QCP.in, successIds)};
        try (DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.ai.formplugin.PreViewFomrPlugin.getVoucherIds",
                "ai_daptracker", "voucherid", qFilters, null)) {
            for (Row row : dataset) {
                set.add(row.getLong("voucherid"));
            }
        }
        return set;
    }

    /**
     * 展示凭证
     */
    private void showVoucher(Set<Long> voucherids) {
        // Exactly one voucher opens directly after its org is looked up; zero or several open a
        // gl_voucher list in a new main tab limited to those primary keys.
        if (voucherids.size() == 1) {
            //单条记录直接显示用前端查询
            final long billId = voucherids.iterator().next();
            // Stays 0 if the voucher row is not found by the query.
            long orgId = 0;
            try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org", new QFilter[]{new QFilter("id", QCP.equals, billId)}, null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            }
            TraceSingleVoucherUtil.showVoucher(billId, orgId, this.getView());
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            for (Long pkid : voucherids) {
                showParameter.addLinkQueryPkId(pkid);
            }
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");

            this.getView().showForm(showParameter);
        }
    }

    /**
     * 设置分录中外币、数量、现金流量、往来核对等字段的可见性
     */
    private void setEntryVisable(DynamicObjectCollection voucherentry) {
        boolean isQty = false;
        boolean isCash = false;
        boolean currency = false;
        boolean isaccheck = false;
        DynamicObject account = null;
        for (DynamicObject entry : voucherentry) {
            if (isQty && isCash && currency && isaccheck) {
                break;
            }
            account = entry.getDynamicObject("account");
            if (account == null) {
                return;
            }
            if (!isQty && account.getBoolean("isqty")) {
                isQty = true;
            }
            if (!isCash &&
                    (account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent"))) {
                isCash = true;
            }
            // Any account currency setting other than "nocurrency" counts as foreign currency and
            // shows the rate, currency and original amount columns.
            if (!currency && !"nocurrency".equals(account.getString("acctcurrency"))) {
                currency = true;
            }
            if (!isaccheck && account.getBoolean("accheck")) {
                isaccheck = true;
            }
        }
        // 数量
        this.getView().setVisible(isQty, new String[]{"measureunit", "quantity", "price"});
        // 结算
        this.getView().setVisible(isCash, new String[]{"maincfitem", "maincfassgrp", "maincfamount"});
        // 外币
        this.getView().setVisible(currency, new String[]{"localrate", "currency", "oriamount"});
        // check
        this.getView().setVisible(isaccheck, new String[]{"expiredate", "businessnum"});
        // The supplementary cash flow columns are hidden whatever the accounts say.
        this.getView().setVisible(Boolean.FALSE, new String[]{"suppcfitem", "suppcfamount"});
    }

    /**
     * Adds to the setter only the expand keys that exist as properties of the entries row type;
     * other keys are dropped. Base data values given as strings are treated as numbers and
     * resolved to a primary key, dates are normalized, and all other values pass through as they
     * are.
     */
    private void setExpandField(Map<String, Object> expandFieldValue, TableValueSetter vs, long orgId) {
        IDataEntityType voucherType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection propertys1 = voucherType.getProperties();
        EntryProp entryProp = (EntryProp) propertys1.get("entries");
        DataEntityPropertyCollection propertys = entryProp._collectionItemPropertyType.getProperties();
        for (Map.Entry<String, Object> entry : expandFieldValue.entrySet()) {
            String fieldKey = entry.getKey();
            if (propertys.containsKey(fieldKey)) {
                IDataEntityProperty prop = propertys.get(fieldKey);
                Class<?> type = prop.getPropertyType();
                Object value = entry.getValue();
                if (type.equals(DynamicObject.class)) {
                    if (value instanceof String) {
                        BasedataProp baseProp = (BasedataProp) prop;
                        String entityId = baseProp.getBaseEntityId();
                        String numberProp = baseProp.getNumberProp();
                        List<QFilter> filterList = new ArrayList<>(2);
                        // Filters on the entity's number property, plus the org's base data filter
                        // when one exists, and keeps at most one primary key; with no match the
                        // field gets null.
                        QFilter numberFilter = new QFilter(numberProp, QCP.equals, value);
                        filterList.add(numberFilter);
                        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                        if (orgFilter != null) {
                            filterList.add(orgFilter);
                        }
                        List<Object> id = QueryServiceHelper.queryPrimaryKeys(entityId,
                                filterList.toArray(new QFilter[0]), numberProp, 1);
                        vs.addField(fieldKey, id.isEmpty() ? null : id.get(0));
                    } else {
                        vs.addField(fieldKey, value);
                    }
                } else if (type.equals(Date.class)) {
                    // Strings must be "yyyy-MM-dd", Long values are epoch milliseconds, and
                    // anything else is cast to Date, so any other type fails with a
                    // ClassCastException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    if (value instanceof String) {
                        try {
                            date = sdf.parse(value + "");
                        } catch (ParseException e) {
                            // A parse failure is rethrown as a KDException with the system error
                            // code, which stops building the rows.
                            throw new KDException(e, BosErrorCode.systemError);
                        }
                    } else if (value instanceof Long) {
                        date = new Date((Long) value);
                    } else {
                        date = (Date) value;
                    }
                    if (date != null) {
                        try {
                            // Formatting and parsing back drops the time of day, so a value at
                            // 14:30 becomes midnight of the same day.
                            date = sdf.parse(sdf.format(date));
                        } catch (ParseException e) {
                            throw new KDException(e, BosErrorCode.systemError);
                        }
                    }
                    vs.addField(fieldKey, date);
                } else {
                    vs.addField(fieldKey, value);
                }
            }
        }
    }
}
