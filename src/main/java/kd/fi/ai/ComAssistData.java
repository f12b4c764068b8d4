/*
 * Pairs one common assistant field key with its computed value, held as an untyped Object.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * 凭证分录一个通用辅助核算字段（comassist1、comassist2）的取值结果
 */
public class ComAssistData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    /**
     * The value can be of any type, so the reader casts it according to what the producer stored.
     */
    private Object result;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
