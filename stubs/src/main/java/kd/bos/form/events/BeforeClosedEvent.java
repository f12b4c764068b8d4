// Stand-in for the host platform's event before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCheckDataChange(boolean check) {
    }
}
