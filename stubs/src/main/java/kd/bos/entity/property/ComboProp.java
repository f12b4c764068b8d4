// Stand-in for the host platform's combo field property: a text value chosen from fixed items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private final List<String> items = new ArrayList<>();

    public ComboProp() {
        this.propertyType = String.class;
    }

    public List<String> getItems() {
        return items;
    }
}
