/*
 * Keeps a list of common assistant items, which can be replaced whole or added to one by one, and
 * builds a display text from them.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The common assistant items of a template entry.
 */
public class VchTplComAssist implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchComAssistEntryInfo> itemClassMaps = new ArrayList<>();

    public List<VchComAssistEntryInfo> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<VchComAssistEntryInfo> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }

    /**
     * Appends to whatever list is current, so after setItemClassMaps it adds to the list that was
     * passed in.
     */
    public void addItemClass(VchComAssistEntryInfo item) {
        itemClassMaps.add(item);
    }

    /**
     * The names of the items, joined with '/'.
     */
    @JSONField(serialize = false)
    public String getDesc() {
        // Walks the items in list order; for example, the names A, then an item with no assist,
        // then B give "A/B".
        StringBuilder desc = new StringBuilder();
        for (VchComAssistEntryInfo item : itemClassMaps) {
            // An item without an assist adds neither a name nor a separator.
            if (item.getComAssist() == null) {
                continue;
            }
            // The separator goes only between names, so there is none at the start or the end.
            if (desc.length() > 0) {
                desc.append('/');
            }
            desc.append(item.getComAssist().getComassistname());
        }
        return desc.toString();
    }
}
