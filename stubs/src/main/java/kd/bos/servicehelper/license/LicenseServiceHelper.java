// Stand-in for the host platform's licence service: no licence can be had here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        return new LicenseCheckResult(false, "no licence for " + appId + "/" + bizObjNumber);
    }
}
