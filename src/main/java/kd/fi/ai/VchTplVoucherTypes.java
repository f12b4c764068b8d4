/*
 * Serializable wrapper around a list of VchTplVoucherType entries.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The voucher types of a template.
 */
public class VchTplVoucherTypes implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty mutable list; setItems replaces it with whatever list the caller passes,
     * including null.
     */
    private List<VchTplVoucherType> items = new ArrayList<>();

    public List<VchTplVoucherType> getItems() {
        return items;
    }

    public void setItems(List<VchTplVoucherType> items) {
        this.items = items;
    }
}
