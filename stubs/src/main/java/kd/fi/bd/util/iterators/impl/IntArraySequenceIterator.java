// Stand-in for the finance base library's combination iterator: every combination of the positions' values,
// the last position changing fastest.
package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IntArraySequenceIterator implements Iterator<Object[]> {
    private final List<Object[]> slots;
    private final int[] indexes;
    private final long total;
    private long step;

    IntArraySequenceIterator(List<Object[]> slots) {
        this.slots = slots;
        this.indexes = new int[slots.size()];
        long count = 1;
        for (Object[] slot : slots) {
            count *= slot.length;
        }
        this.total = count;
    }

    /** How many combinations there are. */
    public long getTotalStepCnt() {
        return total;
    }

    @Override
    public boolean hasNext() {
        return step < total;
    }

    @Override
    public Object[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] row = new Object[slots.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = slots.get(i)[indexes[i]];
        }
        for (int i = indexes.length - 1; i >= 0; i--) {
            if (++indexes[i] < slots.get(i).length) {
                break;
            }
            indexes[i] = 0;
        }
        step++;
        return row;
    }
}
