/*
 * A column holding a reference to rows of baseEntityId. It contributes a BasedataProp on the
 * entry, a BasedataEdit control, and adds baseEntityId to the front-end column.
 */
package kd.fi.v2.fah.element;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * 基础资料列，引用 baseEntityId 的数据
 */
public class BaseDataElement extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * The same entity id feeds both the property built in newProperty and the column description
     * in toColumn.
     */
    protected final String baseEntityId;

    public BaseDataElement(String name, String caption, String baseEntityId, String entryKey) {
        super(name, caption, entryKey);
        this.baseEntityId = baseEntityId;
    }

    public BaseDataElement(String name, String caption, String baseEntityId, String entryKey, boolean mustInput, boolean enable) {
        // Element's constructor has no enable parameter, so enable is set after super; width 0
        // means toColumn omits it.
        super(name, caption, entryKey, mustInput, 0);
        this.baseEntityId = baseEntityId;
        this.enable = enable;
    }

    @Override
    protected DynamicProperty newProperty() {
        BasedataProp prop = new BasedataProp();
        // The property must know the referenced entity, or the entry cannot resolve the values it
        // holds.
        prop.setBaseEntityId(baseEntityId);
        return prop;
    }

    @Override
    protected Control newControl() {
        return new BasedataEdit();
    }

    @Override
    protected String getType() {
        return "basedata";
    }

    @Override
    public Map<String, Object> toColumn() {
        Map<String, Object> column = super.toColumn();
        // The column from Element is extended, so key, caption, type and the flags stay as built
        // there.
        column.put("baseEntityId", baseEntityId);
        return column;
    }
}
