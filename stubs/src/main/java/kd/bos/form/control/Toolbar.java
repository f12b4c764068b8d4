// Stand-in for the host platform's toolbar: item clicks go to its item click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads files from the toolbar; returns false when a listener cancelled the upload. */
    public boolean upload(Object... urls) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, urls);
        fire(kd.bos.form.control.events.UploadListener.class, l -> l.upload(e));
        return !e.isCancel();
    }

    /** The user clicks an item; returns false when a listener cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        fire(ItemClickListener.class, l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        fire(ItemClickListener.class, l -> l.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
        return true;
    }
}
