// Stand-in for the host platform's designer control: a key and a caption.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    private String id;
    private boolean fireUpdEvt;
    private String visible;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The control as client metadata: its id, key and caption. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = new java.util.HashMap<>();
        control.put("id", id == null ? key : id);
        control.put("key", key);
        control.put("caption", name == null ? null : name.getLocaleValue());
        return control;
    }

    /** The control at runtime. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control control = new kd.bos.form.control.Control();
        control.setKey(key);
        return control;
    }
}
