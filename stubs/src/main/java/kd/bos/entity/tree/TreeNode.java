// Stand-in for the host platform's tree node: id, parent id, text and children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean leaf;
    private boolean expend;
    private String type;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    /** Adds a child at the index among the children. */
    public void addChild(int index, TreeNode child) {
        addChild(child);
        getChildren().remove(child);
        getChildren().add(index, child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** This node or a descendant with the id within the given number of levels below this node, or null. */
    public TreeNode getTreeNode(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        for (TreeNode c : level <= 0 || children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode found = c.getTreeNode(nodeId, level - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** This node or a descendant with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        for (TreeNode c : children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode found = c.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String longNumber;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
