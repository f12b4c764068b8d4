// Stand-in for the host platform's multi-language collection property (the per-language texts of an entity).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
}
