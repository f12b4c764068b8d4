package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The voucher-building configuration of one source bill (or event class): its organisation fields
 * and the business fields its templates read.
 */
public class DapConfig {
    /**
     * The key fields are final, while the collections are handed out live so that callers fill
     * them in place.
     */
    private final String entityKey;
    private final long eventClassId;
    private final List<String> bizOrgFields = new ArrayList<>();
    /**
     * Keeps insertion order and drops duplicate fields, unlike bizOrgFields.
     */
    private final Set<String> bizFields = new LinkedHashSet<>();

    public DapConfig(String entityKey, long eventClassId) {
        this.entityKey = entityKey;
        this.eventClassId = eventClassId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public List<String> getBizOrgFields() {
        return bizOrgFields;
    }

    public Set<String> getBizFields() {
        return bizFields;
    }
}
