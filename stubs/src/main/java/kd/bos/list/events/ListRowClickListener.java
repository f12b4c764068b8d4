// Stand-in for the host platform's listener of clicks on the rows of a bill list.
package kd.bos.list.events;

public interface ListRowClickListener extends java.util.EventListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
