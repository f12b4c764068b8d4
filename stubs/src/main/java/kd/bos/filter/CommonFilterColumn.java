// Stand-in for the host platform's common filter column: a filter column with its combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The one default value the column shows. */
    public void setDefaultValue(String defaultValue) {
        getDefaultValues().clear();
        getDefaultValues().add(defaultValue);
    }

    private kd.bos.dataentity.entity.LocaleString caption;
    private boolean entityField = true;

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }
}
