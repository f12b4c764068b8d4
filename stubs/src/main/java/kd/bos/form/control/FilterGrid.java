// Stand-in for the host platform's filter grid: its columns, entity, the filter it shows, and the entity type
// it checks the user's filter against (its entity's, else the one it asks the form's plug-ins for).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;
    private FilterCondition condition = new FilterCondition();

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Shows a filter. */
    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    /** The entity the grid filters: its entity number's, else the form's as its plug-ins may replace it. */
    public MainEntityType getMainEntityType() {
        if (entityNumber != null && !entityNumber.isEmpty()) {
            return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        }
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(view.getModel().getDataEntityType());
        for (AbstractFormPlugin p : ((FormView) view).getPlugins()) {
            p.getEntityType(args);
        }
        return args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
    }

    /** The user edits the filter; each row's field must be one of the entity type's fields. */
    public void edit(FilterCondition edited) {
        MainEntityType type = getMainEntityType();
        for (SimpleFilterRow row : edited.getFilterRow()) {
            String head = row.getFieldName().split("\\.")[0];
            boolean known = type.getProperty(head) != null;
            for (EntryType e : type.getEntryTypes()) {
                known = known || e.getProperty(head) != null;
            }
            if (!known) {
                throw new IllegalArgumentException(type.getName() + " has no field " + row.getFieldName());
            }
        }
        this.condition = edited;
    }
}
