// Stand-in for the host platform's designer field control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private kd.bos.metadata.entity.commonfield.Field<?> field;

    public kd.bos.metadata.entity.commonfield.Field<?> getField() {
        return field;
    }

    public void setField(kd.bos.metadata.entity.commonfield.Field<?> field) {
        this.field = field;
    }

    /** A field's editor: a text editor bound to the field's key. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.field.TextEdit edit = new kd.bos.form.field.TextEdit();
        edit.setKey(getKey());
        return edit;
    }

    private String lock;
    private boolean quickAddNew;

    /** The statuses in which the field is locked. */
    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getLock() {
        return lock;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }
}
