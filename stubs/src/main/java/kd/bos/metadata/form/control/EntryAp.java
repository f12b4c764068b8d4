// Stand-in for the host platform's designer entry grid: its columns, as client metadata or as runtime editors.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid as client metadata: its id and its columns (id, key and caption). */
    public Map<String, Object> createControl() {
        Map<String, Object> grid = new HashMap<>();
        grid.put("id", getKey());
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            columns.add(item.createControl());
        }
        grid.put("columns", columns);
        return grid;
    }

    /** The grid as a runtime container of one editor per column. */
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
