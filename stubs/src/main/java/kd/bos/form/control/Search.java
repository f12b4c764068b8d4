// Stand-in for the host platform's search box.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user enters a text and searches. */
    public void search(String text) {
        fire(SearchEnterListener.class, l -> l.search(new SearchEnterEvent(this, text)));
    }
}
