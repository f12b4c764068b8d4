// Stand-in for the host platform's item class type field: it names the entity that its item class field refers to.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private MainEntityType itemType;
    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp() {
        this.propertyType = String.class;
    }

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
