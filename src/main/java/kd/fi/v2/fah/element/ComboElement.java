/*
 * A drop-down column whose options are copied from the combo field refFieldNum of entity
 * refEntity. The options are looked up from the entity metadata each time a property or column is
 * built, so they follow that field's current option list.
 */
package kd.fi.v2.fah.element;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;

/**
 * 下拉列表列：选项取自实体 refEntity 的下拉字段 refFieldNum
 */
public class ComboElement extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Both names are used only for looking up the source combo field in refProp.
     */
    protected final String refEntity;
    protected final String refFieldNum;

    public ComboElement(String name, String caption, String entryKey, String refEntity, String refFieldNum, boolean mustInput) {
        super(name, caption, entryKey, mustInput, 0);
        this.refEntity = refEntity;
        this.refFieldNum = refFieldNum;
    }

    /**
     * @param defaultValue 新行的默认值
     * @param enable       是否可编辑
     */
    public ComboElement(String name, String caption, String entryKey, String refEntity, String refFieldNum, boolean mustInput,
            String defaultValue, boolean enable) {
        // Chains to the six-argument constructor, then sets the default and whether the column is
        // editable.
        this(name, caption, entryKey, refEntity, refFieldNum, mustInput);
        this.defaultValue = defaultValue;
        this.enable = enable;
    }

    /**
     * @param visible 是否可见
     */
    public ComboElement(String name, String caption, String entryKey, String refEntity, String refFieldNum, boolean mustInput,
            String defaultValue, boolean enable, boolean visible) {
        // Chains to the eight-argument constructor and adds visibility.
        this(name, caption, entryKey, refEntity, refFieldNum, mustInput, defaultValue, enable);
        this.visible = visible;
    }

    /**
     * Remains null when the six-argument constructor is used, so such columns get no default
     * value.
     */
    private String defaultValue;

    @Override
    protected DynamicProperty newProperty() {
        ComboProp prop = new ComboProp();
        // The source field's items are copied into a fresh ComboProp on every call.
        prop.getItems().addAll(refProp().getItems());
        prop.setDefaultValue(defaultValue);
        return prop;
    }

    private ComboProp refProp() {
        // If the field is missing or not a combo, instanceof is false and an empty ComboProp is
        // returned, so the column has no options instead of failing.
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(refEntity).getProperty(refFieldNum);
        return prop instanceof ComboProp ? (ComboProp) prop : new ComboProp();
    }

    @Override
    protected Control newControl() {
        return new ComboEdit();
    }

    @Override
    protected String getType() {
        return "combo";
    }

    @Override
    public Map<String, Object> toColumn() {
        Map<String, Object> column = super.toColumn();
        // The options are sent to the front end as well, read again from the metadata.
        column.put("items", refProp().getItems());
        return column;
    }
}
