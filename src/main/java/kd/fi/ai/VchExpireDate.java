package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;
import kd.bos.dataentity.resource.ResManager;

/**
 * A date setting (voucher date, business date, expiry date): the source type, the date field or formula
 * rows, and the name shown for it.
 */
public class VchExpireDate implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sourcetype;
    private String exp;
    private String dateName;
    /**
     * getDescriptionString walks this list, so it must not be null.
     */
    private List<VchFormulaFilterSetRow> items = new ArrayList<>();

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getDateName() {
        return dateName;
    }

    public void setDateName(String dateName) {
        this.dateName = dateName;
    }

    public List<VchFormulaFilterSetRow> getItems() {
        return items;
    }

    public void setItems(List<VchFormulaFilterSetRow> items) {
        this.items = items;
    }

    /**
     * Name shown for the date on which the voucher is made.
     */
    public static String newDateAlias() {
        // The key and resource project pick the translated text, and "Current date" is the text
        // given with them; changing the key loses the translations.
        return ResManager.loadKDString("Current date", "VchExpireDate_0", "fi-ai-common");
    }

    /**
     * Name shown for the last day of the current period.
     */
    public static String lastDateAlias() {
        return ResManager.loadKDString("Last date of period", "VchExpireDate_1", "fi-ai-common");
    }

    /**
     * The date name, or else the formulas of the rows joined with ';'.
     */
    @JSONField(serialize = false)
    public String getDescriptionString() {
        // A non-empty dateName wins even when formula rows exist.
        if (dateName != null && !dateName.isEmpty()) {
            return dateName;
        }
        StringBuilder desc = new StringBuilder();
        for (VchFormulaFilterSetRow row : items) {
            // A row without a formula is skipped and adds no separator, so rows that all lack one
            // give "".
            if (row.getFieldExp() == null) {
                continue;
            }
            if (desc.length() > 0) {
                desc.append(';');
            }
            // The translated text is preferred, and the raw expression is used when it is null or
            // empty. Rows with texts "A" and (empty, expression "B") give "A;B".
            String text = row.getFieldExp().getExprTran();
            desc.append(text == null || text.isEmpty() ? row.getFieldExp().getExpression() : text);
        }
        return desc.toString();
    }
}
