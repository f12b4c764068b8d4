/*
 * Gathers the common assistant results of a voucher entry into one set that keeps their insertion
 * order.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 凭证分录的通用辅助核算取值结果集合
 */
public class ComAssistResultDataCol implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * ComAssistData does not override equals or hashCode, so this set compares its members by
     * identity, and two results with the same field key are both kept.
     */
    private Set<ComAssistData> result = new LinkedHashSet<>();

    public Set<ComAssistData> getResult() {
        return result;
    }

    public void setResult(Set<ComAssistData> result) {
        this.result = result;
    }
}
