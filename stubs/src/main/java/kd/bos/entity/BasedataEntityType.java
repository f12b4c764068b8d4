// Stand-in for the host platform's basedata entity type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The number field: the metadata's "numberProperty", else "number" when the entity has one. */
    public String getNumberProperty() {
        if (getMeta() != null && getMeta().getString("numberProperty") != null) {
            return getMeta().getString("numberProperty");
        }
        return getProperty("number") != null ? "number" : null;
    }

    /** The name field: the metadata's "nameProperty", else "name" when the entity has one. */
    public String getNameProperty() {
        if (getMeta() != null && getMeta().getString("nameProperty") != null) {
            return getMeta().getString("nameProperty");
        }
        return getProperty("name") != null ? "name" : null;
    }
}
