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
        ((AbstractListView) view).loadRows();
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
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selectedRows.clear();
    }
}
