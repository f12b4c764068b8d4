// Stand-in for the finance extension's designer account field.
package kd.bos.ext.fi.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class AccountField extends BasedataField {
    private boolean displayFullname;

    public boolean isDisplayFullname() {
        return displayFullname;
    }

    public void setDisplayFullname(boolean displayFullname) {
        this.displayFullname = displayFullname;
    }
}
