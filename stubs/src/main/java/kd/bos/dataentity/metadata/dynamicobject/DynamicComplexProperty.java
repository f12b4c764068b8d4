// Stand-in for the host platform's complex property: a reference to an object of another type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    protected DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
