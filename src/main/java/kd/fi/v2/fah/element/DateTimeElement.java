/*
 * A date-and-time column with a date-time property and a plain field editor.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 日期时间列
 */
public class DateTimeElement extends Element {

    private static final long serialVersionUID = 1L;

    public DateTimeElement(String name, String caption, String entryKey) {
        super(name, caption, entryKey);
    }

    @Override
    protected DynamicProperty newProperty() {
        // DateTimeProp keeps the time part that DateProp does not.
        return new DateTimeProp();
    }

    @Override
    protected Control newControl() {
        return new FieldEdit();
    }

    @Override
    protected String getType() {
        return "datetime";
    }
}
