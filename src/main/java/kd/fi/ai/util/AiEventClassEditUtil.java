package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 会计事件模型编辑界面的帮助类
 */
public class AiEventClassEditUtil {

    /**
     * 按页面缓存的结果
     */
    private static final Map<String, List<String>> PAGE_CACHE = new ConcurrentHashMap<>();

    /**
     * 没有表单设计元数据（不能打开、扩展）的基础资料实体编码，基础资料选择时排除；同一页面只查询一次
     */
    public static List<String> getBasedataInfoWithoutExt(String pageId) {
        // The first call for a page id runs the query, and later calls for that id return the same
        // list. Selects base form model entities with no row in t_meta_formdesign.
        return PAGE_CACHE.computeIfAbsent(pageId, k -> DB.query(DBRoute.meta,
                "select fid from t_meta_mainentityinfo where fmodeltype = ? and fid not in (select fnumber from t_meta_formdesign)",
                new Object[] {"BaseFormModel"}, rs -> {
                    List<String> numbers = new ArrayList<>();
                    while (rs.next()) {
                        numbers.add(rs.getString("fid"));
                    }
                    return numbers;
                }));
    }
}
