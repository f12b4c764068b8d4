/*
 * Edits a pair of formula expressions, one for the source bill and one for the target bill, for
 * each source/target pairing. All pairings are kept as one JSON string in the info field, which
 * goes back to the parent form on OK. The parent's source bill and relation bills seed the form.
 * Switching the target bill reloads the expressions saved for that pairing. Choosing an expression
 * in the modal formula dialog, which is opened with a field tree of the chosen bill, merges it
 * into the parsed JSON, which is then serialized back into info.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 重分类模板 更多维度设置
 */
public class VchReCommonFieldPlugin extends AbstractFormPlugin {
    private static final String NON_FIELDS = "nonFields";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String SOURCEBILL = "sourcebill";
    private static final String TARGETBILL = "targetbill";
    private static final String SOURCEDATA = "sourcedata";
    private static final String TARGETDATA = "targetdata";
    /**
     * TARGETFIR holds the target bill as a loaded object, used for its metadata number and display
     * name. TARGETBILL holds the plain combo value that goes into the storage keys.
     */
    private static final String TARGETFIR = "targetfir";
    private static final String SOURCEDATAINFO = "sourcedatainfo";
    private static final String TARGETDATAINFO = "targetdatainfo";
    private static final String INFO = "info";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both description fields work as buttons that open the formula dialog for their own side.
        addClickListeners(new String[] {SOURCEDATA, TARGETDATA, KEY_BTNOK, KEY_BTNCANCEL});
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        // Inputs come from the parent form's model, so the form depends on a parent with
        // fsourcebill and relationbills fields; recommonfield carries the JSON saved earlier, if
        // any.
        DynamicObject source = (DynamicObject) getView().getParentView().getModel().getValue("fsourcebill");
        DynamicObjectCollection target = (DynamicObjectCollection) getView().getParentView().getModel()
            .getValue("relationbills");
        Object commonfield = getView().getFormShowParameter().getCustomParam("recommonfield");
        setValueToForm(source, target, commonfield);
    }

    // 给界面数据赋值
    @SuppressWarnings("unchecked")
    private void setValueToForm(DynamicObject source, DynamicObjectCollection target, Object commonfield) {
        IDataModel model = this.getModel();
        model.setValue(SOURCEBILL, source.getPkValue());
        List<ComboItem> newitems = AiCommonFieldUtils.returnComboItem(target, "id");
        ComboEdit cmedit = this.getView().getControl(TARGETBILL);
        cmedit.setComboItems(newitems);
        // The relation bill collection must have at least one row, because the first combo item
        // and the first row are read without a size check.
        model.setValue(TARGETBILL, newitems.get(0).getValue());
        // TARGETFIR is taken from the property at index 1 of the first relation row, an id read by
        // position rather than by name.
        model.setValue(TARGETFIR, ((DynamicObject) target.get(0)).getDynamicObject(1).get("id"));
        // Saved JSON is reloaded only if it was passed in. The lookup key is the source number, a
        // hyphen, then the combo value, e.g. "SRC-TGT", the same form that updateInfoData writes.
        if (StringUtils.isNotBlank(commonfield)) {
            model.setValue(INFO, commonfield);
            String value = (String) model.getValue(TARGETBILL);
            DynamicObject srcbill = (DynamicObject) model.getValue(SOURCEBILL);
            setInfoData(srcbill.getString("number") + "-" + value);
        }
    }

    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if (Objects.equals(SOURCEDATA, key)) {
            DynamicObject source = (DynamicObject) this.getModel().getValue(SOURCEBILL);
            getField(MetadataServiceHelper.getDataEntityType(source.getString("number")), SOURCEDATA);
        } else if (Objects.equals(TARGETDATA, key)) {
            // The target field tree comes from TARGETFIR's bill number. The clicked key becomes
            // the callback action id, so closedCallBack knows which side to fill.
            DynamicObject target = (DynamicObject) this.getModel().getValue(TARGETFIR);
            getField(MetadataServiceHelper.getDataEntityType(target.getString("number")), TARGETDATA);
        } else if (Objects.equals(KEY_BTNOK, key)) {
            returnCommonInfo();
        } else if (Objects.equals(KEY_BTNCANCEL, key)) {
            this.getView().close();
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (name){
            // Switching the target points TARGETFIR at the same value and reloads the pairing
            // saved under "sourceNumber-newValue"; a null new value leaves everything unchanged.
            case TARGETBILL:
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    this.getModel().setValue(TARGETFIR, newValue);
                    DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
                    setInfoData(srcbill.getString("number") + "-" + newValue);
                }
                break;
            // Expression changes are merged into the JSON under a bill key: the source bill number
            // for the source side, the TARGETBILL value for the target side. The current
            // description is read from the sibling field, which closedCallBack has already set.
            case SOURCEDATAINFO:
                DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
                String srcdata = (String) this.getModel().getValue(SOURCEDATA);
                updateInfoData(srcbill.getString("number"), srcdata, changeData.getNewValue());
                break;
            case TARGETDATAINFO:
                String tarbill = (String) this.getModel().getValue(TARGETBILL);
                String tardata = (String) this.getModel().getValue(TARGETDATA);
                updateInfoData(tarbill, tardata, changeData.getNewValue());
                break;
            default:
                break;
        }

    }

    // 从控件缓存中获取数据，重新给界面赋值
    private void setInfoData(String key) {
        IDataModel model = getModel();
        // The four fields are cleared before any lookup, so a pairing with no saved data shows
        // empty fields rather than the previous pairing's. The writes are made in init mode, and
        // updateView then refreshes the two description controls explicitly.
        model.beginInit();
        model.setValue(SOURCEDATA, "");
        model.setValue(SOURCEDATAINFO, "");
        model.setValue(TARGETDATA, "");
        model.setValue(TARGETDATAINFO, "");
        model.endInit();
        getView().updateView(SOURCEDATA);
        getView().updateView(TARGETDATA);

        if (key == null) {
            return;
        }

        // 缓存控件以 源单-目标单 为key，sourcedata-sourcedatainfo tardata-tardatainfo 为value的data
        Object info = model.getValue(INFO);

        if (info == null || info == "") {
            return;
        }
        // info holds two levels of JSON, with each outer value itself a JSON string. Example:
        // {"SRC-TGT": "{\"SRC\":\"Cust-$a\",\"TGT\":\"Supp-$b\"}"} fills SOURCEDATA "Cust",
        // SOURCEDATAINFO "$a", TARGETDATA "Supp" and TARGETDATAINFO "$b".
        Map<String, String> infoData = (Map<String, String>) SerializationUtils.fromJsonString((String) info, Map.class);
        String result = infoData.get(key); //获取源单-目标单唯一
        if (result == null) {
            return;
        }

        Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString(result, Map.class);
        DynamicObject srcbill = (DynamicObject) model.getValue(SOURCEBILL);
        String tarbill = (String) model.getValue(TARGETBILL);
        // The inner lookups use the same bill keys that updateInfoData writes: the source bill
        // number and the TARGETBILL value.
        String srcstr = data.get(srcbill.getString("number")); //获取单据-表达式唯一
        String tarstr = data.get(tarbill);
        model.beginInit();
        if (srcstr != null && !"".equals(srcstr)) {
            // Stored entries have the form "description-expression", split on the first hyphen
            // only, so an expression containing "-" stays whole and an empty expression stays
            // an empty second part.
            String[] sstr = srcstr.split("-", 2);
            model.setValue(SOURCEDATA, sstr[0]);
            model.setValue(SOURCEDATAINFO, sstr[1]);
        }

        if (tarstr != null && !"".equals(tarstr)) {
            String[] tstr = tarstr.split("-", 2);
            model.setValue(TARGETDATA, tstr[0]);
            model.setValue(TARGETDATAINFO, tstr[1]);
        }

        model.endInit();
        getView().updateView(SOURCEDATA);
        getView().updateView(TARGETDATA);
    }

    //更新缓存控件中的数据,更新缓存中界面表达式显示
    @SuppressWarnings("unchecked")
    private void updateInfoData(String dataKey, String showdata, Object dataValue) {
        // Returns without storing anything when there is no bill key, or when the expression is
        // null or the empty literal.
        if (dataKey == null || dataValue == null || dataValue == "") {
            return;
        }
        DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL); //源单
        String tarbill = (String) this.getModel().getValue(TARGETBILL);
        Object info = this.getModel().getValue(INFO);
        Map<String, String> result;
        if (info == null || info == "") { //infodata为null时
            result = new HashMap<>();
        } else {
            result = (Map<String, String>) SerializationUtils.fromJsonString((String) info, Map.class);
        }
        // Read-modify-write of the whole JSON. The outer map is parsed, this pairing's entry is
        // parsed, one bill's "description-expression" is put, and both levels are serialized
        // again. E.g. dataKey "SRC", showdata "Cust" and value "$a" put "Cust-$a" under "SRC"
        // inside the "SRC-TGT" entry.
        String key = srcbill.getString("number") + "-" + tarbill;
        String datas = result.get(key);
        Map<String, String> data;
        if (datas == null || "".equals(datas)) {
            data = new HashMap<>();
        } else {
            data = (Map<String, String>) SerializationUtils.fromJsonString(datas, Map.class);
        }
        //单据编号 为key
        data.put(dataKey, showdata + "-" + (String) dataValue);
        result.put(key, SerializationUtils.toJsonString(data));
        // The summary map is refreshed before info is written, so it travels inside the same JSON
        // under the "str" key.
        addShowData(result);
        // 源单-目标单唯一
        this.getModel().setValue(INFO, SerializationUtils.toJsonString(result));
    }

    // 重分类更多设置 各个分录的表达式
    private void addShowData(Map<String, String> result) {
        DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL); //源单
        DynamicObject tarbill = (DynamicObject) this.getModel().getValue(TARGETFIR); //目标单据主单据
        Object src = getModel().getValue(SOURCEDATA);
        Object tar = getModel().getValue(TARGETDATA);
        // Builds one summary line, "sourceName-sourceDesc:targetName-targetDesc", from the current
        // fields. Example: names "A" and "B" with descriptions "Cust" and null give "A-Cust:B".
        String sn = srcbill.getString("name");
        String tn = tarbill.getString("name");
        if (src != null) {
            sn += "-" + src;
        }
        if (tar != null) {
            tn += "-" + tar;
        }
        String msg = sn + ":" + tn;
        String strs = result.get("str");
        Map<String, String> str = new HashMap<>();
        if (strs != null && !"".equals(strs)) {
            str = (Map<String, String>) SerializationUtils.fromJsonString(strs, Map.class);
        }
        // Summaries are keyed by bill names joined with "and", e.g. "AandB", not by the
        // number-based expression key, so each name pair keeps one summary that is replaced on
        // every update.
        String key = srcbill.getString("name") + "and" + tarbill.getString("name");
        str.put(key, msg);
        result.put("str", SerializationUtils.toJsonString(str));
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    //获取实体字段树
    private void getField(IDataEntityType entityType, String key) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        // The tree holds header fields only, since entries are not read; it uses formula-type
        // expressions and includes id fields, and it is handed to the dialog as a JSON string.
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Formula);
        option.setIncludeID(true);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        showFormulaForm(entityType.getName(), toJson, key);
    }

    //获取选择的字段（基础资料）结果集返回至key的控件，sourcedata或targetdata
    private void showFormulaForm(String entityName, String fieldNodes, String key) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billEntityNumber", entityName);
        showParameter.setFormId("ai_formula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entitynumber", entityName);
        showParameter.setCustomParam("sourcebill", entityName);
        // These page cache entries are written before CacheBuildTree.setBuild, which receives this
        // page cache together with the show parameter.
        getPageCache().put("srcMainEntityType", "VchReCommonFieldPlugin");
        getPageCache().put("build", entityName);
        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The key, sourcedata or targetdata, is the action id that closedCallBack branches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        getView().showForm(showParameter);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        IDataModel model = this.getModel();
        // The dialog returns VchReturnData JSON whose dataStr is itself VchTplExpression JSON. The
        // description must be set before the expression: setting the expression fires
        // propertyChanged, which reads the description to build the stored entry, so the reverse
        // order would store the previous description.
        if (returnData != null && SOURCEDATA.equals(actionId)) {
            VchReturnData data = (VchReturnData) SerializationUtils.fromJsonString(returnData.toString(),
                VchReturnData.class);
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(data.getDataStr(),
                VchTplExpression.class);
            model.setValue(SOURCEDATA, filterObj.getExprDesc());
            model.setValue(SOURCEDATAINFO, filterObj.getExpression());
        } else if (returnData != null && TARGETDATA.equals(actionId)) {
            VchReturnData data = (VchReturnData) SerializationUtils.fromJsonString(returnData.toString(),
                VchReturnData.class);
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(data.getDataStr(),
                VchTplExpression.class);
            model.setValue(TARGETDATA, filterObj.getExprDesc());
            model.setValue(TARGETDATAINFO, filterObj.getExpression());
        }

    }

    //选择对应的常用维度需要返回至上层界面
    private void returnCommonInfo() {
        IDataModel model = this.getModel();
        // Returns the info value as stored, the two-level JSON described above, and does no checks
        // of its own.
        getView().returnDataToParent(model.getValue(INFO));
        getView().close();

    }
}
