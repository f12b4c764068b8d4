// Stand-in for the host platform's basedata field property: a reference to another entity, stored as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public BasedataProp() {
        this.propertyType = DynamicObject.class;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The property of the reference's id ("name_id"): setting it sets the reference by its id. */
    public DynamicProperty getRefIdProp() {
        BasedataProp ref = this;
        DynamicProperty idProp = new DynamicProperty() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getValue(DynamicObject obj) {
                DynamicObject v = (DynamicObject) obj.get(ref.getName());
                return v == null ? null : v.getPkValue();
            }

            @Override
            public void setValue(DynamicObject obj, Object value) {
                obj.set(ref.getName(), value);
            }
        };
        idProp.setName(getName() + "_id");
        return idProp;
    }

    /** The number property of the referenced entity. */
    public String getNumberProp() {
        return "number";
    }

    private boolean mustInput;

    /** Whether the field must be filled. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    private String refIdPropName;
    private DynamicProperty refIdProp;

    /** The name of the property that holds the reference's id. */
    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
