// Stand-in for the voucher-building engine (not rebuilt here): the engine's loader of accounts (with the flex fields of their
// dimensions) and orgs, read from the stand-in's bd_accountview and bos_org. It keeps no assistant-dimension groups, so a group id is 0.
package kd.fi.ai.mservice.dao;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.Org;
import kd.fi.ai.builder.IBuildVchContext;

public class BaseDataLoader {
    /** The account with the number in the account table, of the org; null when there is none. */
    public static AccountView loadAccountByNumAndOrg(IBuildVchContext ctx, String number, Long orgId, Long tableId, Date date) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingle("bd_accountview", "id", new QFilter[] {
                new QFilter("number", "=", number), new QFilter("accounttable", "=", tableId), new QFilter("createorg", "=", orgId)});
        return acct == null ? null : toView(acct);
    }

    /** The account with the id; an account with id 0 when there is none. */
    public static AccountView loadAccount(IBuildVchContext ctx, long accountId) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        return acct == null ? new AccountView() : toView(acct);
    }

    public static Org loadOrg(IBuildVchContext ctx, long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        Org result = new Org();
        result.setId(orgId);
        result.setName(org == null ? null : org.getString("name"));
        return result;
    }

    public static Long loadGrpID(IBuildVchContext ctx, FlexEntireData flexEntireData) {
        return 0L;
    }

    private static AccountView toView(DynamicObject acct) {
        AccountView view = new AccountView();
        view.setId(acct.getLong("id"));
        view.setNumber(acct.getString("number"));
        view.setLongNumber(acct.getString("number"));
        view.setOrgid(acct.getLong("createorg_id"));
        view.setAcctTableId(acct.getLong("accounttable_id"));
        view.setIsleft(acct.getBoolean("isleaf"));
        for (DynamicObject item : acct.getDynamicObjectCollection("checkitementry")) {
            if (item.getDynamicObject("asstactitem") != null) {
                view.getAsstactitemFlexFields().add(item.getDynamicObject("asstactitem").getString("flexfield")); // its dimensions' flex fields
            }
        }
        return view;
    }
}
