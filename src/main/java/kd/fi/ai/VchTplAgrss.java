/*
 * Wraps a list of VchTplAgrs so the set serializes as one object; the list starts empty and
 * setItems replaces it wholesale.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of a conditional assistant setting.
 */
public class VchTplAgrss implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchTplAgrs> items = new ArrayList<>();

    public List<VchTplAgrs> getItems() {
        return items;
    }

    public void setItems(List<VchTplAgrs> items) {
        this.items = items;
    }
}
