// Stand-in for the host platform's list view: a form that lists the stored rows of an entity.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AbstractListView extends FormView {
    public static final String BILL_LIST = "billlistap";

    public AbstractListView(ListShowParameter parameter, MainEntityType type, FormView parent) {
        super(parameter, type, parent);
        getBillList().setFilterParameter(parameter.getListFilterParameter());
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    /** Queries the rows: the list filter, the linked pks, and what the plug-ins add in setFilter. */
    public void loadRows() {
        ListShowParameter p = (ListShowParameter) getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(getBillList().getFilterParameter().getQFilters());
        if (!p.getLinkQueryPkIdCollection().isEmpty()) {
            filters.add(new QFilter("id", "in", p.getLinkQueryPkIdCollection()));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters, getBillList().getFilterParameter().getOrderBy());
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        StringBuilder fields = new StringBuilder("id");
        MainEntityType type = getModel().getDataEntityType();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty) && !"id".equals(prop.getName())) {
                fields.append(',').append(prop.getName());
            }
        }
        getBillList().setRows(EntityStore.query(type.getName(), fields.toString(), all.toArray(new QFilter[0]),
                e.getOrderBy() == null ? "id" : e.getOrderBy(), -1, 0));
    }

    // ---------------------------------------------------------------- what the user does and sees

    /** The rows the list shows. */
    public DynamicObjectCollection getRows() {
        return getBillList().getRows();
    }

    private ListSelectedRow rowInfo(int index) {
        DynamicObject row = getRows().get(index);
        ListSelectedRow info = new ListSelectedRow(row.getPkValue());
        info.setRowKey(index);
        if (row.containsProperty("number")) {
            info.setNumber(row.getString("number"));
        } else if (row.containsProperty("billno")) {
            info.setNumber(row.getString("billno"));
        }
        if (row.containsProperty("name")) {
            info.setName(row.getString("name"));
        }
        return info;
    }

    /** The user selects the rows with these primary keys. */
    public void selectRows(Object... pks) {
        getBillList().getSelectedRows().clear();
        for (Object pk : pks) {
            for (int i = 0; i < getRows().size(); i++) {
                if (String.valueOf(getRows().get(i).getPkValue()).equals(String.valueOf(pk))) {
                    getBillList().getSelectedRows().add(rowInfo(i));
                }
            }
        }
    }

    /** The user clicks the link of a field in a row; by default the row's bill opens. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getBillList(), fieldName, rowIndex, rowInfo(rowIndex)));
        for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(getBillFormId());
            p.setPkId(getRows().get(rowIndex).getPkValue());
            p.setStatus(OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** A list runs its operations on the selected rows; new and modify open the bill. */
    @Override
    protected OperationResult runOperation(String kind, OperateOption option, OperationResult result) {
        switch (kind) {
            case "refresh":
                loadRows();
                return result;
            case "new":
            case "modify":
                BillShowParameter p = new BillShowParameter();
                p.setFormId(getBillFormId());
                if ("modify".equals(kind) && getBillList().getCurrentSelectedRowInfo() != null) {
                    p.setPkId(getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue());
                    p.setStatus(OperationStatus.EDIT);
                }
                showForm(p);
                return result;
            case "delete":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "enable":
            case "disable":
                OperationResult r = OperationServiceHelper.executeOperate(kind, getBillFormId(),
                        getBillList().getSelectedRows().getPrimaryKeyValues(), option);
                loadRows();
                return r;
            default:
                return super.runOperation(kind, option, result);
        }
    }
}
