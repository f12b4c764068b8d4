// Stand-in for the host platform's designer form metadata: its top-level controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String key) {
        this.id = key;
        this.key = key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
