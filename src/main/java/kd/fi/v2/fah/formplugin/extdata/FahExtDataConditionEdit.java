/*
 * Opens a condition editor for an extension data model, reusing the inherited condition editor
 * with a custom entity type rebuilt from the form's custom parameters. Whenever this editor needs
 * the entity type, getEventType builds it again from the serialized "entityInfo" object and the
 * Base64 "datamodel" config. afterCreateNewData feeds that type's filter columns and field tree to
 * the form. getEntityType hands the same type to the filter grid. On OK, checkOutEntry translates
 * the formula, returns it to the parent view as JSON and closes the view; syntax errors keep it
 * open.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.ai.formplugin.botp.ConditionEdit;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.utils.DataModelMetaUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 条件编辑器复用基础平台
 */
public class FahExtDataConditionEdit extends ConditionEdit {
    private static Log logger = LogFactory.getLog(FahExtDataConditionEdit.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        // readentry must be exactly the string "true"; any other value, or a missing key, leaves
        // entry fields out of both the filter columns and the field tree.
        MainEntityType entityType = this.getEventType();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean readEntry = Objects.equals(customParams.get("readentry"), "true");
        List<Map<String, Object>> filterColumns = DapEntityTypeUtil.getFilterColumns(entityType, false, readEntry);
        customParams.put("treenodes",setFieldNodes(entityType,readEntry));

        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
        filterGrid.setFilterColumns(filterColumns);
        // The filter columns and the field-tree JSON under "treenodes" are set before the
        // inherited handler runs.
        super.afterCreateNewData(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e){
        // The inherited result stands unless frames 1 to 9 of the current stack include a frame
        // that begins with FilterGrid.getMainEntityType. Only then is the custom type substituted,
        // so other callers keep the base type.
        super.getEntityType(e);
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i=1;i<10;i++){
            StackTraceElement kdTrace = stackTrace[i];
            if(kdTrace.toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0){
                e.setNewEntityType(this.getEventType());
                return;
            }
        }
    }
    /**
     * 确定和取消按钮的监听器
     */
    @Override
    public void click(EventObject evt) {
        try {
            IDataModel model = this.getModel();
            Control ctlSource = (Control) evt.getSource();
            MainEntityType type = this.getModel().getDataEntityType();
            if(!type.getName().equals("ai_condition")){// 清空模型缓存的主实体类型
                // getSuperclass is used because the field is declared one level above the model's
                // runtime class. It is nulled on this model instance only when the form's entity
                // is not ai_condition.
                Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
                ReflectionUtils.makeAccessible(field);
                field.set(model,null);
            }
            // 校验条件编辑是否正确
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                this.checkOutEntry();
            } else {
                super.click(evt);
            }
        } catch (Throwable e) {
            // Any failure, including in the reflection step or the OK check, is only logged; the
            // view stays open and shows no message.
            logger.error(e);
        }
    }
    private void checkOutEntry() {
        String conditonJson = "";
        CRFormula formulaObj = this.deserialize(conditonJson);
        // getFormulaObj is given the object built from the empty JSON string before the expression
        // is translated.
        getFormulaObj(formulaObj);
        try{
            String tranExpr = this.tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        }catch (FormulaException exp){
            // A FormulaException shows its cause's message when there is one, otherwise its own
            // message. In either error branch nothing is returned and the view stays open.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "FahExtDataConditionEdit_0", "fi-ai-formplugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        }catch (Throwable exp){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "FahExtDataConditionEdit_0", "fi-ai-formplugin", new Object[0]), exp.getMessage()));
            return;
        }
        this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
        this.getView().close();
    }
    private MainEntityType getEventType(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the first object deserialized against the FAH_EXT_DATAMODEL metadata is used.
        DynamicObject dyo = (DynamicObject) DynamicObjectSerializeUtil.deserialize(customParams.get("entityInfo")+"", MetadataServiceHelper.getDataEntityType(FormConstant.FAH_EXT_DATAMODEL))[0];
        DataModelCfg extDatamodel = (DataModelCfg) SerializationUtils.deSerializeFromBase64((String) customParams.get("datamodel"));
        // A blank number is replaced with "001" before the entity type is built from the object
        // and the data model config.
        if (StringUtils.isEmpty((Object) dyo.get("number"))) {
            dyo.set("number", "001");
        }
        return DataModelMetaUtils.getEntityTypeForDyn(dyo, extDatamodel);
    }


    /**
     * 拼装过滤条件和公式。如果需要个性化拼接，则子类通过重写此方法修改。
     *
     * @param formulaObj 封装的公式对象
     * @return 表达式
     */
    protected String tranFormula(CRFormula formulaObj) {
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        MainEntityType mainType = this.getEventType();
        //检查过滤条件
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        // With no filter rows, the translated expression is returned unchanged. Otherwise the
        // filter description comes first, then the expression, skipping blank parts. For example,
        // "A = 1" and "B > 2" give "A = 1 且 B > 2", and a blank expression leaves only "A = 1".
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }

            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }

            tranExpr = kd.bos.dataentity.utils.StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "FahExtDataConditionEdit_2", "fi-ai-formplugin", new Object[0]));
        }
        return tranExpr;
    }
    /**
     * Builds the field tree for condition expressions on the given type, including entry fields
     * only when readEntry is true. It returns the tree as JSON.
     */
    private String setFieldNodes(MainEntityType entityType,boolean readEntry) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setReadEntryEntity(readEntry);
        option.setExprType(ExpressionType.Condition);

        option.setFieldType(null);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());

        return SerializationUtils.toJsonString(tree);
    }
}
