// Stand-in for the host platform's designer field: its id, key and edit style.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
    private String id;
    private String key;
    private int editStyle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
