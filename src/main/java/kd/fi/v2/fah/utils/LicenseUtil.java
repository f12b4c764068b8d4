/*
 * Asks the license service whether the current request's user holds a license for the external
 * data model business object under the fixed application id, and returns only its has-license
 * flag.
 */
package kd.fi.v2.fah.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;

/**
 * 会计事件库模块许可
 */
public class LicenseUtil {

    /** 会计事件库（智能核算）应用 */
    private static final String FAH_APP_ID = "2FMS=8GUFGGN";

    /**
     * 当前用户是否有会计事件库模块许可
     */
    public static boolean hasFahLicense() {
        return LicenseServiceHelper.checkByAppAndBizObj(FAH_APP_ID, FormConstant.FAH_EXT_DATAMODEL,
                Long.valueOf(RequestContext.get().getUserId())).getHasLicense();
    }
}
