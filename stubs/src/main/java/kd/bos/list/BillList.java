// Stand-in for the host platform's bill list control: the rows a list shows, its filter and the selected rows.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;

public class BillList extends Control {
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getBillFormId() {
        return ((AbstractListView) view).getBillFormId();
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListFilterParameter getClientQueryFilterParameter() {
        return filterParameter;
    }

    /** Loads the rows again with the current filter. */
    public void refresh() {
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).loadRows();
            return;
        }
        // a list placed on a form shows the entity its form's metadata names ("billFormId")
        com.alibaba.fastjson.JSONObject meta = ((kd.bos.mvc.form.FormView) view).getModel().getDataEntityType().getMeta();
        String entity = meta.getString("billFormId");
        setRows(kd.bos.orm.impl.EntityStore.query(entity, "id", filterParameter.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]),
                "id", -1, 0));
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
        selectedRows.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (currentRow != null) {
            return currentRow;
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    private ListSelectedRow currentRow;

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        listeners.add(listener);
    }

    /** The row of rows at rowKey (its index) as a selected row. */
    private ListSelectedRow rowAt(int rowKey) {
        ListSelectedRow row = new ListSelectedRow(rows.get(rowKey).getPkValue());
        row.setRowKey(rowKey);
        return row;
    }

    /** Every row the list shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(rowAt(i));
        }
        return all;
    }

    /** Selects exactly the rows at the given row keys (no click event). */
    public void selectRows(int[] rowKeys) {
        selectedRows.clear();
        for (int rowKey : rowKeys) {
            selectedRows.add(rowAt(rowKey));
        }
    }

    /**
     * The user ticks or unticks the row at rowKey; it becomes the current row and the row-click listeners
     * hear it.
     */
    public void clickRow(int rowKey) {
        ListSelectedRow row = rowAt(rowKey);
        if (!selectedRows.removeIf(r -> r.getRowKey() == rowKey)) {
            selectedRows.add(row);
        }
        currentRow = row;
        fire(kd.bos.list.events.ListRowClickListener.class,
                l -> l.listRowClick(new kd.bos.list.events.ListRowClickEvent(this, row)));
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selectedRows.clear();
    }
}
