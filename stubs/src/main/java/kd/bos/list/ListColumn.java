// Stand-in for the host platform's bill list column: one field of the listed entity.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean hyperlink;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }
}
