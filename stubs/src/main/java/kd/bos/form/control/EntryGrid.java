// Stand-in for the host platform's entry grid: the grid that shows an entry's rows.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    private boolean splitPage;
    private int pageRow = 100;
    private final java.util.Map<String, Object> columnProperties = new java.util.HashMap<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        listeners.add(listener);
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** Rows of one page when the grid is split into pages. */
    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The user changes the page size. */
    public void setPageRows(int rows) {
        this.pageRow = rows;
    }

    /** The user turns to a page (from 1): a grid that loads its pages itself fetches it. */
    public void setPageIndex(int pageIndex) {
        currentPageIndex = pageIndex;
        onFetchPageData(pageIndex, pageRow);
    }

    /** Loads the rows of a page; a grid holding all its rows has nothing to fetch. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    public void setEntryKey(String entryKey) {
        this.key = entryKey;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** Sets a property of a column, e.g. its tips. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    /** A property a plug-in set on a column, or null. */
    public Object getColumnProperty(String fieldKey, String property) {
        return columnProperties.get(fieldKey + "." + property);
    }

    /** The values a row sends to the client: its properties' values in order (references by pk). */
    public java.util.List<Object> getRowBindValue(kd.bos.form.BindingContext context) {
        java.util.List<Object> values = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : context.getDataEntity().getDataEntityType().getProperties()) {
            Object v = context.getDataEntity().get(p.getName());
            values.add(v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
        }
        return values;
    }

    /**
     * The grid binds the rows of its shown page (all rows, or the first page when split): the bind
     * listeners hear them; returns what is sent to the client.
     */
    public java.util.Map<String, Object> bindData() {
        kd.bos.dataentity.entity.DynamicObjectCollection all = view.getModel().getEntryEntity(key);
        java.util.List<kd.bos.entity.datamodel.RowDataEntity> rows = new java.util.ArrayList<>();
        for (int i = 0; i < all.size() && (!splitPage || i < pageRow); i++) {
            rows.add(new kd.bos.entity.datamodel.RowDataEntity(i, all.get(i)));
        }
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this, rows);
        fire(kd.bos.form.control.events.EntryGridBindDataListener.class, l -> l.entryGridBindData(e));
        return e.getData();
    }
    private final java.util.Map<String, kd.bos.entity.report.CellStyle> cellStyles = new java.util.HashMap<>();

    /** Styles cells of the grid; a later style of the same cell replaces the earlier one. */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle style : styles) {
            cellStyles.put(style.getFieldKey() + "#" + style.getRow(), style);
        }
    }

    /** The style of a cell, or null. */
    public kd.bos.entity.report.CellStyle getCellStyle(String fieldKey, int row) {
        return cellStyles.get(fieldKey + "#" + row);
    }
    private final java.util.Map<Integer, String> rowBackcolors = new java.util.HashMap<>();
    private String focusCell;

    /** Selects rows and puts the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        this.focusRow = focusRow;
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    /** The back colours of rows, by row. */
    public java.util.Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }

    public void focusCell(int row, String fieldKey) {
        focusRow = row;
        focusCell = fieldKey;
    }

    public String getFocusCell() {
        return focusCell;
    }

    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The column editors of the grid. */
    public java.util.List<Control> getItems() {
        return items;
    }
}
