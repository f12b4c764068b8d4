/*
 * Extends the formula editor so that a condition carries a filter-grid condition besides its
 * expression. On open, the "formula" JSON is read as a CRCondition and its filter condition is
 * loaded into the grid. When the formula object is collected, the grid's current state is written
 * back into it. Its translation puts the filter description before the translated expression. The
 * other overrides cast to CRCondition, which holds because deserialize always yields one.
 */
package kd.fi.ai.formplugin.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

/**
 * 条件编辑器：在公式编辑器的基础上增加过滤网格（ffiltergrid），条件以 CRCondition 的 JSON 传入（"formula"）并返回，
 * 翻译结果为过滤条件描述与表达式翻译的组合。
 */
public class ConditionEdit extends FormulaEdit {

    private static final String FILTERGRID = "ffiltergrid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String conditionJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(conditionJson)) {
            // The cast holds because deserialize below returns a CRCondition for blank and
            // non-blank input alike.
            FilterCondition filterCondition = ((CRCondition) deserialize(conditionJson)).getFilterCondition();
            FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    protected CRFormula deserialize(String json) {
        if (StringUtils.isBlank(json)) {
            // A blank input still gives an empty CRCondition rather than null, so the casts in the
            // other overrides never meet null.
            return new CRCondition();
        }
        return SerializationUtils.fromJsonString(json, CRCondition.class);
    }

    //表达式之外，取过滤网格中的条件
    @Override
    protected void getFormulaObj(CRFormula formulaObj) {
        // The base editor fills the expression first; only the filter condition is added here.
        super.getFormulaObj(formulaObj);
        FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
        ((CRCondition) formulaObj).setFilterCondition(filterGrid.getFilterGridState().getFilterCondition());
    }

    //过滤条件描述在前，表达式翻译在后
    @Override
    protected String tranFormula(CRFormula formulaObj) {
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        // With no filter rows, the result is the expression translation alone, with no separator.
        if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
            return tranExpr;
        }
        FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
        // The second element of the built script pair is taken as the readable filter description.
        String[] scripts = new FilterBuilder(filterGrid.getMainEntityType(), filterCondition).buildFilterScript();
        List<String> descs = new ArrayList<>();
        if (StringUtils.isNotBlank(scripts[1])) {
            descs.add(scripts[1]);
        }
        if (StringUtils.isNotBlank(tranExpr)) {
            descs.add(tranExpr);
        }
        // Each non-blank part is joined by the localized " 且 " separator. With one part blank only
        // the other remains, and with both blank the result is an empty string.
        return StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "ConditionEdit_0", "fi-ai-formplugin"));
    }
}
