// Stand-in for the host platform's search box entry.
package kd.bos.form.control.events;

public class SearchEnterEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
