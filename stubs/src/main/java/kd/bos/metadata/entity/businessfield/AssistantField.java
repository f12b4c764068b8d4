// Stand-in for the host platform's designer assistant data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;

public class AssistantField extends BasedataField {
    private String asstParentId;
    private String asstTypeId;
    private EntityMetadata entityMetadata;

    public String getAsstParentId() {
        return asstParentId;
    }

    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
