// Stand-in for the host platform's simple property (a plain value in one column).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.alias = "f" + name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }
}
