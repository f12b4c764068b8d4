// Stand-in for the host platform's column of a list's filter container: its field and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
