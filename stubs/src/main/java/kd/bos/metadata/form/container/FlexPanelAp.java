// Stand-in for the host platform's designer flex panel: a container of controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The panel as client metadata: its id and its items. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> panel = super.createControl();
        List<java.util.Map<String, Object>> controls = new ArrayList<>();
        for (ControlAp<?> item : items) {
            controls.add(item.createControl());
        }
        panel.put("items", controls);
        return panel;
    }

    /** The panel as a runtime container of its items' controls. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
