/*
 * Edits the creator setting of a voucher template. The setting is a source type (defaulting to
 * "fix"), a constant reference and a field formula. On new data it builds a field tree of the
 * source bill, or of the event's entity, into the page cache, then loads any saved creator from
 * the "vchcreatorset" parameter. Clicking the formula description opens the "ai_formula" dialog
 * with that tree, and closedCallBack writes the returned expression back. OK serializes the model
 * into a VchTplCreator and returns it to the parent.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 制单人信息
 * */
public class VchCreatorEdit extends AbstractFormPlugin {
    public final static String FORMID = "ai_vchcreatorset";
    private static final String NON_FIELDS = "nonFields";
    public final static String CacheKey_VchCreatorJson = "vchcreatorset";

    private static final String FIELD_SOURCETYPE = "sourcetype";
    private static final String KEY_FIELDEXP = "fieldexp";
    private static final String KEY_FIELDEXPDESC = "fieldexpdesc";
    private static final String FIELD_CONST = "creatorconst";

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * This parameter chooses between head fields and entry fields when the formula's field tree is
     * built.
     */
    public static final String ISHEAD		 = "isHead";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL, KEY_FIELDEXPDESC);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
        // The unboxing requires the "isevent" parameter to be present.
        boolean isevent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        // When billEntityNumber is blank, no tree is cached and showFormulaForm later passes null
        // tree nodes.
        if (StringUtils.isNotBlank(sourceBill)) {
            MainEntityType srcMainEntityType = null;
            // 事件
            if(isevent) {
                // For events, billEntityNumber holds a numeric id, such as "12345", which
                // Long.valueOf parses.
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            boolean isHead = (boolean)this.getView().getFormShowParameter().getCustomParam(ISHEAD);
            // The tree is cached under "fieldexpdesc" and its non-field list under
            // "nonFieldsfieldexpdesc". showFormulaForm reads both keys back.
            fillExprFields(srcMainEntityType, KEY_FIELDEXPDESC, isHead,null);
        }

        String str = (String)customParams.get(CacheKey_VchCreatorJson);
        if (StringUtils.isNotBlank(str)) {
            VchTplCreator vchTplCreator = SerializationUtils.fromJsonString(str, VchTplCreator.class);
            this.setVchTplCreator(vchTplCreator);
        } else {
            // With no saved creator, a new setting starts as a fixed constant.
            this.getModel().setValue(FIELD_SOURCETYPE, "fix");
        }

        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the set is looked at.
        ChangeData data = e.getChangeSet()[0];
        String propName  = e.getProperty().getName();

        // 清理公式内容
        if ("fieldexpdesc".equals(propName) && StringUtils.isBlank(data.getNewValue())) {
            this.getModel().setValue("fieldexp", "");
            this.getModel().setValue("fieldexpdesc", "");
        }
    }

    /**
     * A null entity caches an empty tree. Otherwise it lists formula fields including the id
     * field, and entry fields only when isHead is false. The field type filter is whatever the
     * caller passes, and this form passes null. The non-field list and the built tree are both
     * stored as JSON.
     */
    private void fillExprFields(MainEntityType srcMainET, String cacheKey, boolean isHead,  Class<?> fieldType) {
        if (srcMainET == null) {
            this.getPageCache().put(cacheKey, "");
            return;
        }

        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(!isHead);
        option.setExprType(ExpressionType.Formula);
        option.setFieldType(fieldType);
        option.setIncludeID(true);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        this.getPageCache().put("nonFields" + cacheKey, SerializationUtils.toJsonString(result.getNonFields()));

        TreeNode tree = EntityTreeUtil.buildBillTree( result.getNodes());

        String toJson = SerializationUtils.toJsonString(tree);
        this.getPageCache().put(cacheKey, toJson);
    }

    private void setVchTplCreator(VchTplCreator vchTplCreator) {
        IDataModel model = this.getModel();
        // A saved creator without a source type is shown as "fix".
        model.setValue(FIELD_SOURCETYPE, vchTplCreator.getSourcetype() == null ? "fix" : vchTplCreator.getSourcetype());
        model.setValue(FIELD_CONST, vchTplCreator.getConstid());

        VchTplExpression expression = vchTplCreator.getFieldExp();
        if (expression != null) {
            // The shown text ends up as exprTran when that has non-whitespace content, and empty
            // otherwise. exprTran must be non-null because it is trimmed.
            String desp = expression.getExpression();
            if (StringUtils.isNotEmpty(expression.getExprTran().trim())) {
                desp =  expression.getExprTran();
            }else {
                desp = "";
            }
            String json = SerializationUtils.toJsonString(expression);
            model.setValue(KEY_FIELDEXP, json);
            model.setValue(KEY_FIELDEXPDESC, desp);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        // Keys are matched exactly here, unlike the ignore-case checks in closedCallBack.
        switch (ctlSource.getKey()) {
            case "fieldexpdesc":
                this.showFormulaForm();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "btnok":
                this.returnData();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Only the formula dialog's callback is handled.
        if (KEY_FIELDEXPDESC.equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet( closedCallBackEvent);
        }
    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data leaves both fields unchanged. Blank return data clears them.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(KEY_FIELDEXP, "");
                this.getModel().setValue(KEY_FIELDEXPDESC, "");
            } else {
                VchReturnData retData  = SerializationUtils.fromJsonString(str,  VchReturnData.class);
                // The dialog returns a VchReturnData whose dataStr holds the expression JSON. That
                // JSON is stored unchanged, and the description, falling back to exprTran when
                // empty, is shown.
                VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(),  VchTplExpression.class);

                this.getModel().setValue(KEY_FIELDEXP, retData.getDataStr());

                String desp = filterObj.getDescription().toString();
                if (StringUtils.isEmpty(desp)) {
                    desp  = filterObj.getExprTran();
                }
                this.getModel().setValue(KEY_FIELDEXPDESC, desp);
            }
        }
    }

    private void showFormulaForm() {
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹出页面的标识
        showParameter.setFormId("ai_formula");

        //设置公式的值
        String expression =  (String)this.getModel().getValue(KEY_FIELDEXP);
        showParameter.getCustomParams().put("formula", expression);
        // The tree and non-field list come from the cache that afterCreateNewData filled through
        // fillExprFields.
        showParameter.getCustomParams().put("treenodes", this.getPageCache().get("fieldexpdesc"));
        showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get("nonFieldsfieldexpdesc"));

        // 设置参照字段表达式的实体标识
        boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        showParameter.getCustomParams().put("isevent", isEvent);
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
        showParameter.getCustomParams().put("entitynumber",sourceBill );

        // The function-type XML is built from DapFunctionTypes once per page, choosing "event" or
        // "type", and then reused.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event": "type");
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        showParameter.setCustomParam("ai_button_key", "ai_expression-fieldexpdesc");
        // The marker is written before setBuild, which receives this page cache.
        this.getPageCache().put("srcMainEntityType", "VchCreatorEdit");
        // 参照的build属性
        CacheBuildTree.setBuild(showParameter, this.getPageCache());

        //设置回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "fieldexpdesc"));
        //设置弹窗的类型，有Default、Modal、Popup、Lightbox四种类型，默认为Default
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //显示
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the creator with no check, and always closes the form.
     */
    private void returnData() {
        VchTplCreator vchTplCreator = this.getVchTplCreator();
        this.getView().returnDataToParent(SerializationUtils.toJsonString(vchTplCreator));
        this.getView().close();
    }

    private VchTplCreator getVchTplCreator() {
        VchTplCreator vchTplCreator = new VchTplCreator();
        IDataModel model = this.getModel();
        // 来源类型
        String sourceType = model.getValue(FIELD_SOURCETYPE).toString();
        vchTplCreator.setSourcetype(sourceType);

        // 常量
        DynamicObject constcf = (DynamicObject)model.getValue(FIELD_CONST);
        // The constant is kept only for a "fix" source, compared ignoring case, and only when one
        // is chosen. Its description joins number and name with a space; for example, number "C01"
        // and name "Default" give "C01 Default".
        if ("fix".equalsIgnoreCase(sourceType) && constcf != null) {
            vchTplCreator.setConstid(constcf.getLong("id"));
            vchTplCreator.setDescription(constcf.getString("number") + " " + constcf.getString("name")) ;
        }

        // 字段
        String fieldExp = (String)model.getValue(KEY_FIELDEXP);
        // The field expression is kept whenever it is non-empty, whatever the source type.
        if (StringUtils.isNotEmpty(fieldExp)) {
            VchTplExpression fieldExpObj = SerializationUtils.fromJsonString(fieldExp, VchTplExpression.class);
            vchTplCreator.setFieldExp(fieldExpObj);
        }

        return vchTplCreator;
    }
}
