/*
 * Builds and queries the expression editor's field tree. buildTree sets up an
 * EntityFieldTreeOption and has EntityTreeUtil turn the resulting nodes into a tree.
 * buildSimpleTree and buildSimpleLevelTree rebuild that full tree on every call and return just
 * one level, giving each expandable node an empty child list. tranExpression and searchTree work
 * on a tree built earlier: the first maps node ids to texts to rewrite an expression, the second
 * prunes it to the matching branches. A node without a parent id is the root and is never treated
 * as a variable.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.fi.ai.ExpressionType;

/**
 * 表达式编辑器的字段树：完整树（缓存后用于翻译和搜索）、只含第一层的简单树及按节点展开的下一层，
 * 以及按字段树翻译表达式。节点id即表达式中的变量（见 EntityTreeUtil）。
 * The fieldKey argument names the template field the expression is edited for; the tree does not
 * depend on it.
 */
public class BuildTree {

    // 字符串常量原样保留，其余标识符（可带"."）按字段树翻译
    private static final Pattern VARIABLE = Pattern.compile("'[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    /** 事件模型按id取动态实体，单据按编码取实体 */
    public static MainEntityType getMainType(String isEvent, String id) {
        // Any value other than "true" (case-insensitive), including null, is treated as a bill
        // entity number.
        if (Boolean.parseBoolean(isEvent)) {
            return AiEventMetaUtil.getEntityType(Long.valueOf(id));
        }
        return EntityMetadataCache.getDataEntityType(id);
    }

    public static TreeNode buildTree(MainEntityType entityType, String fieldKey, ExpressionType exprType, boolean readChild,
                                     Class<?> propClass, boolean includeId) {
        // The shorter overload always lists base data properties.
        return buildTree(entityType, fieldKey, exprType, readChild, propClass, includeId, true);
    }

    /**
     * @param readBasedataProps 基础资料字段下是否列出其属性
     */
    public static TreeNode buildTree(MainEntityType entityType, String fieldKey, ExpressionType exprType, boolean readChild,
                                     Class<?> propClass, boolean includeId, boolean readBasedataProps) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setExprType(exprType);
        option.setReadEntryEntity(readChild);
        option.setFieldType(propClass);
        option.setIncludeID(includeId);
        option.setReadBasedataProps(readBasedataProps);
        return EntityTreeUtil.buildBillTree(EntityTreeUtil.getEntityFieldNodes(option).getNodes());
    }

    /** 根节点及第一层节点；分录、基础资料节点的子节点留待展开时加载 */
    public static TreeNode buildSimpleTree(MainEntityType entityType, String fieldKey, ExpressionType exprType, boolean readChild,
                                           Class<?> propClass, boolean includeId) {
        TreeNode root = buildTree(entityType, fieldKey, exprType, readChild, propClass, includeId);
        List<TreeNode> level = new ArrayList<>();
        // A root with null children yields an empty first level.
        for (TreeNode child : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
            level.add(folded(child));
        }
        root.setChildren(level);
        // The root is marked opened so that its first level shows at once.
        root.setIsOpened(true);
        return root;
    }

    /** 展开节点 nodeId 时加载的下一层节点 */
    public static List<TreeNode> buildSimpleLevelTree(MainEntityType entityType, String fieldKey, ExpressionType exprType, boolean readChild,
                                                      Class<?> propClass, boolean includeId, String nodeId) {
        // The full tree is rebuilt for each expansion; an unknown nodeId or a leaf yields an empty
        // list.
        TreeNode node = buildTree(entityType, fieldKey, exprType, readChild, propClass, includeId).getTreeNode(nodeId);
        List<TreeNode> level = new ArrayList<>();
        if (node != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                level.add(folded(child));
            }
        }
        return level;
    }

    private static TreeNode folded(TreeNode node) {
        // The copy keeps only parent id, id and text; the real children are dropped.
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        if (node.getChildren() != null) {
            // An empty, non-null child list marks a node whose children are loaded on expansion,
            // while leaves keep null.
            copy.setChildren(new ArrayList<>());
        }
        return copy;
    }

    /**
     * 按字段树（json）把表达式中的变量翻译为字段名称，如 "amount > 100" 译为 "金额 > 100"，
     * "{entryentity.qty}" 译为 "{数量}"；树中没有的标识符及字符串常量原样保留。
     */
    public static String tranExpression(String expression, String json) {
        if (StringUtils.isBlank(expression)) {
            // Blank input gives an empty string, not null.
            return "";
        }
        Map<String, String> texts = new HashMap<>();
        if (StringUtils.isNotBlank(json)) {
            // A blank json gives an empty map, so every identifier is written back unchanged.
            collectTexts(SerializationUtils.fromJsonString(json, TreeNode.class), texts);
        }
        StringBuffer sb = new StringBuffer();
        Matcher m = VARIABLE.matcher(expression);
        while (m.find()) {
            // Quoted strings are matched whole, so identifiers inside them are not looked up;
            // identifiers missing from the map are kept as they are.
            String text = texts.get(m.group());
            // quoteReplacement stops a "$" or "\" in a field name from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(text == null ? m.group() : text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void collectTexts(TreeNode node, Map<String, String> texts) {
        // The root, which has no parent id, is left out of the map; if ids repeat, the last node
        // visited wins.
        if (StringUtils.isNotBlank(node.getParentid())) {
            texts.put(node.getId(), node.getText());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collectTexts(c, texts));
        }
    }

    /**
     * 搜索字段树：保留名称或变量包含搜索文本的节点（及其上级节点）；文本为空时返回整棵树。
     */
    public static TreeNode searchTree(String searchText, TreeNode rootNode) {
        if (StringUtils.isBlank(searchText)) {
            // A blank search returns the same instance, not a copy.
            return rootNode;
        }
        // Matching ignores case: the text is trimmed and lowercased here, and contains lowercases
        // each node's text and id.
        TreeNode found = filter(rootNode, searchText.trim().toLowerCase());
        if (found == null) {
            // If filtering drops the start node, a childless copy of it is returned instead of
            // null.
            found = new TreeNode(rootNode.getParentid(), rootNode.getId(), rootNode.getText());
            found.setChildren(new ArrayList<>());
        }
        return found;
    }

    private static TreeNode filter(TreeNode node, String text) {
        boolean hit = StringUtils.isNotBlank(node.getParentid())
                && (contains(node.getText(), text) || contains(node.getId(), text));
        List<TreeNode> children = new ArrayList<>();
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            // Once a node matches, its children are kept whole, without copying or further
            // filtering.
            TreeNode kept = hit ? child : filter(child, text);
            if (kept != null) {
                children.add(kept);
            }
        }
        // Example: searching "qty" keeps the node "entryentity.qty" and its entry ancestor, both
        // opened. A sibling "amount" with no matching descendants returns null and is dropped. The
        // parentless root is always kept, even with no children.
        if (!hit && children.isEmpty() && StringUtils.isNotBlank(node.getParentid())) {
            return null;
        }
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        // Leaves keep null children so they stay leaves rather than looking expandable.
        copy.setChildren(node.getChildren() == null ? null : children);
        copy.setIsOpened(true);
        return copy;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().contains(text);
    }
}
