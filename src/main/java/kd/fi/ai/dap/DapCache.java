package kd.fi.ai.dap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VCHTemplate;

/**
 * In-process caches of voucher building: the parsed templates by id, and the configurations by
 * source bill and event class.
 */
public class DapCache {
    private static final Map<Long, VCHTemplate> TEMPLATES = new ConcurrentHashMap<>();
    private static final Map<String, DapConfig> CONFIGS = new ConcurrentHashMap<>();

    private static String configKey(String entityKey, long eventClassId) {
        // For example, ("bill", 10) gives "bill#10". The one-argument getter and clearing with a
        // null id both use 0.
        return entityKey + "#" + eventClassId;
    }

    /** The template with this id, parsed from its fxml once. */
    public static VCHTemplate getTemplate(long id, String fxml) {
        // The fxml is parsed only on the first request for an id; a changed fxml for that id is
        // ignored until clearTemplateCache removes the entry.
        return TEMPLATES.computeIfAbsent(id, k -> VCHTemplate.deserializeFromString(fxml, null));
    }

    public static void clearTemplateCache(Long id) {
        TEMPLATES.remove(id);
    }

    public static DapConfig getDapConfigCache(String entityKey) {
        return getDapConfigCache(entityKey, 0L);
    }

    public static DapConfig getDapConfigCache(String entityKey, long eventClassId) {
        // A missing config is created empty and kept, so this never returns null.
        return CONFIGS.computeIfAbsent(configKey(entityKey, eventClassId), k -> new DapConfig(entityKey, eventClassId));
    }

    public static void updateDapConfigCache(String entityKey, long eventClassId, DapConfig config) {
        CONFIGS.put(configKey(entityKey, eventClassId), config);
    }

    public static void clearDapConfigCacheByEntity(String entityKey, Long eventClassId) {
        CONFIGS.remove(configKey(entityKey, eventClassId == null ? 0L : eventClassId));
    }

    public static void clearDapConfigCache() {
        CONFIGS.clear();
    }

    /**
     * Declares the bill fields the template reads outside its entries: the accounting organisation
     * field and the voucher and business date fields.
     */
    public static void loadingBizField(VCHTemplate template, DapConfig config) {
        // A null template or config does nothing.
        if (template == null || config == null) {
            return;
        }
        // Blank settings are skipped, and bizFields is a set, so loading the same template again
        // adds no duplicates.
        for (String field : new String[] {template.getAcctOrgSet(), template.getVchDateSet(), template.getBizDateSet()}) {
            if (StringUtils.isNotBlank(field)) {
                config.getBizFields().add(field);
            }
        }
    }
}
