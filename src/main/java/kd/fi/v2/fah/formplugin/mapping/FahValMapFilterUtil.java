/*
 * Static helpers that narrow F7 lookups in the value-mapping entry grid. The page cache holds
 * Base64-serialized maps keyed by field key: assist group ids, account table ids, value-set ids
 * and basedata type ids. registerListener attaches a form's listener to the focused field when its
 * key appears in one of those maps or starts with "cashflow_". beforeF7Select, called for such a
 * field, adds filters by checking the rules in a fixed order and stopping at the first match.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 价值映射-基础资料设置取值方式工具类
 *
 */
public class FahValMapFilterUtil {
    /**
     * 注册监听
     */
    public static void registerListener(IFormView view, IPageCache pageCache, BeforeF7SelectListener beforeF7SelectListener) {
        // 分录
        EntryGrid entryGrid = view.getControl("entryentity");
        // No listener is attached until the assist, account and value-set maps have all been
        // cached.
        if (pageCache.get("assistMap") == null || pageCache.get("accountMap") == null || pageCache.get("fahValueSetMap") == null) {
            return;
        }
        HashMap<String, Long> assistMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("assistMap"));
        HashMap<String, Long> accountMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("accountMap"));
        HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("fahValueSetMap"));
        HashMap<String, String> basedataForF7Map = (HashMap<String, String>) SerializationUtils.deSerializeFromBase64(pageCache.get("basedataForF7Map"));
        // Only the grid field that currently has focus is considered, so one call registers at
        // most one control.
        String selKey = entryGrid.getEntryState().getFocusField();
        if (!StringUtils.isEmpty(selKey) && (assistMap.get(selKey) != null || accountMap.get(selKey) != null || fahValueSetMap.get(selKey) != null || basedataForF7Map.get(selKey) != null || selKey.startsWith("cashflow_"))) {
            BasedataEdit basedataEdit = (BasedataEdit) view.getControl(selKey);
            if (basedataEdit != null) {
                // 添加f7过滤事件
                basedataEdit.addBeforeF7SelectListener(beforeF7SelectListener);
            }
        }
    }

    /**
     * The rules are checked in this order: basedata type, assist group, account table, cashflow
     * prefix, value set. Each matching branch returns, so at most one rule applies. When
     * isForOrgFilter is false, the basedata-type and cashflow rules are skipped and such keys fall
     * through to the later checks.
     */
    public static void beforeF7Select(BeforeF7SelectEvent evt, Long orgID, IPageCache pageCache, boolean isForOrgFilter) {
        ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        String fieldKey = evt.getProperty().getName();
        HashMap<String, Long> assistMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("assistMap"));
        HashMap<String, Long> accountMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("accountMap"));
        HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("fahValueSetMap"));
        HashMap<String, String> basedataForF7Map = (HashMap<String, String>) SerializationUtils.deSerializeFromBase64(pageCache.get("basedataForF7Map"));
        // 通过fieldKey这个字段获取基础资料过滤条件
        String basedataTypeId = basedataForF7Map.get(fieldKey);
        if (null != basedataTypeId && isForOrgFilter) {
            // 添加组织filter
            QFilter baseDataFilter = SysBasePropDataDaoImpl.getBaseDataFilter(basedataTypeId, orgID);
            // getBaseDataFilter can return null. In that case the lookup is left unfiltered, but
            // the method still returns.
            if (null != baseDataFilter) {
                qFilters.add(baseDataFilter);
            }
            // 不在执行之后的语句
            return;
        }
        Long assistId = assistMap.get(fieldKey);
        if (assistId != null) {
            // 修改辅助资料过滤条件
            list.setFormId("bos_listf7");
            list.setShowFilter(false);
            // 设置辅助资料分组id作为过滤条件
            QFilter qFilter = new QFilter("group.id", "=", assistId);
            qFilters.add(qFilter);
            // 添加组织过滤条件
            if (isForOrgFilter) {
                QFilter assistantDataFilter = SysBasePropDataDaoImpl.getAssistantDataFilter(assistId, orgID);
                qFilters.add(assistantDataFilter);
            }
            return;
        }

        // 科目表过滤
        Object accountTableId = accountMap.get(fieldKey);
        if (accountTableId != null) {
            // Restricts the lookup to accounts of the mapped account table. The org filter for
            // "bd_accountview" is added when requested.
            QFilter qFilter = new QFilter("accounttable.id", "=", accountTableId);
            qFilters.add(qFilter);
            // 添加组织filter
            if (isForOrgFilter) {
                QFilter baseDataFilter = SysBasePropDataDaoImpl.getBaseDataFilter("bd_accountview", orgID);
                if (null != baseDataFilter) {
                    qFilters.add(baseDataFilter);
                }
            }
            return;
        }

        if (fieldKey.startsWith("cashflow_") && isForOrgFilter) {
            // 添加组织filter
            QFilter baseDataFilter = SysBasePropDataDaoImpl.getBaseDataFilter("gl_cashflowitem", orgID);
            if (null != baseDataFilter) {
                qFilters.add(baseDataFilter);
            }
            return;
        }

        Object fahValueSetId = fahValueSetMap.get(fieldKey);
        if (fahValueSetId != null) {

            // 核算价值值集 增加默认的过滤条件
            QFilter qFilter = new QFilter("valuesettypeid.id", "=", fahValueSetId);
            qFilter.and(new QFilter("enable", "=", "1"));
            // 获取当天生效的
            LocalDateTime now = LocalDate.now().atTime(0, 0, 0, 0);
            // Today's midnight is taken in the system default time zone, so the day boundary
            // follows the server's zone.
            Date currentDate = Date.from(now.atZone(ZoneId.systemDefault()).toInstant());
            QFilter effectDateFilter = new QFilter("effectdate", "is null", null).or(new QFilter("effectdate", "<=", currentDate));
            QFilter expireDateFilter = new QFilter("expiredate", "is null", null).or(new QFilter("expiredate", ">=", currentDate));
            qFilters.add(qFilter.and(effectDateFilter.and(expireDateFilter)));
        }
    }
}
