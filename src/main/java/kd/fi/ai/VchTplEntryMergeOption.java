package kd.fi.ai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the entries of a voucher are merged: each option by its key, with whether it is chosen.
 */
public class VchTplEntryMergeOption extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * The keys of the chosen options, joined with ','.
     */
    @Override
    public String toString() {
        StringBuilder desc = new StringBuilder();
        for (Map.Entry<String, Object> option : entrySet()) {
            // A value counts as chosen when it is Boolean true or its text is "true", so a string
            // "true" counts too; null gives "null" and does not.
            if (!Boolean.TRUE.equals(option.getValue()) && !"true".equals(String.valueOf(option.getValue()))) {
                continue;
            }
            // The comma goes only between keys, so when no option is chosen the result is an empty
            // string.
            if (desc.length() > 0) {
                desc.append(',');
            }
            desc.append(option.getKey());
        }
        return desc.toString();
    }
}
