/*
 * A date column with a date property and a plain field editor.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 日期列
 */
public class DateElement extends Element {

    private static final long serialVersionUID = 1L;

    public DateElement(String name, String caption, String entryKey) {
        super(name, caption, entryKey);
    }

    @Override
    protected DynamicProperty newProperty() {
        // DateProp holds a date only; DateTimeElement covers date and time.
        return new DateProp();
    }

    @Override
    protected Control newControl() {
        return new FieldEdit();
    }

    @Override
    protected String getType() {
        return "date";
    }
}
