package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The assistant-dimension setting of a template entry: how each item class takes its value, the
 * factors of the dimension maps, and the flex mapping.
 */
public class AbstractVchTplAsst implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * List order is the order getAllItemID and getDesc report the item classes in; both walk this
     * list, so it must not be null.
     */
    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();
    private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<>();
    private VchFlexMapping flexMappingItem = new VchFlexMapping();

    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }

    public List<VchTplAsstDimFactorSource> getAsstFactors() {
        return asstFactors;
    }

    public void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors) {
        this.asstFactors = asstFactors;
    }

    public VchFlexMapping getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(VchFlexMapping flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }

    /**
     * The item classes that have a setting.
     */
    @JSONField(serialize = false)
    public Set<String> getAllItemID() {
        // The LinkedHashSet keeps the first place of each item class and drops repeats, so classes
        // A, B, A give [A, B].
        Set<String> ids = new LinkedHashSet<>();
        for (AbstractVchTplItemMap item : itemClassMaps) {
            ids.add(item.getItemClass());
        }
        return ids;
    }

    /**
     * The names of the item classes, joined with '/'.
     */
    @JSONField(serialize = false)
    public String getDesc() {
        StringBuilder desc = new StringBuilder();
        for (AbstractVchTplItemMap item : itemClassMaps) {
            // The separator goes only between names: one item gives "A", items A, B, C give
            // "A/B/C", and no items give an empty string.
            if (desc.length() > 0) {
                desc.append('/');
            }
            desc.append(item.getItemName());
        }
        return desc.toString();
    }
}
