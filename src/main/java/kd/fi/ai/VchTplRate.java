/*
 * Serializable holder of four string settings for an entry's exchange rate: source type, fixed
 * value, expression and name. The getters and setters pass values through without checks, so any
 * field may be null.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * The exchange-rate setting of a template entry: a fixed rate or a rate field.
 */
public class VchTplRate implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sourcetype;
    private String fix;
    private String exp;
    private String name;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getFix() {
        return fix;
    }

    public void setFix(String fix) {
        this.fix = fix;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
