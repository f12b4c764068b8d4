/*
 * Condition formula editor bound to the event entity type built from the serialized "entityInfo"
 * custom parameter. afterCreateNewData uses that type to fill the filter grid columns and the JSON
 * field tree, and getEntityType substitutes it when the filter grid asks for its main entity type.
 * On the OK button the formula is translated, joining the filter grid description and the
 * condition expression with a localized separator. If translation succeeds, the formula goes back
 * to the parent view as JSON and the editor closes; other clicks go to the base editor.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.fi.ai.formplugin.botp.ConditionEdit;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 影像模型-条件公式编辑器
 */
public class AIEventConditionEdit extends ConditionEdit {
    private static Log logger = LogFactory.getLog(AIEventConditionEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置条件模型信息
        MainEntityType entityType = getEventType();

        //是否取分录字段
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the exact string "true" enables entry fields; any other value, including a Boolean
        // true object, leaves them off.
        boolean readEntry = Objects.equals(customParams.get("readentry"), "true");

        List<Map<String, Object>> filterColumns = DapEntityTypeUtil.getFilterColumns(entityType, false, readEntry);
        //设置字段节点树
        customParams.put("treenodes", setFieldNodes(entityType, readEntry));
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
        filterGrid.setFilterColumns(filterColumns);
        super.afterCreateNewData(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        //由过滤表格获取主实体类型时，改用影像模型的动态实体
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Checks stack frames 1 to 9 (frame 0 is getStackTrace itself) for a caller whose frame
        // text starts with FilterGrid.getMainEntityType; only that caller gets the event type, and
        // every other caller keeps the type set by the base method.
        for (int i = 1; i < 10; i++) {
            if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
                e.setNewEntityType(getEventType());
                break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            IDataModel model = this.getModel();

            Control ctlSource = (Control) evt.getSource();
            MainEntityType type = (MainEntityType) this.getModel().getDataEntityType();
            // 非条件模型时，清空模型缓存的主实体类型
            if (!type.getName().equals("ai_condition")) {
                Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
                ReflectionUtils.makeAccessible(field);
                field.set(model, null);
            }

            //如果是确定按钮
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                // OK is handled here instead of by the base editor: translate, then return the
                // result to the parent.
                checkOutEntry();
            } else {
                super.click(evt);
            }
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    private void checkOutEntry() {
        String conditonJson = "";
        CRFormula formulaObj = (CRFormula) this.deserialize(conditonJson);
        this.getFormulaObj(formulaObj);
        //表达式检查
        try {
            // Translation also acts as validation; on failure an error notification is shown and
            // the editor stays open.
            String tranExpr = this.tranFormula(formulaObj);//表达式转换以及测试
            formulaObj.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            // For a FormulaException the cause's message is preferred when there is one.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u8868\u8fbe\u5f0f\u6709\u8bed\u6cd5\u9519\u8bef\uff1a%s","AIEventConditionEdit_0","fi-ai-formplugin"), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Throwable exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u8868\u8fbe\u5f0f\u6709\u8bed\u6cd5\u9519\u8bef\uff1a%s","AIEventConditionEdit_0","fi-ai-formplugin"), exp.getMessage()));
            return;
        }

        // Only reached when translation succeeded.
        String formulaObjJson = SerializationUtils.toJsonString(formulaObj);
        this.getView().returnDataToParent(formulaObjJson);
        this.getView().close();
    }

    /**
     * 获取影像模型的动态实体
     *
     * @return
     */
    private MainEntityType getEventType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameter is turned into a string and deserialized as ai_eventclass data, and
        // the first object is used.
        DynamicObject dyo = (DynamicObject) DynamicObjectSerializeUtil.deserialize(customParams.get("entityInfo") + "", MetadataServiceHelper.getDataEntityType("ai_eventclass"))[0];
        // A blank number is replaced with "001" before the entity type is built.
        if (StringUtils.isEmpty(dyo.get("number")))
            dyo.set("number", "001");
        return AiEventMetaUtil.getEntityTypeForDyn(dyo);
    }

    @Override
    protected String tranFormula(CRFormula formulaObj) {
        // 转换条件表达式
        String tranExpr = tranExpression(formulaObj.getExpression());

        //转换过滤条件
        MainEntityType mainType = getEventType();
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        // Filter rows are added only when some exist; otherwise only the translated condition
        // expression is returned.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            // Element 1 of the built scripts is the readable description used below.
            String[] scripts = filterBuilder.buildFilterScript();

            // 返回描述
            List<String> descs = new ArrayList<>();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }
            //拼接描述
            tranExpr = kd.bos.dataentity.utils.StringUtils.join(descs.toArray(), ResManager.loadKDString(" \u4e14 ", "AIEventConditionEdit_2", "fi-ai-formplugin"));
        }
        return tranExpr;
    }

    /**
     * 设置字段节点树
     *
     * @param entityType 动态实体
     * @param readEntry  是否取分录字段
     * @return
     */
    private String setFieldNodes(MainEntityType entityType, boolean readEntry) {
        // 获取参数构造
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);// 动态实体
        option.setReadEntryEntity(readEntry);// 处理分录
        option.setExprType(ExpressionType.Condition);// 条件表达式
        option.setFieldType(null);// 不过滤字段
        // Collects the field nodes for the configured type, entry fields included only if
        // readEntry is set.
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        // 按单据组装树形结构
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        // Returned as JSON, which afterCreateNewData stores under "treenodes".
        return SerializationUtils.toJsonString(tree);
    }
}
