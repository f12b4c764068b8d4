// Stand-in for the host platform's detached data set row: its values kept in an array.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? values.clone() : values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }
}
