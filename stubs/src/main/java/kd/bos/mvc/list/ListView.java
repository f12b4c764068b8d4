// Stand-in for the host platform's list view.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter parameter, MainEntityType type, FormView parent) {
        super(parameter, type, parent);
    }
}
