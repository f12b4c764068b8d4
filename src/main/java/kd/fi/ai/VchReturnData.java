package kd.fi.ai;

/**
 * What a template sub-dialog hands back to the template: whether its setting passed the check,
 * the message when it did not, the entry of the source bill its fields come from, the setting
 * itself as JSON, and the dialog key ("formid-field") that made it.
 */
public class VchReturnData {
    /**
     * Defaults to false, so a return whose status is never set reads as a failed check.
     */
    private boolean status;
    private String message;
    private String entryName;
    /**
     * The setting as JSON text; it stays null until set.
     */
    private String dataStr;
    private String formId;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
