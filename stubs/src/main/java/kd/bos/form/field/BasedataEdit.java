// Stand-in for the host platform's basedata field control: its F7 picker.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private kd.bos.orm.query.QFilter qFilter;
    private kd.bos.dataentity.entity.LocaleString caption;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    /** The filter the F7 list of the field is narrowed by. */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    private java.util.List<kd.bos.orm.query.QFilter> qFilters;

    /** The filters the F7 list is narrowed by, when given as a list; null when none was set. */
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    private String orgFuncId;

    /** The organisation function (e.g. "10" accounting) the F7 of an org field offers. */
    public void setOrgFuncId(String orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public String getOrgFuncId() {
        return orgFuncId;
    }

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

    private final java.util.List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> viewDetailListeners = new java.util.ArrayList<>();

    public void addBeforeF7ViewDetailListener(java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    /** The user opens the detail of the field's value; the listeners hear it first and may cancel it. */
    public kd.bos.form.field.events.BeforeF7ViewDetailEvent viewDetail() {
        Object value = view.getModel().getValue(key);
        Object pk = value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
        kd.bos.form.field.events.BeforeF7ViewDetailEvent e = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this, pk);
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> l : new java.util.ArrayList<>(viewDetailListeners)) {
            l.accept(e);
        }
        return e;
    }
}
