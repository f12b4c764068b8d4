/*
 * Describes one common assistant item of an account table: its name, number, position and value
 * source, each set and read through a plain getter and setter.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * A common assistant item of an account table: its name and number, its order and where its values come from.
 */
public class CommonAssistItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String comassistname;
    private String comassistnumber;
    /**
     * Because this is a primitive int, it reads 0 until it is set.
     */
    private int seq;
    private String valuesourcetype;
    /**
     * The value is stored as Object with no type check, so a reader must cast it to the type that
     * was stored.
     */
    private Object valuesource;

    public String getComassistname() {
        return comassistname;
    }

    public void setComassistname(String comassistname) {
        this.comassistname = comassistname;
    }

    public String getComassistnumber() {
        return comassistnumber;
    }

    public void setComassistnumber(String comassistnumber) {
        this.comassistnumber = comassistnumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getValuesourcetype() {
        return valuesourcetype;
    }

    public void setValuesourcetype(String valuesourcetype) {
        this.valuesourcetype = valuesourcetype;
    }

    public Object getValuesource() {
        return valuesource;
    }

    public void setValuesource(Object valuesource) {
        this.valuesource = valuesource;
    }
}
