/*
 * Keeps two boolean application parameters, newclient and usenewextdatamodel, in the
 * application-parameter record. When no record is found, both readers fall back to hasNoOldModel,
 * which checks that no external data model of the old application version exists. checkUpgradeInit
 * saves that result into both flags once.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;

/**
 * 应用参数：是否启用新外部数据模型
 */
public class ParamUtils {
    private static final String USE_NEW_EXT_DATA_MODEL = "usenewextdatamodel";
    private static final String NEW_CLIENT = "newclient";

    /**
     * 新客户：升级初始化时没有旧版数据模型的客户，不允许停用新外部数据模型
     */
    public static boolean isNewClient() {
        DynamicObject param = QueryServiceHelper.queryOne(FormConstant.FAH_APPPARAM, NEW_CLIENT, null);
        // Without a record the answer is recomputed on each call and not stored.
        return param == null ? hasNoOldModel() : param.getBoolean(NEW_CLIENT);
    }

    private static boolean hasNoOldModel() {
        QFilter oldModel = new QFilter("appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode()));
        return !QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{oldModel});
    }

    /**
     * 升级后首次使用时初始化参数：记下是否新客户，新客户启用新外部数据模型，老客户保持旧模型
     */
    public static void checkUpgradeInit() {
        // Runs only when no parameter record exists, so later calls never overwrite saved flags.
        if (!QueryServiceHelper.exists(FormConstant.FAH_APPPARAM, null)) {
            boolean newClient = hasNoOldModel();
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_APPPARAM);
            param.set(NEW_CLIENT, newClient);
            param.set(USE_NEW_EXT_DATA_MODEL, newClient);
            SaveServiceHelper.save(new DynamicObject[]{param});
        }
    }

    /**
     * 是否启用新外部数据模型，未初始化时按是否新客户
     */
    public static boolean useNewExtDataModel() {
        DynamicObject param = QueryServiceHelper.queryOne(FormConstant.FAH_APPPARAM, USE_NEW_EXT_DATA_MODEL, null);
        // An uninitialized system therefore uses the new model only when no old-version model
        // exists.
        return param == null ? isNewClient() : param.getBoolean(USE_NEW_EXT_DATA_MODEL);
    }
}
