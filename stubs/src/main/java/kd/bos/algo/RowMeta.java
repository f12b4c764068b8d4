// Stand-in for the host platform's data set row description: the field names in order.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    /** The index of a field, ignoring case, or -1. */
    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fieldNames));
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }
}
