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
        private java.util.Map<String, Object> focusNode;

        /** The selected nodes: the focused one. */
        public java.util.List<String> getSelectedNodeId() {
            return focusNodeId == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Collections.singletonList(focusNodeId));
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The focused node as the client sends it: id, parentid, text and isParent; null without focus. */
        public java.util.Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(java.util.Map<String, Object> focusNode) {
            this.focusNode = focusNode;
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

    /** Adds nodes; a node whose parent is shown goes under it (in place of a shown child with its id). */
    public void addNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
            if (parent == null) {
                nodes.add(node);
            } else {
                if (parent.getChildren() != null) {
                    parent.getChildren().removeIf(c -> c.getId() != null && c.getId().equals(node.getId()));
                }
                parent.addChild(node);
            }
        }
    }

    private boolean multi;
    private boolean rootVisible = true;

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** Removes the node with the id, wherever it is in the tree. */
    public void deleteNode(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            return;
        }
        TreeNode parent = getNode(node.getParentid());
        if (!nodes.remove(node) && parent != null && parent.getChildren() != null) {
            parent.getChildren().remove(node);
        }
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
        treeState.setFocusNode(nodeInfo(node.getId()));
    }

    /** What the client tells of a node of this tree. */
    private java.util.Map<String, Object> nodeInfo(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            return null;
        }
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        info.put("id", node.getId());
        info.put("parentid", node.getParentid());
        info.put("text", node.getText());
        info.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        return info;
    }

    public void expand(String nodeId) {
    }

    /** Shows a node anew: it takes the place of the shown node with its id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId() != null && nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
                return;
            }
        }
        TreeNode old = getNode(node.getId());
        TreeNode parent = old == null ? null : getNode(old.getParentid());
        if (parent != null) {
            parent.getChildren().set(parent.getChildren().indexOf(old), node);
        }
    }

    /** The user clicks a node; it gets the focus. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        treeState.setFocusNode(nodeInfo(nodeId));
        fire(TreeNodeClickListener.class, l -> l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId)));
    }

    /** The user double-clicks a node; it gets the focus. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        treeState.setFocusNode(nodeInfo(nodeId));
        fire(TreeNodeClickListener.class, l -> l.treeNodeDoubleClick(new TreeNodeEvent(this, parentId, nodeId)));
    }

    /** The user expands a node whose children are loaded on demand. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        fire(TreeNodeQueryListener.class, l -> l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId)));
    }
}
