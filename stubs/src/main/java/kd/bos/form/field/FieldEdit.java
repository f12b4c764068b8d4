// Stand-in for the host platform's field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    /** Enables or disables the field in entry rows; the first argument (a privilege key) is not used here. */
    public void setEnable(String privilegeKey, boolean enable, int... rows) {
        for (int row : rows) {
            view.setEnable(enable, row, key);
        }
    }

    /** The field's property on the form's entity (the header's or an entry's). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.entity.MainEntityType type = view.getModel().getDataEntityType();
        kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(key);
        for (kd.bos.entity.EntryType e : type.getEntryTypes()) {
            p = p == null ? e.getProperty(key) : p;
        }
        return p;
    }
}
