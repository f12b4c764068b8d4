package kd.fi.ai.cache;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;

/**
 * Hands the source of a template's field tree from form to form: the voucher template passes
 * "event" (the event flag), "build" (the source entity) and "srcMainEntityType" (who builds the
 * tree) to a dialog; the dialog keeps them in its page cache and passes them on to the dialogs it
 * opens.
 */
public class CacheBuildTree {
    /**
     * The same three keys are used in both directions, so a key added here is both cached and
     * passed on.
     */
    private static final String[] Keys = {"event", "build", "srcMainEntityType"};

    /** Keeps the tree source that the form was opened with in its page cache. */
    public static void setPageCache(FormShowParameter parameter, IPageCache pageCache) {
        toCache(Keys, parameter, pageCache);
    }

    /** The same for a dialog opened by another dialog. */
    public static void setPageCacheByType(FormShowParameter parameter, IPageCache pageCache) {
        toCache(Keys, parameter, pageCache);
    }

    /** Passes the tree source in the page cache on to a form about to be shown. */
    public static void setBuild(FormShowParameter parameter, IPageCache pageCache) {
        toParameter(Keys, parameter, pageCache);
    }

    /** The same for a dialog opened by another dialog. */
    public static void setBuildByType(FormShowParameter parameter, IPageCache pageCache) {
        toParameter(Keys, parameter, pageCache);
    }

    private static void toCache(String[] keys, FormShowParameter parameter, IPageCache pageCache) {
        for (String key : keys) {
            Object value = parameter.getCustomParam(key);
            // Parameters that are not set are skipped, so any value already cached under that key
            // stays. Values are stored as text.
            if (value != null) {
                pageCache.put(key, value.toString());
            }
        }
    }

    private static void toParameter(String[] keys, FormShowParameter parameter, IPageCache pageCache) {
        for (String key : keys) {
            String value = pageCache.get(key);
            // Keys missing from the cache are left unset on the form. The value arrives as a
            // string even if it was first set as another type.
            if (value != null) {
                parameter.setCustomParam(key, value);
            }
        }
    }
}
