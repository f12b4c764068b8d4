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

public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {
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
        dataLoaded = true;
        JSONObject fields = type.getMeta() == null ? null : type.getMeta().getJSONObject("fields");
        for (String key : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
            if (fields.get(key) instanceof JSONObject && "currentorg".equals(fields.getJSONObject(key).getString("default"))) {
                data.set(key, kd.bos.context.RequestContext.get().getOrgId()); // an org field that starts as the current org
            }
        }
        JSONObject entries = type.getMeta() == null ? null : type.getMeta().getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                int rows = entries.getJSONObject(key).getIntValue("rows");
                JSONObject subEntries = entries.getJSONObject(key).getJSONObject("entries");
                for (int i = 0; i < rows; i++) {
                    DynamicObject row = data.getDynamicObjectCollection(key).addNew();
                    // a sub-entry's default rows under each default row of its entry
                    for (String sub : subEntries == null ? java.util.Collections.<String>emptySet() : subEntries.keySet()) {
                        for (int j = 0; j < subEntries.getJSONObject(sub).getIntValue("rows"); j++) {
                            row.getDynamicObjectCollection(sub).addNew();
                        }
                    }
                }
            }
        }
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        dataLoaded = true;
    }

    private boolean dataLoaded;

    /** Whether the form's data was made or loaded yet (not while the entity type is being built). */
    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub includeEntry is ignored and the same data entity, with all its entry rows, is
     * always returned; in the platform's model the flag says whether entry data is to be included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** Whether the entity type has the field, in the header or an entry. */
    private boolean knows(String key) {
        if (type.getProperty(key) != null || key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            return true;
        }
        for (EntryType e : type.getEntryTypes()) {
            if (e.getProperty(key) != null || key.endsWith("_id") && e.getProperty(key.substring(0, key.length() - 3)) != null) {
                return true;
            }
        }
        return false;
    }

    /** The entry that holds a field, or null for a header field. */
    private EntryType entryOf(String key) {
        if (type.getProperty(key) != null || key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            return null;
        }
        for (EntryType e : type.getEntryTypes()) {
            if (e.getProperty(key) != null || key.endsWith("_id") && e.getProperty(key.substring(0, key.length() - 3)) != null) {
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
        if (!knows(key) && view.getModel() == this && view.refreshEntityTypeNow()) {
            return view.getModel().getValue(key);
        }
        EntryType entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, Math.max(getEntryCurrentRowIndex(entry.getName()), 0));
    }

    @Override
    public Object getValue(String key, int row) {
        if (!knows(key) && view.getModel() == this && view.refreshEntityTypeNow()) {
            return view.getModel().getValue(key, row); // a dynamic field the form's type has only now
        }
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (!knows(key) && view.getModel() == this && view.refreshEntityTypeNow()) {
            view.getModel().setValue(key, value);
            return;
        }
        EntryType entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : Math.max(getEntryCurrentRowIndex(entry.getName()), 0));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (!knows(key) && view.getModel() == this && view.refreshEntityTypeNow()) {
            view.getModel().setValue(key, value, row); // a dynamic field the form's type has only now
            return;
        }
        DynamicObject target = owner(key, row);
        Object old = target.get(key);
        if (value instanceof Number && target.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.TextProp) {
            value = value.toString(); // a text field keeps the text of a number it is given
        }
        kd.bos.dataentity.metadata.IDataEntityProperty textProp = target.getDataEntityType().getProperty(key);
        if (value == null && textProp instanceof kd.bos.entity.property.FieldProp && textProp.getPropertyType() == String.class) {
            value = ((kd.bos.entity.property.FieldProp) textProp).getDefaultValue(); // a text field given a default ("") keeps it for null
        }
        if (old == null && textProp instanceof kd.bos.entity.property.FieldProp && textProp.getPropertyType() == String.class) {
            old = ((kd.bos.entity.property.FieldProp) textProp).getDefaultValue(); // and reads a null it holds as that default
        }
        if (value instanceof String && textProp instanceof kd.bos.entity.property.MuliLangTextProp) {
            // a multi-language field given a text takes it as its text in the current language
            value = new kd.bos.dataentity.entity.LocaleString((String) value);
        }
        target.set(key, value);
        Object now = target.get(key);
        boolean sameRef = old instanceof DynamicObject && now instanceof DynamicObject
                && java.util.Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue());
        if (initLevel == 0 && !sameRef && !java.util.Objects.equals(old, now)) { // a reference to the same pk is no change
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
        DynamicObject row = rows.addNew();
        if (row.containsProperty("seq")) {
            row.set("seq", rows.size()); // a new row's sequence number, from 1
        }
        if (initLevel == 0) {
            kd.bos.entity.datamodel.events.AfterAddRowEventArgs added =
                    new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(this, entryKey, rows.size() - 1);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterAddRow(added);
            }
        }
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(rowData);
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

    /** Deletes rows of an entry; the plug-ins hear beforeDeleteRow first. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (rows.length == 0) {
            return;
        }
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs args = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                (kd.bos.entity.property.EntryProp) entryType(entryKey).getParent().getProperty(entryKey), rows);
        for (AbstractFormPlugin p : new java.util.ArrayList<>(view.getPlugins())) {
            p.beforeDeleteRow(args);
        }
        if (args.isCancel()) {
            return;
        }
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entries.remove(sorted[i]);
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).containsProperty("seq")) {
                entries.get(i).set("seq", i + 1);
            }
        }
    }

    /** Takes over the data of a model of an older entity type: values of the properties both types have. */
    void copyFrom(FormDataModel old) {
        data = copy(old.data, type);
        currentRows.putAll(old.currentRows);
        dataChanged = old.dataChanged;
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!src.containsProperty(p.getName())) {
                continue;
            }
            Object v = src.get(p.getName());
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                DynamicObjectType item = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, item));
                }
            } else {
                dst.set(p.getName(), v);
            }
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().isFromDatabase());
        return dst;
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
