// Stand-in for the host platform's web API result.
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private String errorCode;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.message = message;
        r.errorCode = "1";
        return r;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = fail(message);
        r.errorCode = errorCode;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
