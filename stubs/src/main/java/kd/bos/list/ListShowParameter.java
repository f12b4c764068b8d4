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

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setHasRight(boolean hasRight) {
    }
}
