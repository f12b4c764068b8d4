package kd.fi.ai.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.ai.VchReturnData;

/**
 * Keeps the settings of one voucher template row on one entry of the source bill. Each dialog of
 * the row checks its setting with validateDiffEntry against the row's cache, a JSON map from the
 * dialog key ("formid-field") to the source entry its fields come from; the template keeps that
 * map in its page cache with putPageCache and clearPageCache, and passes it to the next dialog as
 * "ai_vchtemplatecachekey".
 */
public class EntityFieldUtil {
    /**
     * Form parameter key under which a dialog receives the row's cache JSON.
     */
    private static final String CacheParam = "ai_vchtemplatecachekey";

    /** The row's entry cache that the dialog was opened with. */
    public static String getCacheValueFromFormParameter(IFormView view) {
        Object value = view.getFormShowParameter().getCustomParam(CacheParam);
        return value == null ? null : value.toString();
    }

    /**
     * Checks a dialog's setting: the source entry fields it names must all be in one entry, and
     * that entry must be the one the row's other settings use. The result carries the setting as
     * JSON, the entry and the dialog key; its status is false, with a message, when the check
     * fails.
     */
    public static VchReturnData validateDiffEntry(Object input, String currentFormId, String entitynumber, String cacheValue) {
        VchReturnData ret = new VchReturnData();
        ret.setFormId(currentFormId);
        // A String is checked as given; any other object is serialized to JSON first.
        String dataStr = input == null || input instanceof String ? (String) input : SerializationUtils.toJsonString(input);
        ret.setDataStr(dataStr);
        ret.setStatus(true);
        Set<String> entries = usedEntries(dataStr, entitynumber);
        // Fields from two or more entries fail at once, before the row's cache is consulted.
        if (entries.size() > 1) {
            ret.setStatus(false);
            ret.setMessage(ResManager.loadKDString("所选字段来自多个分录：%s，请选择同一分录的字段。", "EntityFieldUtil_0",
                    "fi-ai-common", String.join(",", entries)));
            return ret;
        }
        // A setting with no entry fields (header only, or empty) passes and records a null entry.
        String entryName = entries.isEmpty() ? null : entries.iterator().next();
        ret.setEntryName(entryName);
        if (entryName != null) {
            for (Map.Entry<String, String> other : readCache(cacheValue).entrySet()) {
                // The dialog's own earlier entry is ignored, so it may switch entries while no
                // other dialog holds one. Other dialogs with a blank entry never conflict.
                if (!other.getKey().equals(currentFormId) && StringUtils.isNotBlank(other.getValue())
                        && !entryName.equals(other.getValue())) {
                    ret.setStatus(false);
                    ret.setMessage(ResManager.loadKDString("所选字段来自分录%s，与本行其他设置所用的分录%s不一致。", "EntityFieldUtil_1",
                            "fi-ai-common", entryName, other.getValue()));
                    return ret;
                }
            }
        }
        return ret;
    }

    /** Records the entry of a dialog's setting in the row's cache. */
    public static void putPageCache(IPageCache pageCache, String cacheKey, VchReturnData retData) {
        if (retData == null || retData.getFormId() == null) {
            return;
        }
        Map<String, String> cache = readCache(pageCache.get(cacheKey));
        // Overwrites the dialog's earlier entry; the whole map is written back each time.
        cache.put(retData.getFormId(), retData.getEntryName());
        pageCache.put(cacheKey, SerializationUtils.toJsonString(cache));
    }

    /** Forgets the entry of a dialog's setting in the row's cache. */
    public static void clearPageCache(IPageCache pageCache, String cacheKey, VchReturnData retData) {
        if (retData == null || retData.getFormId() == null) {
            return;
        }
        Map<String, String> cache = readCache(pageCache.get(cacheKey));
        cache.remove(retData.getFormId());
        pageCache.put(cacheKey, SerializationUtils.toJsonString(cache));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> readCache(String cacheValue) {
        Map<String, String> cache = new HashMap<String, String>();
        if (StringUtils.isNotBlank(cacheValue)) {
            // A blank cache reads as an empty map; the values are taken as entry names.
            cache.putAll(SerializationUtils.fromJsonString(cacheValue, Map.class));
        }
        return cache;
    }

    /** The entries of the source entity whose fields ("entry.field") the setting names. */
    private static Set<String> usedEntries(String dataStr, String entitynumber) {
        // Sorted, so a message lists the entries in the same order every time.
        Set<String> entries = new TreeSet<String>();
        if (StringUtils.isBlank(dataStr) || StringUtils.isBlank(entitynumber)) {
            return entries;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(entitynumber);
        } catch (IllegalArgumentException e) {
            // an event class or an entity without metadata: nothing to compare
            return entries;
        }
        for (EntryType entry : type.getEntryTypes()) {
            // An entry name counts only when followed by "." and a word character and not preceded
            // by a word character or dot. "entryentity.qty" counts; "xentryentity.qty" and
            // "org.entryentity.x" do not.
            if (Pattern.compile("(?<![\\w.])" + Pattern.quote(entry.getName()) + "\\.\\w").matcher(dataStr).find()) {
                entries.add(entry.getName());
            }
        }
        return entries;
    }
}
