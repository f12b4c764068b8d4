// Stand-in for the host platform's business clouds (bos_devportal_bizcloud), by number.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name", new QFilter[0], "number");
    }
}
