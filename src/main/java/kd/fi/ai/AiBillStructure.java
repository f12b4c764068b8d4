package kd.fi.ai;

import java.io.Serializable;

/**
 * One field of a bill's structure as an event model takes it: its number and name, its data type
 * (see AiFiledTypeEnum) and schema (the referenced entity or assistant type), whether it must be
 * filled, and the group it belongs to (its own number for a header field, the entry's number for
 * an entry field).
 */
public class AiBillStructure implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    /**
     * The accessors keep the underscores, so the bean properties are "data_type" and
     * "data_schema"; renaming them renames the properties.
     */
    private String data_type;
    private String data_schema;
    /**
     * A Boolean, so it can be null as well as true or false; unboxing a null value throws
     * NullPointerException.
     */
    private Boolean required;
    private String groupNumber;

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

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getData_schema() {
        return data_schema;
    }

    public void setData_schema(String data_schema) {
        this.data_schema = data_schema;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }
}
