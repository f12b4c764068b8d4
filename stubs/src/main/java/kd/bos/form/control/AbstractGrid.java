// Stand-in for the host platform's grid: row, cell and hyperlink clicks, and the selected rows.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    protected int[] selectRows = new int[0];
    protected int focusRow = -1;
    protected String focusField;
    protected int currentPageIndex = 1;

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** The user clicks a row: it becomes the selected and current row. */
    public void rowClick(int row) {
        selectRows = new int[] {row};
        focusRow = row;
        view.getModel().setEntryCurrentRowIndex(key, row);
        fire(RowClickEventListener.class, l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    public void rowDoubleClick(int row) {
        selectRows = new int[] {row};
        focusRow = row;
        fire(RowClickEventListener.class, l -> l.entryRowDoubleClick(new RowClickEvent(this, row)));
    }

    /** The user clicks a cell: its row becomes the current row, as with a row click. */
    public void cellClick(String fieldKey, int row) {
        focusField = fieldKey;
        focusRow = row;
        view.getModel().setEntryCurrentRowIndex(key, row);
        fire(CellClickListener.class, l -> l.cellClick(new CellClickEvent(this, fieldKey, row)));
    }

    public void cellDoubleClick(String fieldKey, int row) {
        fire(CellClickListener.class, l -> l.cellDoubleClick(new CellClickEvent(this, fieldKey, row)));
    }

    public void hyperLinkClick(String fieldName, int row) {
        fire(HyperLinkClickListener.class, l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }

    /** The grid's selection state: the selected rows and the row with the focus (-1 for none). */
    public GridState getEntryState() {
        return new GridState();
    }

    public class GridState {
        public int[] getSelectedRows() {
            return selectRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        /** The grid shows its rows as a list. */
        public EntryViewType getEntryViewType() {
            return EntryViewType.ListView;
        }

        /** The field of the last clicked cell, or null. */
        public String getFocusField() {
            return focusField;
        }

        /** The page the grid shows, from 1. */
        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int pageIndex) {
            currentPageIndex = pageIndex;
        }
    }
}
