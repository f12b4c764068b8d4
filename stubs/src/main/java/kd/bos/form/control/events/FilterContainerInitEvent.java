// Stand-in for the host platform's event of a filter container control that builds its columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends kd.bos.form.events.FilterContainerInitEvent {
    private static final long serialVersionUID = 1L;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source, commonFilterColumns);
    }

    public FilterContainerInitEvent(Object source) {
        this(source, new ArrayList<>());
    }
}
