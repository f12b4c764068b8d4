// Stand-in for the host platform's paging information of an entry: the first row of the shown page.
package kd.bos.dataentity.entity;

public class EntryInfo {
    private final int startRowIndex;
    private final int pageSize;

    public EntryInfo(int startRowIndex, int pageSize) {
        this.startRowIndex = startRowIndex;
        this.pageSize = pageSize;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }
}
