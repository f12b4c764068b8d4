// Stand-in for the host platform's designer column of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldAp extends FieldAp {
    private LocaleString width;
    private boolean freeze;

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
