/*
 * A multi-select drop-down column. It keeps ComboElement's option lookup for the front-end column
 * but uses a multi-select property.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulComboProp;

/**
 * 多选下拉列表列：值为逗号分隔的选项，选项取自实体 refEntity 的下拉字段 refFieldNum
 */
public class MulComboElement extends ComboElement {

    private static final long serialVersionUID = 1L;

    public MulComboElement(String name, String caption, String entryKey, String refEntity, String refFieldNum, boolean mustInput) {
        super(name, caption, entryKey, refEntity, refFieldNum, mustInput);
    }

    @Override
    protected DynamicProperty newProperty() {
        // A plain MulComboProp replaces ComboElement's property, so no items are copied into it
        // and no default is set; the options still reach the front end through toColumn.
        return new MulComboProp();
    }

    @Override
    protected String getType() {
        return "mulcombo";
    }
}
