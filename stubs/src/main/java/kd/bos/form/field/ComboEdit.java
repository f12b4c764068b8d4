// Stand-in for the host platform's combo field control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** Shows the item as the chosen one (the value itself is set on the model). */
    public void selectedStore(ComboItem item) {
    }
}
