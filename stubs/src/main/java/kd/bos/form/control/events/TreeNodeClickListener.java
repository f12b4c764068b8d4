// Stand-in for the host platform's tree node click listener.
package kd.bos.form.control.events;


public interface TreeNodeClickListener extends java.util.EventListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent e) {
    }
}
