/*
 * Finds the ids of ai_accountmaptype records that belong to a set of organisations.
 * getAccountIdsByAllParentOrgId first widens one organisation into itself plus its parents in the
 * main view for a book type, then queries through getAccountId. Separately, getAccountTypeIds
 * lists bd_accounttype ids for one account table, leaving out the types returned by
 * getAccountType.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.bd.consts.AccountType;

public class AccountMapTypeService {

    public static final String FORM_KEY = "ai_accountmaptype";

    /**
     * Returns the ids of ai_accountmaptype records whose org is in orgIds. The HashSet drops
     * duplicates, and the result is an empty set when nothing matches.
     */
    public Set<Long> getAccountId(Collection<Long> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(FORM_KEY,
                "id", new QFilter[]{orgFilter});

        int len = dynamicObjects.length;
        Set<Long> accountmaptypeIdSet = new HashSet<>(len);

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return accountmaptypeIdSet;
        }

        for (int i = 0; i < len; i++) {
            accountmaptypeIdSet.add(dynamicObjects[i].getLong("id"));
        }
        return accountmaptypeIdSet;
    }

    public Set<Long> getAccountIdsByAllParentOrgId(Long orgId, Long bookTypeId,
            boolean includeParentSelf) {
        Set<Long> parentOrgIdSet = new HashSet<>();
        Set<Long> orgIdSet = new HashSet<>();
        orgIdSet.add(orgId);

        // The main view is chosen from the organisation and book type; the parent lookup walks
        // that view's hierarchy.
        Long mainViewId = AccSysUtil.getMainViewByOrgAndBT(orgId, bookTypeId);
        //查询的时候包含对象自己
        List<Long> parentOrgIds = AccSysUtil.getParentOrgId(mainViewId, orgIdSet, true);
        parentOrgIdSet.addAll(parentOrgIds);

        return getAccountId(parentOrgIdSet);
    }

    public List<String> getAccountType(){
        // Arrays.asList gives a fixed-size, one-element list, so callers cannot add to it.
        List<String> types = Arrays.asList(AccountType.BUDGET_ACCOUNT);
        return types;
    }

    public List<Long> getAccountTypeIds(Long accountTableId){
        // A row must belong to accountTableId and have an account type that is not in
        // getAccountType's list.
        QFilter[] filters = new QFilter[]{
                new QFilter("accounttableid", "=", accountTableId),
                new QFilter("accounttype", "not in", getAccountType()),
        };

        DynamicObjectCollection collection = QueryServiceHelper.query("bd_accounttype", "id", filters);
        List<Long> ids = new ArrayList<>();

        for (DynamicObject dynamic : collection) {
            ids.add(dynamic.getLong("id"));
        }

        return ids;
    }

}
