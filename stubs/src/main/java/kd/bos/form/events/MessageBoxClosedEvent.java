// Stand-in for the host platform's event of an answered confirm.
package kd.bos.form.events;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final kd.bos.form.MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, kd.bos.form.MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public kd.bos.form.MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
