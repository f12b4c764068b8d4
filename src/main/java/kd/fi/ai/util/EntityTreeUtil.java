package kd.fi.ai.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Field tree of an entity, as the expression editors show it. A node's id is the variable that an
 * expression uses for the field: "field" for a header field, "entry.field" for an entry field,
 * and the basedata field's variable plus "." plus the property for a property of a basedata field
 * ("org.number", "entryentity.material.name"). A node's text is the field's caption; a basedata
 * property's text is prefixed by the basedata field's caption ("组织.编码").
 */
public class EntityTreeUtil {

    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        // The root's parent id is "" and its id is the entity name; an empty parent id marks the
        // root for prune and for the filter columns.
        TreeNode root = new TreeNode("", type.getName(), caption(type.getDisplayName() == null ? null : type.getDisplayName().toString(), type.getName()));
        result.getNodes().add(root);
        addFields(type, root.getId(), "", option, result.getNodes());
        return result;
    }

    /** Links the flat nodes into one tree under the entity's node, dropping containers left without fields. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>();
        for (TreeNode node : nodes) {
            // Copies, so linking leaves the input nodes untouched; only containers get a children
            // list, which is what prune keys on.
            TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
            if (node.getChildren() != null) {
                copy.setChildren(new java.util.ArrayList<>());
            }
            byId.put(node.getId(), copy);
        }
        TreeNode root = null;
        for (TreeNode node : nodes) {
            TreeNode copy = byId.get(node.getId());
            // A node whose parent id matches no node becomes the root only if none was found yet;
            // later such nodes are left out.
            TreeNode parent = byId.get(node.getParentid());
            if (parent == null) {
                root = root == null ? copy : root;
            } else {
                parent.addChild(copy);
            }
        }
        if (root != null) {
            prune(root);
        }
        return root;
    }

    /** Removes container nodes (entries, basedata fields) whose children all went away. */
    private static boolean prune(TreeNode node) {
        if (node.getChildren() == null) {
            return true;
        }
        node.getChildren().removeIf(c -> !prune(c));
        // Returns whether the node stays: leaves always, containers only with a surviving child,
        // and the root even when empty.
        return !node.getChildren().isEmpty() || node.getParentid() == null || node.getParentid().isEmpty();
    }

    private static void addFields(EntityType type, String parentId, String prefix, EntityFieldTreeOption option, List<TreeNode> nodes) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String id = prefix + prop.getName();
            String text = caption(prop.getDisplayName() == null ? null : prop.getDisplayName().toString(), prop.getName());
            // Multi-select basedata fields are never listed.
            if (prop instanceof MulBasedataProp) {
                continue;
            }
            if (prop instanceof EntryProp) {
                // Entries are read only from the main entity, so entries nested in entries never
                // appear.
                if (option.isReadEntryEntity() && type instanceof MainEntityType) {
                    EntryType entry = (EntryType) ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                    TreeNode node = container(parentId, prop.getName(), caption(entry.getDisplayName() == null ? null : entry.getDisplayName().toString(), prop.getName()));
                    nodes.add(node);
                    addFields(entry, node.getId(), prop.getName() + ".", option, nodes);
                }
                continue;
            }
            // seq is always skipped, and id is skipped unless includeID is on. Basedata containers
            // are not filtered by fieldType; only their properties are.
            if ("seq".equals(prop.getName()) || !option.isIncludeID() && "id".equals(prop.getName())) {
                continue;
            }
            if (prop instanceof BasedataProp && option.isReadBasedataProps()) {
                TreeNode node = container(parentId, id, text);
                nodes.add(node);
                DynamicObjectType refType = ((BasedataProp) prop).getComplexType();
                // A basedata field with no complex type stays a container without children, which
                // buildBillTree prunes.
                for (IDataEntityProperty refProp : refType == null ? new java.util.ArrayList<IDataEntityProperty>() : refType.getProperties()) {
                    // Only one level is listed: a property that is itself an entry or a basedata
                    // field is skipped.
                    if (refProp instanceof EntryProp || refProp instanceof BasedataProp
                            || !option.isIncludeID() && "id".equals(refProp.getName()) || !matches(refProp, option)) {
                        continue;
                    }
                    String refText = caption(refProp.getDisplayName() == null ? null : refProp.getDisplayName().toString(), refProp.getName());
                    // Field "org" captioned 组织 with property number captioned 编码 gives id
                    // "org.number" and text "组织.编码". In an entry the id keeps the prefix:
                    // "entryentity.material.name".
                    nodes.add(new TreeNode(id, id + "." + refProp.getName(), text + "." + refText));
                }
                continue;
            }
            if (matches(prop, option)) {
                nodes.add(new TreeNode(parentId, id, text));
            }
        }
    }

    private static boolean matches(IDataEntityProperty prop, EntityFieldTreeOption option) {
        return option.getFieldType() == null || option.getFieldType().isInstance(prop);
    }

    /** A node that holds other nodes (its children list is there even while empty). */
    private static TreeNode container(String parentId, String id, String text) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setChildren(new java.util.ArrayList<>());
        return node;
    }

    private static String caption(String displayName, String name) {
        return displayName == null || displayName.trim().isEmpty() ? name : displayName;
    }
}
