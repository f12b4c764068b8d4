// Stand-in for the host platform's form runtime entry: opens a form from its metadata with its plug-ins and
// runs the opening events in the host's order. Callers then act on the returned view as a user would.
package kd.bos.host;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;

public final class Host {
    private Host() {
    }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p, null);
    }

    /** Opens a stored bill by its primary key. */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return open(p, null);
    }

    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) open(p, null);
    }

    /**
     * Opens a form: preOpenForm (a plug-in may cancel the opening; the view then holds the message and
     * is closed), initialize, registerListener, getEntityType, the data (a stored bill's, or new),
     * beforeBindData and afterBindData.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        MainEntityType type = EntityMetadataCache.getDataEntityType(list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId());
        FormView view = list ? new ListView((ListShowParameter) parameter, type, parent) : new FormView(parameter, type, parent);
        addPlugins(view, type.getMeta().getJSONArray(list ? "listPlugins" : "plugins"));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, parameter);
        view.getPlugins().forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                view.showMessage(pre.getCancelMessage());
            }
            view.close();
            return view;
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        if (list) {
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.addItemClickListeners("toolbarap");
                if (p instanceof AbstractTreeListPlugin) {
                    ((TreeView) view.getControl("treeview")).addTreeNodeClickListener((AbstractTreeListPlugin) p);
                }
            }
        }
        view.getPlugins().forEach(p -> p.registerListener(e));
        view.initFilterContainers();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        view.getPlugins().forEach(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            view.setEntityType(typeArgs.getNewEntityType());
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : EntityStore.loadById(view.getModel().getDataEntityType(), pk);
        view.getModel().beginInit();
        if (stored != null) {
            view.getModel().setDataEntity(stored);
        } else {
            view.getModel().createNewData();
            String group = parent instanceof ListView ? ((ListView) parent).getFocusedGroup() : null;
            if (group != null && view.getModel().getDataEntityType().getProperty("group") != null) {
                view.getModel().setValue("group", Long.valueOf(group)); // a new record of a tree list joins the focused group
            }
        }
        view.getModel().endInit();
        view.getPlugins().forEach(p -> {
            if (stored != null) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        });
        // a parameter form shows the stored parameters as the plug-ins left them; saving updates them
        DynamicObject[] params = stored == null && "parameter".equals(type.getMeta().getString("type"))
                ? EntityStore.load(type.getName(), null, "id") : new DynamicObject[0];
        if (params.length > 0) {
            view.getModel().setDataEntity(params[0]);
        }
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.bindEntryGrids();
        view.getPlugins().forEach(p -> p.afterBindData(e));
        if (list) {
            ((ListView) view).initListControls();
            view.getPlugins().stream().filter(p -> p instanceof AbstractTreeListPlugin).findFirst()
                    .ifPresent(p -> ((ListView) view).loadTree(((AbstractTreeListPlugin) p).getTreeModel()));
            ((ListView) view).loadRows();
        }
        return view;
    }

    /**
     * Imports rows into a bill as the platform's import does, in one request: each row's source data goes
     * through the form plug-ins' beforeImportData; a row that is not cancelled becomes a new bill (a
     * reference given as {"id": ..} or {"number": ..}; keys that are no field are left out) and is saved.
     * Returns per row the new bill's pk, or the cancel message.
     */
    public static java.util.List<Object> importData(String formId, java.util.List<Map<String, Object>> rows) {
        kd.bos.cache.ThreadCache.clear();
        FormView view = open(formId);
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (Map<String, Object> row : rows) {
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view, row, null);
            view.getPlugins().forEach(p -> p.beforeImportData(e));
            if (e.isCancel()) {
                result.add(e.getCancelMessage());
                continue;
            }
            DynamicObject bill = new DynamicObject(view.getModel().getDataEntityType());
            for (Map.Entry<String, Object> v : row.entrySet()) {
                kd.bos.dataentity.metadata.IDataEntityProperty p = bill.getDataEntityType().getProperty(v.getKey());
                if (p == null || v.getValue() == null || p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                    continue;
                }
                Object value = v.getValue();
                if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty && value instanceof Map) {
                    Map<?, ?> ref = (Map<?, ?>) value;
                    value = ref.get("id");
                    if (value == null && ref.get("number") != null) {
                        String refEntity = ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType().getName();
                        kd.bos.dataentity.entity.DynamicObjectCollection found = EntityStore.query(refEntity, "id",
                                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", ref.get("number"))}, null, 1, 0);
                        value = found.isEmpty() ? null : found.get(0).getPkValue();
                    }
                }
                bill.set(p.getName(), value);
            }
            EntityStore.save(new DynamicObject[] {bill});
            result.add(bill.getPkValue());
        }
        return result;
    }

    /** Creates the plug-ins a metadata file names and hands them the view. */
    public static void addPlugins(FormView view, JSONArray classes) {
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + classes.getString(i), ex);
            }
        }
    }
}
