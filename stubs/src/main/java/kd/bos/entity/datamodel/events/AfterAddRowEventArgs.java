// Stand-in for the host platform's event after rows are added to an entry: the entry and the first new row.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final int insertRow;

    public AfterAddRowEventArgs(Object source, String entryKey, int insertRow) {
        super(source);
        this.entryKey = entryKey;
        this.insertRow = insertRow;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getInsertRow() {
        return insertRow;
    }

    /** The entry's property, when the source is the form's model. */
    public kd.bos.entity.property.EntryProp getEntryProp() {
        kd.bos.entity.datamodel.IDataModel model = (kd.bos.entity.datamodel.IDataModel) getSource();
        for (kd.bos.entity.EntryType e : model.getDataEntityType().getEntryTypes()) {
            if (e.getName().equals(entryKey)) {
                return (kd.bos.entity.property.EntryProp) e.getParent().getProperty(entryKey);
            }
        }
        return null;
    }

    /** The new rows: here the one added row. */
    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        kd.bos.entity.datamodel.IDataModel model = (kd.bos.entity.datamodel.IDataModel) getSource();
        return new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(insertRow,
                model.getEntryEntity(entryKey).get(insertRow))};
    }
}
