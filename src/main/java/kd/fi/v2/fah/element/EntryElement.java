/*
 * An entry grid whose columns are given as Element items. registerEntryProp adds each item's
 * property to the entry type. build sends the entry settings and each item's column description to
 * the front end under the entry's key.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * 动态分录：按列元素注册分录属性，并把列下发到前端
 */
public class EntryElement extends Element {

    private static final long serialVersionUID = 1L;

    /**
     * Items must be column elements; an EntryElement among them would throw from newProperty
     * during registerEntryProp.
     */
    private List<Element> items = new ArrayList<>();
    private final boolean showSelChkBox;

    public EntryElement(String name) {
        this(name, false);
    }

    public EntryElement(String name, boolean showSelChkBox) {
        // The name serves as name, caption and entry key at once.
        super(name, name, name);
        this.showSelChkBox = showSelChkBox;
    }

    public EntryElement(String name, boolean showSelChkBox, boolean enable) {
        this(name, showSelChkBox);
        this.enable = enable;
    }

    private boolean splitPage;

    /**
     * 分录分页显示
     */
    public void setSplitPage(boolean splitPage) {
        // Sent to the front end as "splitPage" by build; false unless set.
        this.splitPage = splitPage;
    }

    public List<Element> getItems() {
        // Returns the live list, so callers can change the items in place.
        return items;
    }

    public void setItems(List<Element> items) {
        // The given list is copied, so later changes to it do not affect this entry.
        this.items = new ArrayList<>(items);
    }

    /**
     * 把各列注册为分录实体的属性（已有同名属性的列跳过）
     */
    public void registerEntryProp(EntryType entryType) {
        for (Element item : items) {
            // A column whose name is already a property of the entry type is skipped, so
            // registering twice adds no duplicates.
            if (entryType.getProperty(item.getName()) == null) {
                entryType.addProperty(item.createProperty());
            }
        }
    }

    /**
     * 把分录的列下发到前端
     */
    public void build(IFormView view) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("key", name);
        metadata.put("showSelChkBox", showSelChkBox);
        metadata.put("enable", enable);
        metadata.put("splitPage", splitPage);
        // Columns keep the order of items.
        List<Map<String, Object>> columns = new ArrayList<>(items.size());
        for (Element item : items) {
            columns.add(item.toColumn());
        }
        metadata.put("columns", columns);
        // The metadata is addressed by the entry's name, which is also its control key.
        view.updateControlMetadata(name, metadata);
    }

    @Override
    protected DynamicProperty newProperty() {
        // An entry has no property of its own; only its items do.
        throw new UnsupportedOperationException("an entry is not a column");
    }

    @Override
    protected Control newControl() {
        return new EntryGrid();
    }

    @Override
    protected String getType() {
        return "entry";
    }
}
