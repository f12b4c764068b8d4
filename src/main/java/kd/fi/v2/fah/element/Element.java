/*
 * The base of dynamic columns built on an entry at run time. Each column yields three things from
 * the same name: an entry property, a form control and a column description for the front end.
 * Subclasses supply the kind-specific pieces through newProperty, newControl and getType. The
 * public methods then stamp the shared name and caption onto them. The property name, control key
 * and column key are all this element's name, so they have to agree for the entry, control and
 * front end to refer to the same field.
 */
package kd.fi.v2.fah.element;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 动态字段：分录上按结构生成的一列。
 * 它给出分录实体上的属性（registerEntryProp）、界面上的控件（getControl）和前端列的描述（build）。
 */
public abstract class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used as property name, control key and column key alike.
     */
    protected final String name;
    protected final String caption;
    protected final String entryKey;
    protected boolean mustInput;
    /**
     * A width of 0 or less means no width is sent to the front end.
     */
    protected int width;
    protected boolean enable = true;
    protected boolean visible = true;
    /**
     * 弹性字段的用途：映射结构属性的 fieldusagetype（1 输入，0 输出）
     */
    protected String flexFieldType;

    protected Element(String name, String caption, String entryKey) {
        // Defaults are not required and no width; enable and visible start true from their
        // initialisers.
        this(name, caption, entryKey, false, 0);
    }

    protected Element(String name, String caption, String entryKey, boolean mustInput, int width) {
        this.name = name;
        this.caption = caption;
        this.entryKey = entryKey;
        this.mustInput = mustInput;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getFlexFieldType() {
        return flexFieldType;
    }

    public void setFlexFieldType(String flexFieldType) {
        this.flexFieldType = flexFieldType;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 字段在分录实体上的属性，不入库
     */
    public DynamicProperty createProperty() {
        // The subclass builds the typed property, and name and caption are applied here so every
        // kind gets them the same way.
        DynamicProperty prop = newProperty();
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        return prop;
    }

    protected abstract DynamicProperty newProperty();

    /**
     * 字段的控件
     */
    public Control getControl(IFormView view) {
        Control control = newControl();
        // The key must equal the property name so the control binds to this column's field.
        control.setKey(name);
        control.setView(view);
        return control;
    }

    protected abstract Control newControl();

    /**
     * 前端列的描述
     */
    public Map<String, Object> toColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("key", name);
        column.put("caption", caption);
        column.put("type", getType());
        column.put("mustInput", mustInput);
        column.put("enable", enable);
        column.put("visible", visible);
        // The flex field type is sent only when set.
        if (flexFieldType != null) {
            column.put("flexFieldType", flexFieldType);
        }
        // Width is added only when positive.
        if (width > 0) {
            column.put("width", width);
        }
        return column;
    }

    protected abstract String getType();
}
