// Stand-in for the host platform's conversion-rule condition: a formula plus filter rows, kept as JSON text.
package kd.bos.entity.botp;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
    private static final long serialVersionUID = 1L;
    private String filterString;

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /** The filter rows of filterString; an empty condition when there is none. */
    @JSONField(serialize = false, deserialize = false)
    public FilterCondition getFilterCondition() {
        if (filterString == null || filterString.trim().isEmpty()) {
            return new FilterCondition();
        }
        return SerializationUtils.fromJsonString(filterString, FilterCondition.class);
    }

    @JSONField(serialize = false, deserialize = false)
    public void setFilterCondition(FilterCondition condition) {
        this.filterString = condition == null ? null : SerializationUtils.toJsonString(condition);
    }
}
