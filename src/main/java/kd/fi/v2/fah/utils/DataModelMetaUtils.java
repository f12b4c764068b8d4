/*
 * Builds a runtime entity type for a data model so that its data can be held in dynamic objects.
 * The main type is named by the model number and gets a Long id primary key; each field group is
 * then walked in order. Groups under the entry root become an entry type, attached to the main
 * type through an EntryProp named by the group's own code and with its own Long id. Fields of all
 * other groups become header properties. Field data types map to platform property kinds, with
 * text as the fallback.
 */
package kd.fi.v2.fah.utils;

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
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/**
 * 数据模型的动态实体：实体名为数据模型编码；数据分录（entry）下的每个分组是一个分录（以分组编码命名），
 * 其余分组（系统字段、数据头、自定义分组）的字段是表头字段。
 */
public class DataModelMetaUtils {

    public static MainEntityType getEntityTypeForDyn(DynamicObject dataModel, DataModelCfg cfg) {
        MainEntityType type = new MainEntityType(dataModel.getString("number"));
        Object name = dataModel.get("name");
        // With no model name, the display name falls back to the model number.
        type.setDisplayName(new LocaleString(name == null ? type.getName() : name.toString()));
        type.setPrimaryKey(addProp(type, "id", null, new LongProp()));
        // Without a config the type has only its id property.
        if (cfg == null) {
            return type;
        }
        for (DataModelFieldCollection group : cfg) {
            EntityType owner = type;
            // Only the root segment is tested, so a nested group such as entry|lines|tax also
            // becomes its own entry, named by its last segment and attached directly to the main
            // type.
            if (DefaultDataFieldGroupEnum.ENTRY.getKey().equals(DataModelUtils.getRootNumber(group.getNumber()))) {
                String entryName = DataModelUtils.getNumber(group.getNumber());
                EntryType entry = new EntryType(entryName);
                entry.setDisplayName(new LocaleString(group.getName() == null ? entryName : group.getName()));
                entry.setPrimaryKey(addProp(entry, "id", null, new LongProp()));
                entry.setParent(type);
                EntryProp prop = new EntryProp();
                prop.setItemType(entry);
                addProp(type, entryName, group.getName(), prop);
                owner = entry;
            }
            for (DataModelFieldCfg field : group) {
                addProp(owner, field.getNumber(), field.getName(), fieldProp(field));
            }
        }
        return type;
    }

    private static DynamicProperty fieldProp(DataModelFieldCfg field) {
        DataValueTypeEnum dataType = field.getDataType();
        // A field with no data type is stored as text, the same as any type the switch does not
        // list.
        if (dataType == null) {
            return new TextProp();
        }
        switch (dataType) {
            case Decimal:
                return new DecimalProp();
            case Date:
                return new DateProp();
            case Bool:
                return new BooleanProp();
            case BaseProp:
                return new BasedataProp();
            case AssistProp:
                return new AssistantProp();
            default:
                return new TextProp();
        }
    }

    private static DynamicProperty addProp(EntityType type, String name, String caption, DynamicProperty prop) {
        prop.setName(name);
        // Blank captions are skipped, so the property gets no display name rather than an empty
        // one.
        if (caption != null && !caption.trim().isEmpty()) {
            prop.setDisplayName(new LocaleString(caption));
        }
        type.addProperty(prop);
        return prop;
    }
}
