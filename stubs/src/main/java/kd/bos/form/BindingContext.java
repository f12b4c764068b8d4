// Stand-in for the host platform's binding context of a control's data.
package kd.bos.form;

public class BindingContext {
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entityType;
    private kd.bos.dataentity.entity.DynamicObject dataEntity;
    private int rowIndex;

    public BindingContext() {
    }

    /** The context of one row of an entry. */
    public BindingContext(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entityType,
            kd.bos.dataentity.entity.DynamicObject dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getEntityType() {
        return entityType;
    }

    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
