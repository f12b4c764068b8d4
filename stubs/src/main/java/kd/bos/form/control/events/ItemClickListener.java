// Stand-in for the host platform's toolbar item click listener.
package kd.bos.form.control.events;


public interface ItemClickListener extends java.util.EventListener {
    default void itemClick(ItemClickEvent e) {
    }

    default void beforeItemClick(BeforeItemClickEvent e) {
    }
}
