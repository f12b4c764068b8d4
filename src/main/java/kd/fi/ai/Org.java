/*
 * Carries an organisation's id and name for voucher building, through plain getters and setters.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * 组织：凭证生成取数用到的组织信息
 */
public class Org implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
