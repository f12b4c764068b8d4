// Stand-in for the host platform's listener of the removal of all items of an F7 selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveAllListener extends java.util.EventListener {
    void removeAll(java.util.EventObject e);
}
