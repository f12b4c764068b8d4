// Stand-in for the host platform's arguments of a search in a list's filter container.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    /** The values as the client sends them: "customfilter" to a list of {FieldName: [...], Value: [...]}. */
    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
