/*
 * Wraps a list of VchTplAccount so the whole set serializes as one object. The list starts empty
 * rather than null, though setItems can replace it with anything, including null.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of a conditional account setting.
 */
public class VchTplAcccounts implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchTplAccount> items = new ArrayList<>();

    public List<VchTplAccount> getItems() {
        return items;
    }

    public void setItems(List<VchTplAccount> items) {
        this.items = items;
    }
}
