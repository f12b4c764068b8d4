// Stand-in for the host platform's basedata field control: its F7 picker.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /**
     * The user opens the F7 of the field in a row and picks the data with the primary key; the pick is set
     * unless a listener cancelled the F7. Returns the event, with the filters the listeners added.
     */
    public BeforeF7SelectEvent select(int row, Object pk) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(((kd.bos.entity.property.BasedataProp) view.getModel().getDataEntityType().getEntryTypes().stream()
                .map(e -> e.getProperty(key)).filter(java.util.Objects::nonNull).findFirst()
                .orElse(view.getModel().getDataEntityType().getProperty(key))).getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, row, p);
        fire(BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        if (!e.isCancel() && pk != null) {
            view.getModel().setValue(key, pk, row);
        }
        return e;
    }
}
