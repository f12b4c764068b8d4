/*
 * Wraps the list of VchTplDc directions; VchTplEntry.isBlank reads this list and treats it as
 * empty when it has no items.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The debit/credit directions of a template entry.
 */
public class VchTplDcs implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchTplDc> items = new ArrayList<>();

    public List<VchTplDc> getItems() {
        return items;
    }

    public void setItems(List<VchTplDc> items) {
        this.items = items;
    }
}
