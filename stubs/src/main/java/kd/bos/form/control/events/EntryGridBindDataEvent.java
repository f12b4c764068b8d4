// Stand-in for the host platform's event of an entry grid binding the rows of its shown page.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<RowDataEntity> rows;
    private final Map<String, Object> data = new HashMap<>();

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    /** What is sent to the client; "rows" holds the values of each row. */
    public Map<String, Object> getData() {
        return data;
    }
}
