/*
 * Immutable, serializable holder for one validation error on external data, keeping the data id,
 * model field id and message as given to the constructor.
 */
package kd.fi.v2.fah.validator;

import java.io.Serializable;

/**
 * 外部数据的一条校验错误：数据id、字段id（模型字段）和提示
 */
public class MsgInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long dataId;
    private final Long fieldId;
    private final String msg;

    public MsgInfo(Long dataId, Long fieldId, String msg) {
        this.dataId = dataId;
        this.fieldId = fieldId;
        this.msg = msg;
    }

    public Long getDataId() {
        return dataId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public String getMsg() {
        return msg;
    }
}
