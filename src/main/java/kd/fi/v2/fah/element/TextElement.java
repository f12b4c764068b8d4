/*
 * A free-text column with a plain field editor and optional required flag and width.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 文本列
 */
public class TextElement extends Element {

    private static final long serialVersionUID = 1L;

    public TextElement(String name, String caption, String entryKey) {
        super(name, caption, entryKey);
    }

    public TextElement(String name, String caption, String entryKey, boolean mustInput) {
        // Width 0 means no width is sent to the front end.
        super(name, caption, entryKey, mustInput, 0);
    }

    public TextElement(String name, String caption, String entryKey, boolean mustInput, int width) {
        // A positive width is sent to the front end; 0 or less is omitted.
        super(name, caption, entryKey, mustInput, width);
    }

    @Override
    protected DynamicProperty newProperty() {
        return new TextProp();
    }

    @Override
    protected Control newControl() {
        return new FieldEdit();
    }

    @Override
    protected String getType() {
        return "text";
    }
}
