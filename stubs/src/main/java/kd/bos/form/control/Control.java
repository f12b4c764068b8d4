// Stand-in for the host platform's control of a form: a key, its view and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The data model of the control's form. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /**
     * Calls every listener of a kind, in the order they were added; a listener added for several kinds of
     * event (e.g. a tree's click and query listener) hears each event once.
     */
    protected <L> void fire(Class<L> kind, Consumer<L> call) {
        java.util.Set<Object> heard = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Object l : new ArrayList<>(listeners)) {
            if (!heard.add(l)) {
                continue;
            }
            if (kind.isInstance(l)) {
                call.accept(kind.cast(l));
            }
        }
    }

    /** The user clicks the control; a listener may cancel the click in beforeClick. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        fire(ClickListener.class, l -> l.beforeClick(before));
        if (!before.isCancel()) {
            fire(ClickListener.class, l -> l.click(new EventObject(this)));
        }
    }
}
