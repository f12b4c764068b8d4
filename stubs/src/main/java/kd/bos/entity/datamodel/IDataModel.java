// Stand-in for the host platform's data model of a form, as plug-ins call it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** One row of an entry. */
    default DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    /** Adds a row holding the given row data; returns its index. */
    int createNewEntryRow(String entryKey, kd.bos.dataentity.entity.DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    /** Whether the model holds its data yet (false while the entity type is being built). */
    default boolean isDataLoaded() {
        return getDataEntity() != null;
    }

    /** The model takes its entity type anew; the stand-in's model reads the type on each access. */
    default void updateCache() {
    }

    /** Starts the model over with new data (the model's implementation creates it). */
    default void createNewData() {
        throw new UnsupportedOperationException("createNewData");
    }

    /** The property of a field of the head or of an entry, by its key. */
    default kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getDataEntityType().getProperty(key);
        if (p == null) {
            for (kd.bos.entity.EntryType e : getDataEntityType().getEntryTypes()) {
                p = p == null ? e.getProperty(key) : p;
            }
        }
        return p;
    }

    default void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** A variable of the model's context; the stand-in loads every entry row at once. */
    default void putContextVariable(String name, Object value) {
    }

    /** The shown page of an entry: the stand-in shows all rows on one page. */
    default kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey) {
        return new kd.bos.dataentity.entity.EntryInfo(0, getEntryRowCount(entryKey));
    }
}
