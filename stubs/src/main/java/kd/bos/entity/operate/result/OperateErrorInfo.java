// Stand-in for the host platform's error of an operation on one data entity: its pk and message.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements Serializable, IOperateInfo {
    private static final long serialVersionUID = 1L;
    private Object pkValue;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
