// Stand-in for the host platform's data set: rows in memory, read once, with copy and join.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** A new data set over the rows not read yet; this one stays readable. */
    DataSet copy();

    boolean isEmpty();

    JoinDataSet join(DataSet right, JoinType type);

    default JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();

    /** The rows from the start index (from 0), at most count of them. */
    default DataSet limit(int start, int count) {
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        int fields = getRowMeta().getFieldNames().length;
        int i = 0;
        while (hasNext()) {
            Row row = next();
            if (i >= start && rows.size() < count) {
                Object[] values = new Object[fields];
                for (int f = 0; f < fields; f++) {
                    values[f] = row.get(f);
                }
                rows.add(values);
            }
            i++;
        }
        return new kd.bos.algo.impl.ListDataSet(getRowMeta(), rows);
    }
}
