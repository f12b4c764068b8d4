// Stand-in for the host platform's search of a filter container: the filter values, e.g. under "customfilter" a
// list of maps with the "FieldName" and "Value" lists.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
