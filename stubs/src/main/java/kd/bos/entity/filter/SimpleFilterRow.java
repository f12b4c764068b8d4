// Stand-in for the host platform's filter row: field, compare operator (=, <>, >, >=, <, <=, like) and values;
// rows are joined by "and" unless a row's logic says "or".
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private String compareType;
    private List<String> value = new ArrayList<>();
    private String logic;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, String... values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value.addAll(java.util.Arrays.asList(values));
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
