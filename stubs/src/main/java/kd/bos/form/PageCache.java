// Stand-in for the host platform's page cache reached by page id: the cache of the open page with that id.
package kd.bos.form;

import kd.bos.mvc.form.FormView;

public class PageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = FormView.pageCacheOf(pageId);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
