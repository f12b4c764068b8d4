// Stand-in for the host platform's upload event: the urls of the uploaded files.
package kd.bos.form.control.events;

public class UploadEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
