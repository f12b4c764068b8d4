// Stand-in for the host platform's search box listener.
package kd.bos.form.control.events;


public interface SearchEnterListener extends java.util.EventListener {
    default void search(SearchEnterEvent e) {
    }
}
