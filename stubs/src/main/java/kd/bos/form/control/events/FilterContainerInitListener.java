// Stand-in for the host platform's listener of a filter container building its columns.
package kd.bos.form.control.events;

public interface FilterContainerInitListener extends java.util.EventListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
