// Stand-in for the host platform's result of an operation: success, the pks done, and error messages.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The error messages of the operation. */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
        allErrorInfo.add(new OperateErrorInfo(null, error));
        success = false;
    }

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** The errors of the operation, each with the pk of its data entity (null when not known). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** The errors and validation messages of the operation. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }
}
