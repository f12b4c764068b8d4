/*
 * Builds a runtime MainEntityType from an event model record, so the expression and filter tools
 * can treat an event like a bill. Each named row of fieldentryentity becomes a property typed by
 * its field type. An "entry" row instead becomes an EntryType with its own LongProp id key and
 * properties from its entryentity rows, attached to the main type through an EntryProp. Rows with
 * a blank name are skipped at both levels. Nothing is cached, so each call builds a new type from
 * the record as given.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 事件模型（ai_eventclass）的动态实体：模型的每个字段（fieldentryentity）是一个属性，分录类型的字段是一个分录，
 * 其下的字段（entryentity）是分录的属性。字段类型 txt/number/date/boolean/basedata/event/assistant/entry。
 */
public class AiEventMetaUtil {

    /** 按事件模型id取动态实体 */
    public static MainEntityType getEntityType(Long eventClassId) {
        DynamicObject eventClass = BusinessDataServiceHelper.loadSingle(eventClassId, "ai_eventclass");
        return getEntityTypeForDyn(eventClass);
    }

    /** 按事件模型id（查询结果中的值）取动态实体 */
    public static MainEntityType getEntityType(Object eventClassId) {
        // The value is converted through its string form, so a Long, an Integer or a numeric
        // String all work; a non-numeric value throws NumberFormatException.
        return getEntityType(Long.valueOf(String.valueOf(eventClassId)));
    }

    /** 按事件模型数据（可未保存）构建动态实体，实体名为模型编码 */
    public static MainEntityType getEntityTypeForDyn(DynamicObject eventClass) {
        MainEntityType type = new MainEntityType(eventClass.getString("number"));
        type.setDisplayName(new LocaleString(eventClass.getString("name")));
        type.setPrimaryKey(addProp(type, "id", null, new LongProp()));
        for (DynamicObject field : eventClass.getDynamicObjectCollection("fieldentryentity")) {
            String name = field.getString("fieldname");
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // The alias property is checked before it is read, so records whose type lacks it
            // still load, with no caption.
            String caption = field.containsProperty("fieldalias") ? field.getString("fieldalias") : null;
            if ("entry".equals(field.getString("fieldtype"))) {
                EntryType entry = new EntryType(name);
                // The entry's display name falls back to its field name when there is no alias.
                entry.setDisplayName(new LocaleString(caption == null ? name : caption));
                entry.setPrimaryKey(addProp(entry, "id", null, new LongProp()));
                for (DynamicObject entryField : field.getDynamicObjectCollection("entryentity")) {
                    String entryFieldName = entryField.getString("entryfieldname");
                    if (entryFieldName != null && !entryFieldName.trim().isEmpty()) {
                        // Entry fields are added without a caption, so their display names stay
                        // unset.
                        addProp(entry, entryFieldName, null, fieldProp(entryField.getString("entryfieldtype")));
                    }
                }
                // The entry is linked to the main type as its parent before it is attached as a
                // property.
                entry.setParent(type);
                EntryProp prop = new EntryProp();
                prop.setItemType(entry);
                addProp(type, name, caption, prop);
            } else {
                addProp(type, name, caption, fieldProp(field.getString("fieldtype")));
            }
        }
        return type;
    }

    private static DynamicProperty fieldProp(String fieldType) {
        // A null or unknown field type, "txt" included, becomes a text property.
        if (fieldType == null) {
            return new TextProp();
        }
        switch (fieldType) {
            case "number":
                return new DecimalProp();
            case "date":
                return new DateProp();
            case "boolean":
                return new BooleanProp();
            case "basedata":
            // Event fields are typed as base data, like "basedata" fields.
            case "event":
                return new BasedataProp();
            case "assistant":
                return new AssistantProp();
            default:
                return new TextProp();
        }
    }

    private static DynamicProperty addProp(EntityType type, String name, String caption, DynamicProperty prop) {
        prop.setName(name);
        // A blank caption leaves the property's display name untouched.
        if (caption != null && !caption.trim().isEmpty()) {
            prop.setDisplayName(new LocaleString(caption));
        }
        type.addProperty(prop);
        return prop;
    }
}
