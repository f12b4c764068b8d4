/*
 * Wraps the list of single flex mapping rows that a template setting uses. AbstractVchTplAsst
 * starts with one empty instance of it.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a flex mapping that a template setting uses.
 */
public class VchFlexMapping implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The list starts empty, so addDataCol works on a new instance.
     */
    private List<VchSingleFlexMapping> dataCol = new ArrayList<>();

    public List<VchSingleFlexMapping> getDataCol() {
        return dataCol;
    }

    public void setDataCol(List<VchSingleFlexMapping> dataCol) {
        this.dataCol = dataCol;
    }

    /**
     * Appends to the current list, so the list must not be null: after setDataCol(null), this call
     * throws a NullPointerException.
     */
    public void addDataCol(VchSingleFlexMapping data) {
        dataCol.add(data);
    }
}
