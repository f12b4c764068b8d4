// Stand-in for the finance base library's builder of a combination iterator: each position holds one fixed
// value or an array of values; the iterator goes through every combination.
package kd.fi.bd.util.iterators.impl;

import java.util.ArrayList;
import java.util.List;

public class IntArraySequenceIteratorBuilder {
    private final List<Object[]> slots = new ArrayList<>();

    public void reset() {
        slots.clear();
    }

    /** The value of a position; positions are filled in call order. */
    public void addFixedValue(int index, Object value) {
        slots.add(new Object[] {value});
    }

    public void addArrayValue(Object[] values) {
        slots.add(values);
    }

    public IntArraySequenceIterator build() {
        return new IntArraySequenceIterator(new ArrayList<>(slots));
    }
}
