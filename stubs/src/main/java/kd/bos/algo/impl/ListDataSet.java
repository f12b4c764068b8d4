// Stand-in for the host platform's data set implementation: a list of rows in memory and a read cursor.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet. */
    public List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, remaining());
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] values = rows.get(cursor++);
        return new Row() {
            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public Object get(String field) {
                return values[meta.getFieldIndex(field)];
            }

            @Override
            public String toString() {
                return java.util.Arrays.toString(values);
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, (ListDataSet) right, type);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** Equality of two key values, numbers compared by value. */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.equals(b);
    }
}
