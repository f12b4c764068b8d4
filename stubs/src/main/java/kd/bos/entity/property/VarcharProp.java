// Stand-in for the host platform's VarcharProp field property (a text column, e.g. the id of a text-keyed reference).
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
    }

    /** A text property that holds the id of a reference (refId). */
    public VarcharProp(boolean refId) {
    }
}
