// Stand-in for the host platform's arguments of a list plug-in's filterContainerInit.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }
}
