/*
 * Helpers for the intelligent accounting platform: a signed digit check, plus building and
 * trimming drop-down items for the fields of a source entity. buildPropComboItems walks the header
 * and, when asked, each entry through addBasedataFields. That method may descend one level into a
 * basedata field's own fields. The items whose value repeats are dropped at the end.
 */
package kd.fi.ai.util;

import kd.bos.entity.property.ItemClassProp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;

/**
 * 智能会计平台通用工具
 */
public class DapUtil {

    /**
     * 是否为纯数字（可带负号）
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // A leading minus is skipped only when something follows it. So "-" alone fails on its own
        // character, while "-12" passes. Character.isDigit also accepts non-ASCII digits.
        int start = str.charAt(0) == '-' && str.length() > 1 ? 1 : 0;
        for (int i = start; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 来源实体中引用了 entityIds 内基础资料的字段，作为下拉选项：值为字段路径（分录字段为"分录.字段"，
     * 基础资料的属性为"字段.属性"），标题为各级名称以"."连接。
     * @param addBlank 首项为空选项
     * @param searchSubEntity 查找基础资料字段引用的基础资料（一级）
     * @param searchEntry 查找分录的字段
     */
    public static List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType srcMainEntityType,
            boolean addBlank, boolean searchSubEntity, boolean searchEntry) {
        List<ComboItem> items = new ArrayList<>();
        if (addBlank) {
            items.add(new ComboItem(new LocaleString(), ""));
        }
        String entityName = caption(srcMainEntityType);
        // Header keys carry no prefix, e.g. key "customer" with title "Bill.Customer". Entry keys
        // start with the entry name, e.g. "entryentity.material" titled "Bill.Entry.Material".
        addBasedataFields(entityIds, srcMainEntityType, "", entityName, searchSubEntity, items);
        if (searchEntry) {
            for (EntryType entry : srcMainEntityType.getEntryTypes()) {
                addBasedataFields(entityIds, entry, entry.getName() + ".", entityName + "." + caption(entry), searchSubEntity, items);
            }
        }
        Set<String> values = new HashSet<>();
        // Keeps the first item for each value, so a field reached twice keeps the title of the
        // path that found it first.
        items.removeIf(item -> !values.add(item.getValue()));
        return items;
    }

    private static void addBasedataFields(Set<String> entityIds, DynamicObjectType type, String keyPrefix, String namePrefix,
            boolean searchSubEntity, List<ComboItem> items) {
        for (IDataEntityProperty prop : type.getProperties()) {
            // Only basedata properties with a non-blank alias are listed or searched into.
            if (!(prop instanceof BasedataProp) || prop.getAlias() == null || prop.getAlias().trim().isEmpty()) {
                continue;
            }
            BasedataProp bdProp = (BasedataProp) prop;
            String key = keyPrefix + prop.getName();
            String name = namePrefix + "." + (prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
            if (entityIds.contains(bdProp.getBaseEntityId())) {
                items.add(new ComboItem(new LocaleString(name), key));
            }
            // The referenced type is searched whether or not the field itself matched. Passing
            // false stops after one level, which gives "customer.group" but nothing deeper.
            if (searchSubEntity && bdProp.getComplexType() != null) {
                addBasedataFields(entityIds, bdProp.getComplexType(), key + ".", name, false, items);
            }
        }
    }

    private static String caption(DynamicObjectType type) {
        LocaleString name = type.getDisplayName();
        return name == null || name.toString().isEmpty() ? type.getName() : name.toString();
    }

    /**
     * 删除“对象”（多类别基础资料）属性及其下级的下拉项
     */
    public static void removeItemClassPropComboItem(List<ComboItem> items, MainEntityType mainEntityType) {
        if (mainEntityType == null) {
            return;
        }
        for (IDataEntityProperty prop : mainEntityType.getProperties()) {
            if (prop instanceof ItemClassProp) {
                String key = prop.getName();
                // The dot guard removes "obj" and "obj.number" but keeps "objx". Only header
                // properties are checked, and a null item value compares as "null".
                items.removeIf(item -> key.equals(item.getValue()) || String.valueOf(item.getValue()).startsWith(key + "."));
            }
        }
    }
}
