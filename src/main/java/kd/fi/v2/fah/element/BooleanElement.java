/*
 * A checkbox column whose property defaults to true, so new rows start checked.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 复选框列，默认勾选
 */
public class BooleanElement extends Element {

    private static final long serialVersionUID = 1L;

    public BooleanElement(String name, String caption, String entryKey) {
        super(name, caption, entryKey);
    }

    @Override
    protected DynamicProperty newProperty() {
        BooleanProp prop = new BooleanProp();
        // This default applies to new rows of the entry.
        prop.setDefaultValue(Boolean.TRUE);
        return prop;
    }

    @Override
    protected Control newControl() {
        return new FieldEdit();
    }

    @Override
    protected String getType() {
        return "boolean";
    }
}
