// Stand-in for the host platform's column of a bill list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setHyperlink(boolean hyperlink);

    boolean isHyperlink();
}
