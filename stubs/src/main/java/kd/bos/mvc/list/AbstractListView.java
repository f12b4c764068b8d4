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
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(type.getName(), fields.toString(), all.toArray(new QFilter[0]), e.getOrderBy() == null ? "id" : e.getOrderBy());
        getBillList().setRows(provider.getData(0, -1));
    }

    /** The id of a tree list's root node, as the host gives it. */
    public static final String TREE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * A tree list shows its groups in the left tree: the root, then each stored group of the entity that the
     * list's "group" field refers to, under its parent (text as the tree model formats it). The root has the focus.
     */
    public void loadTree(kd.bos.list.TreeModel treeModel) {
        kd.bos.form.control.TreeView tree = getControl("treeview");
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode(null, TREE_ROOT_ID, "全部");
        tree.addNode(root);
        IDataEntityProperty group = getModel().getDataEntityType().getProperty("group");
        if (group instanceof kd.bos.entity.property.BasedataProp) {
            String format = treeModel.getTextFormat() == null ? "{name}" : treeModel.getTextFormat();
            java.util.Map<String, kd.bos.entity.tree.TreeNode> nodes = new java.util.LinkedHashMap<>();
            java.util.Map<String, String> parents = new java.util.HashMap<>();
            for (DynamicObject g : EntityStore.query(((kd.bos.entity.property.BasedataProp) group).getBaseEntityId(),
                    "id,number,name,parent", null, "number", -1, 0)) {
                String id = String.valueOf(g.getPkValue());
                nodes.put(id, new kd.bos.entity.tree.TreeNode(null, id,
                        format.replace("{name}", String.valueOf(g.get("name"))).replace("{code}", String.valueOf(g.get("number")))));
                parents.put(id, String.valueOf(g.get("parent")));
            }
            nodes.forEach((id, node) -> nodes.getOrDefault(parents.get(id), root).addChild(node));
            treeGroups.addAll(nodes.keySet());
        }
        tree.focusNode(root);
    }

    /** The stored group a tree list has the focus on, or null (none, or the root). */
    public String getFocusedGroup() {
        String focus = treeGroups.isEmpty() ? null : ((kd.bos.form.control.TreeView) getControl("treeview")).getTreeState().getFocusNodeId();
        return treeGroups.contains(focus) ? focus : null;
    }

    private final java.util.Set<String> treeGroups = new java.util.HashSet<>();

    /**
     * The user opens the F7 lookup of a filter column (e.g. eventclass.number): the list plug-ins add their
     * filters in filterColumnSetFilter; returns the referenced entity's rows (id, number, name) it offers.
     */
    public DynamicObjectCollection filterColumnF7(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, fieldName);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(e);
            }
        }
        String field = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty ref =
                (kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) getModel().getDataEntityType().getProperty(field);
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        return EntityStore.query(ref.getComplexType().getName(), "id,number,name", all.toArray(new QFilter[0]), "id", -1, 0);
    }

    private final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();
    private final List<kd.bos.list.IListColumn> listColumns = new ArrayList<>();

    /**
     * Builds the filter container's common columns (the metadata's "filterColumns": field name to its
     * default values) and the list's columns (the entity's fields), and lets the list plug-ins adjust them.
     */
    public void initListControls() {
        com.alibaba.fastjson.JSONObject meta = getModel().getDataEntityType().getMeta();
        com.alibaba.fastjson.JSONObject cols = meta == null ? null : meta.getJSONObject("filterColumns");
        for (String field : cols == null ? java.util.Collections.<String>emptySet() : cols.keySet()) {
            kd.bos.filter.CommonFilterColumn c = new kd.bos.filter.CommonFilterColumn();
            c.setFieldName(field);
            com.alibaba.fastjson.JSONArray defaults = cols.getJSONArray(field);
            if (defaults != null) {
                c.getDefaultValues().addAll(defaults);
            }
            filterColumns.add(c);
        }
        for (IDataEntityProperty prop : getModel().getDataEntityType().getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty)) {
                listColumns.add(new kd.bos.list.ListColumn(prop.getName()));
            }
        }
        kd.bos.form.events.FilterContainerInitArgs init = new kd.bos.form.events.FilterContainerInitArgs(
                new kd.bos.form.events.FilterContainerInitEvent(this, filterColumns));
        kd.bos.form.events.BeforeCreateListColumnsArgs columns = new kd.bos.form.events.BeforeCreateListColumnsArgs(listColumns);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(init);
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columns);
            }
        }
    }

    public List<kd.bos.filter.FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<kd.bos.list.IListColumn> getListColumns() {
        return listColumns;
    }

    /**
     * The user fills the filter container (field name to value) and searches: the plug-ins hear the
     * values, then the list shows the rows whose fields equal them.
     */
    public void filterSearch(java.util.Map<String, Object> values) {
        java.util.Map<String, List<Object>> custom = new java.util.HashMap<>();
        custom.put("FieldName", new ArrayList<>(values.keySet()));
        custom.put("Value", new ArrayList<>(values.values()));
        java.util.Map<String, List<java.util.Map<String, List<Object>>>> all = new java.util.HashMap<>();
        all.put("customfilter", new ArrayList<>(List.of(custom)));
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(all);
        for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        values.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        getBillList().getFilterParameter().setQFilters(filters);
        loadRows();
    }

    // ---------------------------------------------------------------- what the user does and sees

    /** The rows selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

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

    /**
     * The user exports the list: the selected rows (all listed rows when none is selected) are read whole,
     * the list plug-ins change them in afterQueryOfExport, and the data the export file holds is returned.
     */
    public DynamicObject[] exportData() {
        List<DynamicObject> values = new ArrayList<>();
        MainEntityType type = getModel().getDataEntityType();
        if (getBillList().getSelectedRows().isEmpty()) {
            getRows().forEach(row -> values.add(EntityStore.loadById(type, row.getPkValue())));
        } else {
            getBillList().getSelectedRows().forEach(row -> values.add(EntityStore.loadById(type, row.getPrimaryKeyValue())));
        }
        kd.bos.form.events.AfterQueryOfExportEvent e = new kd.bos.form.events.AfterQueryOfExportEvent(this, values.toArray(new DynamicObject[0]));
        for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).afterQueryOfExport(e);
            }
        }
        return e.getQueryValues();
    }

    /** The user clicks the link of a field in a row; by default the row's bill opens. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        // clicking a row's link makes it the current row
        selectRows(getRows().get(rowIndex).getPkValue());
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
