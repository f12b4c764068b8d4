// Stand-in for the host platform's listener of an item removed from an F7 selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener extends java.util.EventListener {
    void remove(F7SelectedListRemoveEvent e);
}
