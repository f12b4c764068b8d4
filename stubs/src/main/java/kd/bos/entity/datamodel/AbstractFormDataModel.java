// Stand-in for the host platform's base of form data models.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public abstract class AbstractFormDataModel implements IDataModel {
    /**
     * The main entity type the model resolved; the stand-in resolves the type when the form opens and
     * keeps it in its own model, so this field is only there for plug-ins that reset it by reflection.
     */
    @SuppressWarnings("unused")
    private MainEntityType mainEntityType;

    /** Creates entry rows from a batch, one row per value array. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                setValue(setter.getFields().get(f), values[f], rows[i]);
            }
        }
        return rows;
    }
}
