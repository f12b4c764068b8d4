// Stand-in for the host platform's data state of an entity: whether it was loaded from the database.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;

    private final java.util.Set<Integer> bizUnchanged = new java.util.HashSet<>();

    /** Marks the property with the ordinal as changed or not by the business (a computed value is not). */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizUnchanged.remove(ordinal);
        } else {
            bizUnchanged.add(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return !bizUnchanged.contains(ordinal);
    }

    private final java.util.Map<String, Integer> entryRowCounts = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> entryPageSizes = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> entryStartRowIndexes = new java.util.HashMap<>();

    /** The rows an entry has in all, when it holds only one page of them; null when not set. */
    public Integer getEntryRowCount(String entryKey) {
        return entryRowCounts.get(entryKey);
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        entryRowCounts.put(entryKey, rowCount);
    }

    public Integer getEntryPageSize(String entryKey) {
        return entryPageSizes.get(entryKey);
    }

    public void setEntryPageSize(String entryKey, Integer pageSize) {
        entryPageSizes.put(entryKey, pageSize);
    }

    /** The index, among all rows, of the first row of the page the entry holds. */
    public int getEntryStartRowIndex(String entryKey) {
        return entryStartRowIndexes.getOrDefault(entryKey, 0);
    }

    public void setEntryStartRowIndex(String entryKey, Integer startRowIndex) {
        entryStartRowIndexes.put(entryKey, startRowIndex);
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
