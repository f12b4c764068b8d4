// Stand-in for the finance extension's account property (a basedata reference to an account).
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private boolean displayFullname;

    public boolean isDisplayFullname() {
        return displayFullname;
    }

    public void setDisplayFullname(boolean displayFullname) {
        this.displayFullname = displayFullname;
    }
}
