// Stand-in for the host platform's listener of a filter container's search.
package kd.bos.form.control.events;

public interface SearchClickListener extends java.util.EventListener {
    void search(SearchClickEvent event);
}
