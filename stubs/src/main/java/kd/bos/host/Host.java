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
        }
        view.getModel().endInit();
        view.getPlugins().forEach(p -> {
            if (stored != null) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        });
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
        if (list) {
            ((ListView) view).loadRows();
        }
        return view;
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
