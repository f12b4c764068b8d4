/*
 * Turns an entity's field nodes, built by EntityTreeUtil with the given options, into filter-grid
 * column maps keyed "fieldName" and "caption". Only nodes with a parent and a null child list
 * become columns.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体的过滤网格列：每个可过滤字段一列，fieldName 为字段变量（"field"、"entry.field"、"org.number"），caption 为名称。
 */
public class DapEntityTypeUtil {

    /** 全部列：含分录字段及基础资料字段的属性 */
    public static List<Map<String, Object>> getFilterColumnsAll(MainEntityType entityType) {
        // Both base data properties and entry fields are included.
        return getFilterColumns(entityType, true, true);
    }

    /**
     * @param readBasedataProps 是否列出基础资料字段的属性
     * @param readEntry         是否包含分录字段
     */
    public static List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean readBasedataProps, boolean readEntry) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setReadEntryEntity(readEntry);
        option.setReadBasedataProps(readBasedataProps);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (TreeNode node : EntityTreeUtil.getEntityFieldNodes(option).getNodes()) {
            // 只取字段节点，分录和实体本身的节点不是列
            if (node.getChildren() == null && node.getParentid() != null && !node.getParentid().isEmpty()) {
                // Each column map holds exactly these two keys, hence the capacity of 2.
                Map<String, Object> column = new HashMap<>(2);
                column.put("fieldName", node.getId());
                column.put("caption", node.getText());
                columns.add(column);
            }
        }
        return columns;
    }
}
