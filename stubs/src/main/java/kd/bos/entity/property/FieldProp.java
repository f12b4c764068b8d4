// Stand-in for the host platform's field property: a simple value stored in one column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    /** Whether the field must be filled. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
