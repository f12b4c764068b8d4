// Stand-in for the host platform's collection property: the rows of an entry.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    protected DynamicObjectType itemType;
    /** The row type, as the platform exposes it to plug-ins. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }
}
