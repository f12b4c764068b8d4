// Stand-in for the host platform's entry cell click listener.
package kd.bos.form.control.events;


public interface CellClickListener extends java.util.EventListener {
    default void cellClick(CellClickEvent e) {
    }

    default void cellDoubleClick(CellClickEvent e) {
    }
}
