/*
 * Keeps items in insertion order in a list and finds them by key with a linear scan, so get and
 * addEx take time proportional to the size. Items staged with cache are hidden from get, size and
 * iteration until flush moves them in through addEx; clear empties both lists.
 */
package kd.fi.v2.fah.storage.impl;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.fi.v2.fah.storage.IKeyedItem;

/**
 * 按顺序存放、按键查找的可变存储。cache 暂存的项在 flush 时才加入（同键项被替换），addEx 直接加入。
 */
public class BaseMutableArrayMapStorage<K, V extends IKeyedItem<K>> implements Iterable<V>, Serializable {
    private static final long serialVersionUID = 1L;
    private final List<V> values = new ArrayList<>();
    private final List<V> cached = new ArrayList<>();

    /**
     * 直接加入，同键项被替换
     */
    public void addEx(V value) {
        // A new key is appended, while an existing key is replaced in place and keeps its
        // position. For example, adding B2 with key b to [a, b, c] gives [a, B2, c].
        int index = getIndex(value.storageKey());
        if (index < 0) {
            values.add(value);
        } else {
            values.set(index, value);
        }
    }

    /**
     * 暂存，flush 后生效
     */
    public void cache(V value) {
        cached.add(value);
    }

    public void flush() {
        for (V value : cached) {
            // Staged items are applied in staging order, so when two of them share a key the later
            // one wins.
            addEx(value);
        }
        cached.clear();
    }

    public V get(K key) {
        int index = getIndex(key);
        return index < 0 ? null : values.get(index);
    }

    public int getIndex(K key) {
        for (int i = 0; i < values.size(); i++) {
            // Objects.equals lets a null key match an item whose key is null.
            if (Objects.equals(values.get(i).storageKey(), key)) {
                return i;
            }
        }
        return -1;
    }

    public V removeByIndex(int index) {
        // An out-of-range index returns null instead of throwing.
        return index < 0 || index >= values.size() ? null : values.remove(index);
    }

    /**
     * 所有项，按加入顺序；没有项时为null
     */
    @SuppressWarnings("unchecked")
    public V[] getValues() {
        if (values.isEmpty()) {
            return null;
        }
        // The array's component type is taken from the first item's runtime class.
        V[] array = (V[]) Array.newInstance(values.get(0).getClass(), values.size());
        return values.toArray(array);
    }

    public Collection<V> getCollections() {
        // Returns the live list, so changes made through it alter the storage directly.
        return values;
    }

    public void clear() {
        values.clear();
        cached.clear();
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Iterator<V> iterator() {
        return values.iterator();
    }
}
