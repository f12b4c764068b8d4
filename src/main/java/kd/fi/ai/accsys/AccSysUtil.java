/*
 * Static helpers for accounting-system lookups. Each method runs its own QueryServiceHelper query,
 * and the methods share no state. getParentOrgId walks a given org view upward through
 * bos_org_structure, issuing one query per level. getAcctOrgComboItem combines the user's
 * permitted orgs from PermissionServiceHelper with filters on accounting and enabled orgs, and
 * getAcctOrgPkList turns its combo values back into ids. getBookTypeDataPermission and
 * getBookFromAccSys read gl_accountbook: the first collects distinct book types, and the second
 * maps one book into an AccountBookInfo.
 */
package kd.fi.ai.accsys;

import kd.fi.ai.enums.PermissonType;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;

/**
 * 会计核算体系工具
 */
public class AccSysUtil {

    /**
     * 组织在该账簿类型的核算体系中所用的组织视图（主视图）；组织不在任何核算体系中时为 0
     */
    public static Long getMainViewByOrgAndBT(Long orgId, Long bookTypeId) {
        // Only one matching accounting system is read, and the org is matched against any row of
        // its bizorgentry entry.
        DynamicObject accSys = QueryServiceHelper.queryOne("bd_accountingsys", "orgview", new QFilter[] {
                new QFilter("booktype", "=", bookTypeId), new QFilter("bizorgentry.bizacctorg", "=", orgId)});
        // When no system matches, the result is 0L rather than null, so callers must test for
        // zero.
        return accSys == null ? 0L : accSys.getLong("orgview");
    }

    /**
     * 组织视图中各组织的全部上级组织，由近及远；includeSelf 为 true 时先含组织本身
     */
    public static List<Long> getParentOrgId(Long viewId, Set<Long> orgIds, boolean includeSelf) {
        // The result is a list, not a set, so it keeps discovery order while the contains checks
        // below drop repeats. Because contains is linear, cost grows with the square of the number
        // of ancestors found.
        List<Long> parentOrgIds = new ArrayList<>();
        for (Long orgId : orgIds) {
            // With B's parent A and A's parent P, iterating A then B with includeSelf gives [A, P,
            // B]. A and P are not added again when B's walk reaches them, so the order is by first
            // discovery, not strictly nearest-first across orgs.
            if (includeSelf && !parentOrgIds.contains(orgId)) {
                parentOrgIds.add(orgId);
            }
            // visited is fresh for each org and ends the walk if the parent chain loops back to a
            // node already seen, so a cyclic structure cannot loop forever.
            Set<Long> visited = new HashSet<>();
            Long current = orgId;
            while (visited.add(current)) {
                // There is one query per level of the hierarchy. An org missing from the view, or
                // with parent 0, ends the walk, so a root contributes no ancestors.
                DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[] {
                        new QFilter("view", "=", viewId), new QFilter("org", "=", current)});
                if (node == null || node.getLong("parent") == 0L) {
                    break;
                }
                current = node.getLong("parent");
                // An ancestor shared by several orgs appears once, at the position where it was
                // first found.
                if (!parentOrgIds.contains(current)) {
                    parentOrgIds.add(current);
                }
            }
        }
        return parentOrgIds;
    }

    /**
     * 组织账簿所用的账簿类型（不重复，按账簿编码）
     */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
        List<Long> bookTypeIds = new ArrayList<>();
        // Books of all listed orgs come back in one query sorted by book number, so each book
        // type's position is that of its first book in number order.
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
                new QFilter("org", "in", orgIds).toArray(), "number");
        for (DynamicObject book : books) {
            if (!bookTypeIds.contains(book.getLong("bookstype"))) {
                bookTypeIds.add(book.getLong("bookstype"));
            }
        }
        return bookTypeIds;
    }

    /**
     * 用户对实体有该权限项的核算组织（includeDisabled 为 false 时只含启用的），作为下拉项：名称为标题，id 为值
     */
    public static List<ComboItem> getAcctOrgComboItem(String entityNumber, boolean includeDisabled, PermissonType permType) {
        List<ComboItem> items = new ArrayList<>();
        // Asks for the orgs where the current user holds permType's permission item on the entity,
        // within the app fetched from AppMetadataCache.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                AppMetadataCache.getAppInfo("iep").getId(), entityNumber, permType.getPermId());
        QFilter filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
        // When the user holds the item for every org, no id filter is added and all accounting
        // orgs are offered; otherwise only the permitted ids pass.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
        }
        if (!includeDisabled) {
            // enable is compared with the string 1, so with includeDisabled false only enabled
            // orgs remain.
            filter.and(new QFilter("enable", "=", "1"));
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", filter.toArray(), "number")) {
            // Orgs arrive ordered by number. The id is stored as the string combo value, which
            // getAcctOrgPkList parses back with Long.valueOf.
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /**
     * 组织在该账簿类型下的账簿；没有时为 null
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, long bookTypeId) {
        // Only the three fields copied below are selected, and a single book is read for the org
        // and book type pair.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype,accounttable", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        if (book == null) {
            // Callers must handle null when the org has no book of that type.
            return null;
        }
        AccountBookInfo info = new AccountBookInfo();
        info.setOrgId(book.getLong("org"));
        info.setBookTypeId(book.getLong("bookstype"));
        info.setAccountTableId(book.getLong("accounttable"));
        return info;
    }

    /**
     * 有权限的核算组织 id
     */
    public static List<Long> getAcctOrgPkList(String entityNumber, boolean includeDisabled, PermissonType permType) {
        List<Long> orgIds = new ArrayList<>();
        // Reusing the combo query gives this list the same permission, accounting and enable
        // filters, and the same order by org number.
        for (ComboItem item : getAcctOrgComboItem(entityNumber, includeDisabled, permType)) {
            orgIds.add(Long.valueOf(item.getValue()));
        }
        return orgIds;
    }
}
