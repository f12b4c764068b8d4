// Stand-in for the host platform's form data model: one data entity with its entries; setValue fires
// propertyChanged on the form's plug-ins.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** A new data entity with the default rows of each entry (the metadata's "rows"). */
    public void createNewData() {
        data = new DynamicObject(type);
        JSONObject entries = type.getMeta() == null ? null : type.getMeta().getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                int rows = entries.getJSONObject(key).getIntValue("rows");
                for (int i = 0; i < rows; i++) {
                    data.getDynamicObjectCollection(key).addNew();
                }
            }
        }
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The entry that holds a field, or null for a header field. */
    private EntryType entryOf(String key) {
        if (type.getProperty(key) != null || key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            return null;
        }
        for (EntryType e : type.getEntryTypes()) {
            if (e.getProperty(key) != null) {
                return e;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    private EntryType entryType(String entryKey) {
        for (EntryType e : type.getEntryTypes()) {
            if (e.getName().equals(entryKey)) {
                return e;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no entry " + entryKey);
    }

    private DynamicObjectCollection rowsOf(DynamicObjectType entry) {
        if (!(entry.getParent() instanceof EntryType)) {
            return data.getDynamicObjectCollection(entry.getName());
        }
        DynamicObjectCollection parentRows = rowsOf(entry.getParent());
        int parentRow = getEntryCurrentRowIndex(entry.getParent().getName());
        return parentRow < 0 || parentRow >= parentRows.size() ? new DynamicObjectCollection(entry, null)
                : parentRows.get(parentRow).getDynamicObjectCollection(entry.getName());
    }

    private DynamicObject owner(String key, int row) {
        EntryType entry = entryOf(key);
        return entry == null ? data : rowsOf(entry).get(row);
    }

    @Override
    public Object getValue(String key) {
        EntryType entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, Math.max(getEntryCurrentRowIndex(entry.getName()), 0));
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryType entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : Math.max(getEntryCurrentRowIndex(entry.getName()), 0));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = owner(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initLevel == 0 && !java.util.Objects.equals(old, now)) {
            dataChanged = true;
            IDataEntityProperty prop = target.getDataEntityType().getProperty(key.endsWith("_id") && target.getDataEntityType().getProperty(key) == null
                    ? key.substring(0, key.length() - 3) : key);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, now)});
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rowsOf(entryType(entryKey));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }
}
