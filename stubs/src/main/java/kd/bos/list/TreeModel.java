// Stand-in for the host platform's model of a tree list's tree: how its nodes are shown.
package kd.bos.list;

public class TreeModel {
    private String textFormat;

    public String getTextFormat() {
        return textFormat;
    }

    /** The text of a node, e.g. "{name} ({code})". */
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }
}
