// Stand-in for the host platform's tree view: its root nodes, the focused node, and node click events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with the id anywhere in the tree, or null. */
    public TreeNode getNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node.getId());
    }

    public void expand(String nodeId) {
    }

    public void updateNode(TreeNode node) {
    }

    /** The user clicks a node; it gets the focus. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        fire(TreeNodeClickListener.class, l -> l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId)));
    }

    /** The user expands a node whose children are loaded on demand. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        fire(TreeNodeQueryListener.class, l -> l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId)));
    }
}
