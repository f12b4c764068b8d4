// Stand-in for the host platform's item class field: a basedata field whose entity is chosen by its type field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    /** The name of the item class type field that names the entity. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
