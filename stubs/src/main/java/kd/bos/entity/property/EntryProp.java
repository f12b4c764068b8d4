// Stand-in for the host platform's entry property: the rows of an entry, stored in the entry's table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    /** The row type of the entry. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return itemType;
    }
}
