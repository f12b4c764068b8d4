/*
 * Lists base-data entity numbers that have no form design row, querying the meta database once per
 * page and serving later calls for the same pageId from the page cache as JSON.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.PageCache;

/**
 * 会计事件模型编辑界面的帮助类
 */
public class AiEventClassEditUtil {

    /**
     * 页面缓存中结果的键
     */
    private static final String CACHE_KEY = "basedataWithoutExt";

    /**
     * 没有表单设计元数据（不能打开、扩展）的基础资料实体编码，基础资料选择时排除；同一页面只查询一次，结果随页面缓存释放
     */
    public static List<String> getBasedataInfoWithoutExt(String pageId) {
        PageCache cache = new PageCache(pageId);
        String cached = cache.get(CACHE_KEY);
        // Any cached value, even an empty JSON list, skips the database query; only an absent key
        // triggers it.
        if (cached != null) {
            return SerializationUtils.fromJsonStringToList(cached, String.class);
        }
        // An entity counts as having no design when its fid matches no fnumber in
        // t_meta_formdesign.
        List<String> numbers = DB.query(DBRoute.meta,
                "select fid from t_meta_mainentityinfo where fmodeltype = ? and fid not in (select fnumber from t_meta_formdesign)",
                new Object[] {"BaseFormModel"}, rs -> {
                    List<String> result = new ArrayList<>();
                    while (rs.next()) {
                        result.add(rs.getString("fid"));
                    }
                    return result;
                });
        cache.put(CACHE_KEY, SerializationUtils.toJsonString(numbers));
        return numbers;
    }
}
