// Stand-in for the host platform's entry row click listener.
package kd.bos.form.control.events;


public interface RowClickEventListener extends java.util.EventListener {
    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
