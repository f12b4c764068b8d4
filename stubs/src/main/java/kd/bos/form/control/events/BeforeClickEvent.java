// Stand-in for the host platform's event before a control click.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
