// Stand-in for the host platform's designer metadata of an entity.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    public EntityMetadata(String id) {
        this.id = id;
        this.key = id;
    }
}
