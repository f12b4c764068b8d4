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
}
