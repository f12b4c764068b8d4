package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The nodes of an entity's field tree, flat: the entity's node first, every other node naming its
 * parent by id.
 */
public class EntityFieldTreeResult {
    /**
     * The root comes first, and each container is added before its children.
     */
    private final List<TreeNode> nodes = new ArrayList<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Keys of the entity's properties that the tree leaves out as not selectable. */
    private final List<String> nonFields = new ArrayList<>();

    public List<String> getNonFields() {
        return nonFields;
    }
}
