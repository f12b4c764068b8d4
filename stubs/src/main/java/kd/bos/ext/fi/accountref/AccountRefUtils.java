// Stand-in for the finance extension's account version replacement: the stand-in keeps one version of each
// account, so the account given is the current one.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountRefUtils {
    public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam param) {
        return param.getAccount();
    }
}
