// Stand-in for the host platform's basedata field property: a reference to another entity, stored as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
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
}
