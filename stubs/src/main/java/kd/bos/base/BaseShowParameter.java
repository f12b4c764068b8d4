// Stand-in for the host platform's show parameter of a base data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;

    /** The status by its value: 0 add new, 1 edit, 2 view. */
    public void setStatusValue(int value) {
        setStatus(OperationStatus.values()[value]);
    }
}
