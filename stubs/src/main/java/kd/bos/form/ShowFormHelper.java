// Stand-in for the host platform's helper that makes show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** The parameter of the list of an entity, for picking one row (or several when multi). */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multi) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(multi);
        return p;
    }
}
