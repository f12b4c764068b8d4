// Stand-in for the host platform's event before one import row is brought into a form: the row's source
// data and the import options; a plug-in may cancel the row with a message.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;
    private String cancelMessage;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option == null ? new HashMap<>() : option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
