// Stand-in for the host platform's part of a chart (axis, series): its settings by property name.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartItem {
    private final String name;
    private final Map<String, Object> props = new HashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public ChartItem(String name) {
        this.name = name;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    /** A property path whose value the client runs as code. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }
}
