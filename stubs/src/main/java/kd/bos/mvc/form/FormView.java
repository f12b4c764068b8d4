// Stand-in for the host platform's form view: the plug-ins, model and controls of one open form; it keeps
// what the form shows (messages, shown forms, enabled and visible states) for the caller to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.metadata.MetadataFiles;

public class FormView implements IFormView {
    /** Control classes by the type a metadata file gives them. */
    public static final Map<String, Supplier<Control>> CONTROL_TYPES = new HashMap<>();

    private final FormShowParameter parameter;
    private final MainEntityType type;
    private final FormView parent;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, MainEntityType type, FormView parent) {
        this.parameter = parameter;
        this.type = type;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.model = new FormDataModel(type, this);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject meta = type.getMeta() == null ? null : type.getMeta().getJSONObject("controls");
            String kind = meta == null ? null : meta.getString(k);
            Control c = CONTROL_TYPES.getOrDefault(kind, Control::new).get();
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        shownForms.add(p);
        if (MetadataFiles.get(p.getFormId()) != null) {
            children.add(Host.open(p, this));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void updateView(String... keys) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    // ---------------------------------------------------------------- what the user does and sees

    /** The user clicks a button or other control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** Messages and notifications shown, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Parameters of the forms this form showed, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The forms this form opened, oldest first. */
    public List<FormView> getChildren() {
        return children;
    }

    /** Whether a control is enabled: true unless a plug-in disabled it. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Whether a control is visible: true unless a plug-in hid it. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
