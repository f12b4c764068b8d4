package kd.fi.ai.formplugin;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 凭证模板界面插件类
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    private Log logger = LogFactory.getLog(VchTemplateEdit.class);

    /**
     * Starts TRUE, and only rateChangeEvent sets it FALSE for the duration of a revert.
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;

    /**
     * Both sets are filled by loadExtFieldInfo and hold field keys without the "desc" suffix.
     */
    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;

    /**
     * 清除关联的辅助帐户、辅助维度等字段内容
     */
    private void clearRelationInfo() {
        // Clears twelve related fields on every vchentry row. An empty entry leaves nothing to
        // clear.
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

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = getModel();
        int rowindex = e.getInsertRow();
        // A negative insert index is read as an append, so the new row is taken to be the last
        // one.
        if (rowindex < 0) {
            rowindex = model.getEntryRowCount("vchentry") - 1;
        }
        String operate = getPageCache().get("operateos");
        // 当不是复制的时候不涉及源单解析了
        if (!"copyrow_vchentry".equals(operate)) {
            defaultRowValueSetting(rowindex, readSrcMainET());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The operation key is stored before anything else so that afterAddRow, which fires during
        // this operation, can tell a copied row from a new one.
        this.getPageCache().put("operateos", operateKey);

        createDynamicFieldEdit();

        // 删除行时，将后续行缓存的内容前移一行
        if ("delrow_vchentry".equals(operateKey)) {
            // This runs before the row is removed, so the count still includes it. Each cache
            // entry "vch"+i after the current row moves down one slot, and the deleted row's slot
            // is overwritten. With 5 rows and row 1 deleted, vch2→vch1, vch3→vch2 and vch4→vch3,
            // while vch4 keeps its old value.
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


    private void showExpressionForMatch(String expressionFldKey, String entityNumber, String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // 页面标识
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String expression = (String) this.getModel().getValue(expressionFldKey);
        String descFldValue = (String) this.getModel().getValue(descFldKey);

        // 构造VchTplExpression对象
        VchTplExpression exprObj = new VchTplExpression();
        // The head expression is wrapped as DynamicText. Its description is stored only under the
        // default language.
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

        // This dialog uses its own fixed cache suffix, -4, which is separate from the row indexes
        // and "head".
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -4);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);

        DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }

        // The form is customised in "event" mode when the page cache has an "event" value, and in
        // "bill" mode otherwise.
        customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");

        // 设置回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void rateChangeEvent(ChangeData data) {
        String newVal = (String) data.getNewValue();
        String oldVal = (String) data.getOldValue();
        int rowindex = data.getRowIndex();
        int count = this.getModel().getEntryRowCount("vchentry");
        // Changes on a row outside 0..count-1 are ignored.
        if (rowindex < 0 || rowindex >= count) {
            return;
        }
        String currency = (String) getModel().getValue("foricurrency", rowindex);
        // Rate type "1" is rejected unless the row currency is "@bookCurrencyID". The rejected
        // value is replaced by the previous one on the same row.
        if (!"@bookCurrencyID".equals(currency)
                && "1".equals(newVal)) {
            // The flag is FALSE only while the old rate is written back, and it returns to TRUE
            // right after. This makes the revert distinguishable from a user edit.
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
            // The head uses the "head" cache slot, and an entry uses the slot of its current row
            // index.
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
        // isHead is the inverse of isEntry.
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
        // Null or empty return data leaves the fields unchanged. A string that is not empty but
        // blank clears them.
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
                // The suffix matches the one used when the dialog was opened ("head" or the row
                // index), so the same cache slot is written back.
                String suffix = null;
                if (!isEntry) {
                    suffix = "head";
                } else {
                    suffix = getModel().getEntryCurrentRowIndex("vchentry") + "";
                }
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", suffix);
                // An empty item list clears the value, the description and the cache slot.
                // Otherwise the raw data string is stored as returned, together with its
                // description.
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
        FormShowParameter showParameter = getFormShowParameter();
        // 页面标识
        showParameter.setFormId("ai_vchmainasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String acctsJson = (String) getModel().getValue("cashflowvalue", rowIndex);
        String acctsDescJson = (String) getModel().getValue("cashflowdesc", rowIndex);
        // The check is on the description, and the JSON in cashflowvalue is parsed right after.
        // This assumes both fields are filled together.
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

        // Saved mappings are merged with the types derived from the cash flow before the dialog
        // sees them.
        updateMainAsstFromCash(vchTplCash, mainAssts);

        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(mainAssts));
        showParameter.setCustomParam("accttype", vchTplCash.getSourcetype());
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        // "origin" carries only the types from fixed cash flow data. It is an empty set when there
        // is none.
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
        // A row whose own entity differs from the source bill opens the dialog against that
        // entity. Otherwise the source bill is used.
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "mainfasstdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void updateMainAsstFromCash(VchTplCashflow vchTempCash, VchTplMainAsst assts) {
        // 根据现金流量更新；
        String sourceType = vchTempCash.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<String>();
        // "fix" with fixed data collects the types from those cash flow items. "fix" without fixed
        // data loads the single item named by constid. "mapping" and "exp" take every
        // bd_asstacttype ID, since the filter 1=1 matches all rows. Any other source type gives an
        // empty set.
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
                    // Any failure while loading the cash flow item is replaced by this business
                    // exception, and the original cause is not kept.
                    throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置",
                            "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
                }
                DynamicObjectCollection assistentry = cash.getDynamicObjectCollection("assistentry");
                for (DynamicObject assitem : assistentry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                    if (asstactitem != null) {
                        // IDs are kept as strings so they compare directly with getItemClass and
                        // getAllItemID.
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourceType) || "exp".equalsIgnoreCase(sourceType)) {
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
        // With no fixed data, an empty set is returned and no query is made.
        if (items.size() == 0) {
            return result;
        }
        Set<String> asstTypeIds = new HashSet<String>(items.size());
        // Duplicate constant IDs collapse here, so all cash flow items are read in one "in" query.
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
        // Null return data changes nothing. A blank string clears both fields but leaves the page
        // cache as it is.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            // The row is the current row at callback time, not the row that was current when the
            // dialog opened.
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
                // A result with no item class maps counts as cleared, so the row's cache slot is
                // dropped as well.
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

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The extension key sets are filled here before they are read on the next lines.
        loadExtFieldInfo();
        String key = e.getKey();
        // Every "desc" is removed from the key, so "fexpdesc" maps to "fexp". This lets a
        // description control be matched against the extension field key sets.
        String nodescKey = key.replace("desc", "");
        if (extTplHeadFieldKey.contains(nodescKey) || extTplEntryFieldKey.contains(nodescKey)) {
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            // Matching controls are replaced by text edits whose clicks come back to this plugin.
            fieldEdit.addClickListener(this);
            fieldEdit.setView(this.getView());
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<String, Object>();
        mapEntry.put("id", "vchentry");
        FormShowParameter source = (FormShowParameter) e.getSource();
        Tuple<List, List> result = buildDyncColumns(source);
        // When no columns can be built, neither the entry columns nor the head items are added.
        if (result == null) {
            logger.info("result can not be null");
            return;
        }
        // item1 holds the dynamic columns of vchentry, and item2 holds the head items placed in
        // fs_baseinfo.
        mapEntry.put("columns", result.item1);
        e.getItems().add(mapEntry);

        Map<String, Object> mapHead = new HashMap<String, Object>();
        mapHead.put("id", "fs_baseinfo");
        mapHead.put("items", result.item2);
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Dynamic field editors are created before data is bound. beforeDoOperation creates them
        // again on each operation.
        createDynamicFieldEdit();
    }
}
