// Stand-in for the host platform's form runtime entry: opens a form from its metadata with its plug-ins and
// runs the opening events in the host's order. Callers then act on the returned view as a user would.
package kd.bos.host;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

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

    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        FormView view = new FormView(parameter, type, parent);
        JSONArray classes = type.getMeta().getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + classes.getString(i), e);
            }
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(p -> p.registerListener(e));
        view.getModel().beginInit();
        view.getModel().createNewData();
        view.getModel().endInit();
        view.getPlugins().forEach(p -> p.afterCreateNewData(e));
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
        return view;
    }
}
