// Stand-in for the host platform's parameters of a list to show: the listed entity and linked primary keys.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;

    private Object[] selectedRows;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIds.add(pk);
    }

    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    private ListFilterParameter treeFilterParameter = new ListFilterParameter();

    /** The filter of the list's tree of groups. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** The rows the list opens with checked. */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * The setting is dropped in this stub, as it is by the two setters below, while the platform's
     * ListShowParameter keeps each such setting for the list it shows.
     */
    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setHasRight(boolean hasRight) {
    }

    private int pageMode;
    private boolean sqlQuery;

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    public int getPageMode() {
        return pageMode;
    }

    public void setSqlQuery(boolean sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public boolean isSqlQuery() {
        return sqlQuery;
    }

    private long useOrgId;

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
