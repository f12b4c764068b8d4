// Stand-in for the host platform's reader of the bill numbers of the data entities an operation ran on.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.EntityStore;

public class OpFieldValueReader {
    private final IFormView view;

    private OpFieldValueReader(IFormView view) {
        this.view = view;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view);
    }

    /** The bill number ("billno", else "number") of the view's entity with the pk; null when not found. */
    public String getBillNo(Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObject obj = EntityStore.loadById(EntityMetadataCache.getDataEntityType(view.getModel().getDataEntityType().getName()), pk);
        if (obj == null) {
            return null;
        }
        return obj.containsProperty("billno") ? obj.getString("billno") : obj.containsProperty("number") ? obj.getString("number") : null;
    }
}
