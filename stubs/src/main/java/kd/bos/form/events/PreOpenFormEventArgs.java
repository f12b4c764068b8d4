// Stand-in for the host platform's event before a form opens.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final kd.bos.form.FormShowParameter formShowParameter;
    private boolean cancel;

    public PreOpenFormEventArgs(Object source, kd.bos.form.FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private String cancelMessage;

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
