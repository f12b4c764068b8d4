/*
 * Holds how one common assistant item of an entry takes its value, with its text descriptions for
 * display. The fields are plain strings plus the CommonAssistItem they belong to, each with a
 * getter and setter. None has an initializer, so every unset field reads null.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * How one common assistant item of an entry takes its value: a bill field, a fixed value or an
 * expression.
 */
public class VchComAssistEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This links the setting to its CommonAssistItem, whose name, number and value source describe
     * the item itself.
     */
    private CommonAssistItem comAssist;
    /**
     * The type is a free string, and nothing here checks it against the other fields.
     */
    private String type;
    private String comAssistItem;
    private String comAssistItemdesc;
    private String comAssistdesc;
    private String comAsst;
    /**
     * The expression and its description in expdesc are stored separately, so changing one does
     * not update the other.
     */
    private String exp;
    private String expdesc;

    public CommonAssistItem getComAssist() {
        return comAssist;
    }

    public void setComAssist(CommonAssistItem comAssist) {
        this.comAssist = comAssist;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComAssistItem() {
        return comAssistItem;
    }

    public void setComAssistItem(String comAssistItem) {
        this.comAssistItem = comAssistItem;
    }

    public String getComAssistItemdesc() {
        return comAssistItemdesc;
    }

    public void setComAssistItemdesc(String comAssistItemdesc) {
        this.comAssistItemdesc = comAssistItemdesc;
    }

    public String getComAssistdesc() {
        return comAssistdesc;
    }

    public void setComAssistdesc(String comAssistdesc) {
        this.comAssistdesc = comAssistdesc;
    }

    public String getComAsst() {
        return comAsst;
    }

    public void setComAsst(String comAsst) {
        this.comAsst = comAsst;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getExpdesc() {
        return expdesc;
    }

    public void setExpdesc(String expdesc) {
        this.expdesc = expdesc;
    }
}
