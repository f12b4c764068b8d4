// Stand-in for the host platform's filter container of a list: it keeps the listeners of its F7 fields.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user opens the F7 of a filter field; returns the filters the listeners add to its lookup. */
    public List<kd.bos.orm.query.QFilter> beforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        f7Listeners.forEach(l -> l.beforeF7Select(e));
        return e.getQfilters();
    }

    private String entityId;
    private String billFormId;
    private final List<kd.bos.form.control.events.FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.SearchClickListener> searchListeners = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void addFilterContainerInitListener(kd.bos.form.control.events.FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** The container builds its columns: its listeners set the common columns. */
    public List<FilterColumn> init() {
        commonFilterColumns.clear();
        kd.bos.form.control.events.FilterContainerInitEvent e =
                new kd.bos.form.control.events.FilterContainerInitEvent(this, commonFilterColumns);
        initListeners.forEach(l -> l.filterContainerInit(e));
        return commonFilterColumns;
    }

    /** The user searches with values for the fields (field name to value), as custom filters. */
    public void search(java.util.Map<String, Object> values) {
        java.util.Map<String, List<Object>> custom = new java.util.HashMap<>();
        custom.put("FieldName", new ArrayList<>(values.keySet()));
        custom.put("Value", new ArrayList<>(values.values()));
        java.util.Map<String, List<java.util.Map<String, List<Object>>>> filterValues = new java.util.HashMap<>();
        filterValues.put("customfilter", new ArrayList<>(java.util.Collections.singletonList(custom)));
        kd.bos.form.control.events.SearchClickEvent e = new kd.bos.form.control.events.SearchClickEvent(this, filterValues);
        searchListeners.forEach(l -> l.search(e));
    }
}
