package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.BuildVchGenType;

/**
 * 凭证模板编辑页
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Boolean IsPropertyChanged = Boolean.TRUE;
    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;
    /**
     * 分录关联显示
     */
    private static final Map<String, String> entryDescriptionMapper = new HashMap<>();
    /**
     * 基本信息关联显示
     */
    private static final Map<String, String> baseInfoDescriptionMapper = new HashMap<>();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();

        switch (propName) {
            case "fsourcebill" :
                fillComboBox();
                break;
            case "booktype" : {

                // While the page cache holds "true" under bookTypeCaching, book type changes are
                // ignored here, so no switch prompt is raised.
                if ("true".equals(getPageCache().get("bookTypeCaching"))) {
                    return;
                }
                DynamicObjectCollection oldTypes = (DynamicObjectCollection)data.getOldValue();
                DynamicObjectCollection bookTypes = (DynamicObjectCollection)data.getNewValue();
                DynamicObject dynamic = (DynamicObject)this.getModel().getValue("faccttableid");
                // Nothing is checked without both selections and a saved account table; a table id
                // of 0 counts as none.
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
                // The previous selection is kept in the page cache as a JSON id list, e.g. [1, 2],
                // before the prompt is shown.
                this.getPageCache().put("pagebooktype", SerializationUtils.toJsonString(oldTypeIds));
                DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
                // The prompt appears only when no book of the creating org with one of the new
                // types uses the current account table.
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
            case "createorg" : {
                //防止又触发propertyChanged
                if ("caching".equals(getPageCache().get("caching"))) {
                    return;
                }
                // This flag is set before any of the checks below, so it stays set even when the
                // change is rolled back.
                getPageCache().put("isSwitchingOrg", "true");

                DynamicObject oldOrg = (DynamicObject)data.getOldValue();
                DynamicObject newOrg = (DynamicObject)data.getNewValue();
                // Clearing the org is not allowed; the old org is written back.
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
                // If a book of the new org matches the current account table, no prompt is needed
                // and only number and description are cleared.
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
            case "faccttableid": {
                DynamicObject oldValue = (DynamicObject)data.getOldValue();
                String oldTable = getPageCache().get("oldacctable");
                DynamicObject newValue = (DynamicObject)data.getNewValue();

                // A prompt is shown only when one table replaces another. A change back to the id
                // cached under oldacctable is applied silently.
                if (null == oldValue || null == newValue || Objects.equals(oldTable, newValue.getPkValue() + "")) {
                    // Setting or clearing the table from empty clears the combined assist fields
                    // on every row and shows or hides them for the new table; 0 is used when
                    // cleared.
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
                // The old and new ids are cached so a later change to the old id passes the check
                // above without a prompt.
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
            case "frate" : // 汇率
                if (IsPropertyChanged) {
                    rateChangeEvent(data);
                }
                break;
            case "fautobal" : // 自动平衡
                autoBalChangeEvent(data);
                break;
            case "cashflowvalue" : // 现金流量改变事件
                // A changed or emptied cash flow item invalidates the main and assist items of the
                // same row.
                if (hasChangeMainCfItem(data)) {
                    getModel().setValue("mainfasstdesc", "", currentRow);
                    getModel().setValue("mainfassts", "", currentRow);
                }
                break;
            case "faccounts": // 科目改变事件
                if (isNotSame(data)) {
                    // A first assignment is flagged as isAdd; otherwise the assist data is cached
                    // before it is cleared below.
                    if (null == data.getOldValue()) {
                        getPageCache().put("isAdd", "true");
                    } else {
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
            case "relationsource": {
                Object relation = data.getNewValue();
                // 来源单据切换，前置依赖单据类型全部删除
                if (relation != null) {
                    setRelationVoucher(((DynamicObject)relation).getString("id"));
                } else {
                    // Entries whose belongsource differs from the source bill are removed.
                    removeRelationEntry(Boolean.FALSE,
                        k -> (Boolean)!getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
                    getModel().setValue("commonfield", "");
                    getModel().setValue("commonfielddesc", "");

                }
                break;
            }
            case "relationbills": {
                Object relations = data.getNewValue();
                // 来源单据切换，前置依赖单据类型全部删除
                if (relations != null && !((DynamicObjectCollection)relations).isEmpty()) {
                    setRelationVouchers((DynamicObjectCollection)relations, true);
                } else {
                    // Rows with a blank belongsources are kept; only rows tied to another source
                    // bill are removed.
                    removeRelationsEntry(Boolean.FALSE,
                        k -> StringUtils.isNotBlank(k.getString("belongsources")) ? (Boolean)!getModel()
                            .getValue("fsourcebill_id").equals(k.getString("belongsources")) : false);
                    getModel().setValue("recommonfield", "");
                    getModel().setValue("recommoninfo", "");

                }
                break;
            }
            case "recommonfield": {
                Object recommonfield = data.getNewValue();
                if (StringUtils.isBlank(recommonfield)) {
                    getModel().setValue("recommonfield", "");
                    getModel().setValue("recommoninfo", "");
                }
                break;
            }
            case "belongsources": {
                DynamicObject bill = (DynamicObject)getModel().getValue("fsourcebill");
                String billid = bill.getString("id");
                Object newValueStr = data.getNewValue();
                Object oldValueStr = data.getOldValue();
                // With no previous value the row is cleared only if the new value is not the
                // source bill; otherwise only when the value really changed.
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
     * Returns false when no account table is chosen. Book types come from the data permission of
     * the org, then from the booktype field, then from the first book type with accounttype "1".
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
     * True when any book of the org with one of the given types uses the given account table.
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
     * Captions for the three buttons of a YesNoCancel prompt; the caption under 7 offers clearing
     * all information instead of only the account table fields.
     */
    private Map<Integer, String> getParamMap() {
        Map<Integer, String> hashMap = new HashMap<Integer, String>(3);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin", new Object[] {}));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin", new Object[] {}));
        hashMap.put(7, ResManager.loadKDString("清空所有信息", "VchTemplateEdit_41", "fi-ai-formplugin", new Object[] {}));
        return hashMap;

    }

    /**
     * Returns true when the main cash flow item must be cleared: either side empty, different
     * source types, an unknown source type, or a different key.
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

                // For a fixed value, equal non-blank constant descriptions count as unchanged;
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
            if (null != old && null != news) {
                return !old.equals(news);
            }
        }
        return true;
    }

    /**
     * Returns true when the account choice really changed. Empty on either side counts as changed.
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

        // Condition expressions compare account id sets, so order and duplicates are ignored: new
        // {1, 2} against old {2, 1} gives false. An old fixed value counts as the set of its one
        // constant id.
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
     * Only one row of vchentry may balance automatically. Turning it on clears that row's amounts
     * and locks their descriptions; turning it off unlocks them.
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
            // Setting the amounts to null here does not switch auto balance off again, since
            // changeAutoBal ignores a blank new value.
            model.setValue("foriamount", null, index);
            model.setValue("foriamountdesc", null, index);
            model.setValue("flocalamount", null, index);
            model.setValue("flocalamountdesc", null, index);
        }

        view.setEnable(Boolean.valueOf(!isAutoBal), index,
            new String[] {"foriamountdesc", "flocalamountdesc"});
    }

  
    /**
     * Account table and default voucher type are taken from the first book found; a zero id leaves
     * the field unchanged.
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

        QFilter filter1 = new QFilter("bookstype.id", "in", bookTypeIds);
        QFilter filter2 = new QFilter("org.id", "=", orgID);
        DynamicObjectCollection books =
            QueryServiceHelper.query("gl_accountbook", "id,accounttable.id,defaultvouchertype.id,defaultvouchertype.name",
                new QFilter[] {filter1, filter2});

        return books;
    }

    /**
     * The caching flag is removed only after the value is written and the model cache is updated.
     */
    private void resetOrg(Object oldOrg) {
        this.getPageCache().put("caching", "caching");
        this.getModel().setValue("createorg", oldOrg);
        this.getModel().updateCache();
        this.getPageCache().remove("caching");

    }

    /**
     * The new data is created between beginInit and endInit, and the view is then refreshed.
     */
    private void newTemplate() {
        this.getPageCache().put("cache_pkvalue", "0");
        this.getModel().beginInit();
        this.getModel().createNewData();
        this.getModel().endInit();
        this.getView().updateView();
    }


}
