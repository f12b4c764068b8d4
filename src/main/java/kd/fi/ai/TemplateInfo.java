/*
 * Lists one voucher template together with the voucher type it links to. It holds the template's
 * id, number, name and stored fxml text, and the voucher type's id, number and name.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * A voucher template as a template connection lists it, with the voucher type it links to.
 */
public class TemplateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The ids use boxed Long, so a template that was never filled in reads null here and in vchid,
     * not 0.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * This holds the template text that VCHTemplate.deserializeFromString parses back into a
     * VCHTemplate.
     */
    private String fxml;
    private Long vchid;
    private String vchnumber;
    private String vchname;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFxml() {
        return fxml;
    }

    public void setFxml(String fxml) {
        this.fxml = fxml;
    }

    public Long getVchid() {
        return vchid;
    }

    public void setVchid(Long vchid) {
        this.vchid = vchid;
    }

    public String getVchnumber() {
        return vchnumber;
    }

    public void setVchnumber(String vchnumber) {
        this.vchnumber = vchnumber;
    }

    public String getVchname() {
        return vchname;
    }

    public void setVchname(String vchname) {
        this.vchname = vchname;
    }
}
