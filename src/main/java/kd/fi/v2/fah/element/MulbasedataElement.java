/*
 * A multi-select base-data column. Its property gets a newly built row type modelled on the given
 * itemType: reference fields point to baseEntityId and all other fields become long values. The
 * front-end column carries baseEntityId as well.
 */
package kd.fi.v2.fah.element;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;

/**
 * 多选基础资料列：每个值一行，行的结构照多选基础资料字段的行类型（itemType），引用 baseEntityId 的数据
 */
public class MulbasedataElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;
    /**
     * Used only as a template; its properties are read, not added to the new row type.
     */
    private final DynamicObjectType itemType;

    public MulbasedataElement(String name, String caption, String baseEntityId, String entryKey, DynamicObjectType itemType) {
        super(name, caption, entryKey);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    @Override
    protected DynamicProperty newProperty() {
        MulBasedataProp prop = new MulBasedataProp();
        prop.setBaseEntityId(baseEntityId);
        // The new row type takes itemType's name and is unsequenced.
        EntryType item = new EntryType(itemType.getName());
        item.setSequenced(false);
        for (IDataEntityProperty p : itemType.getProperties()) {
            DynamicProperty copy;
            // Each reference field of the template is rebuilt to refer to baseEntityId, whatever
            // entity it referred to before.
            if (p instanceof BasedataProp) {
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(baseEntityId);
                copy = ref;
            } else {
                // Every non-reference field becomes a LongProp, whatever its original type.
                copy = new LongProp();
            }
            copy.setName(p.getName());
            item.addProperty(copy);
            // Identity comparison finds the template's primary key and marks its copy as the new
            // row type's key.
            if (p == itemType.getPrimaryKey()) {
                item.setPrimaryKey(copy);
            }
        }
        prop.setItemType(item);
        return prop;
    }

    @Override
    protected Control newControl() {
        return new MulBasedataEdit();
    }

    @Override
    protected String getType() {
        return "mulbasedata";
    }

    @Override
    public Map<String, Object> toColumn() {
        Map<String, Object> column = super.toColumn();
        column.put("baseEntityId", baseEntityId);
        return column;
    }
}
