// Stand-in for the host platform's flex field property (a reference to a set of flex values).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FlexProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
