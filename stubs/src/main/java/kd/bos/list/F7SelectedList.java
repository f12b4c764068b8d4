// Stand-in for the host platform's F7 selected list: the items shown as chosen, which the user may remove.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();

    /** Shows the given items in place of the ones shown. */
    public void addItems(List<ValueTextItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        listeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        listeners.add(listener);
    }

    /** The user removes the item with the given value. */
    public void remove(String value) {
        fire(F7SelectedListRemoveListener.class, l -> l.remove(new F7SelectedListRemoveEvent(this, value)));
    }

    /** The user removes all items. */
    public void removeAll() {
        fire(F7SelectedListRemoveAllListener.class, l -> l.removeAll(new EventObject(this)));
    }
}
