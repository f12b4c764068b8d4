/*
 * Holds the state of one external-data save run. initCtx sets the model number and organization,
 * loads the model configuration through the shared cache and creates the data-package helper bound
 * to this context. Validation records errors per data package; each package is then classified as
 * passed or failed under its number. The errors of failed packages are queued for saving when
 * defaults are saved. Callers afterwards read all errors, the errors to save and both package
 * maps.
 */
package kd.fi.v2.fah.context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.ExtDataSdoHelper;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * 一次外部数据保存的上下文：当前模型及其配置、数据包的解析与转换、校验错误，以及校验通过与失败的数据包
 */
public class ExtDataSaveCtx {

    private String currentModelNum;
    private Long orgId;
    private DataModelCfg modelCfg;
    private ExtDataSdoHelper extDataSdoHelper;
    private final BaseDataConverterHelper converterHelper = new BaseDataConverterHelper();
    private final Map<String, ExtendedDataEntity> extDatas = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so two packages with equal content keep separate error lists, and
     * a package's errors are found only through the same instance.
     */
    private final Map<SimpleDynamicObject, List<MsgInfo>> errors = new IdentityHashMap<>();
    private final List<MsgInfo> errorsNeedSave = new ArrayList<>();
    /**
     * Linked maps keep packages in the order they were classified, grouped under their number.
     */
    private final Map<String, List<SimpleDynamicObject>> successExtDataSdoMap = new LinkedHashMap<>();
    private final Map<String, List<SimpleDynamicObject>> failedExtDataSdoMap = new LinkedHashMap<>();

    /**
     * 按模型编码加载当前版本的模型配置
     */
    public void initCtx(String modelNum, Long orgId) {
        this.currentModelNum = modelNum;
        this.orgId = orgId;
        this.modelCfg = FAHDataCacheMgr.instance.getDataModelCfgCacheService().loadFromCache(modelNum);
        // The helper is created last, so anything it reads from this context while being
        // constructed already sees the model number and configuration.
        this.extDataSdoHelper = new ExtDataSdoHelper(this);
    }

    public String getCurrentModelNum() {
        return currentModelNum;
    }

    public ExtDataSdoHelper getExtDataSdoHelper() {
        return extDataSdoHelper;
    }

    public BaseDataConverterHelper getConverterHelper() {
        return converterHelper;
    }

    /**
     * 一级数据分录分组中编码末段为分录标识的分组，没有时为 null
     */
    public DataModelFieldCollection getEntryGroup(String entryName) {
        // Requires initCtx first. The configuration is null before that call and also when the
        // model number is unknown, and iterating a null configuration throws NullPointerException.
        for (DataModelFieldCollection group : modelCfg) {
            if (DefaultDataFieldGroupEnum.ENTRY == group.getGroupType() && 1 == group.getGroupLevel()
                    && entryName.equals(StringUtils.getHeaderOrTailWord(group.getNumber(), '|', false))) {
                return group;
            }
        }
        return null;
    }

    public void addExtData(String number, ExtendedDataEntity extData) {
        extDatas.put(number, extData);
    }

    public void addErrorMsg(SimpleDynamicObject sdo, MsgInfo msgInfo) {
        errors.computeIfAbsent(sdo, key -> new ArrayList<>()).add(msgInfo);
    }

    /**
     * 没有错误的数据包为校验通过；有错误的为失败，保存默认值（savedefault）时数据照样保存，其错误也要保存
     */
    public void addSuccessOrFailedExtDataSdo(SimpleDynamicObject sdo, boolean saveDefault) {
        // A null number is grouped under the text "null".
        String number = String.valueOf(sdo.get("number"));
        // Classification reads only the errors present now, so every addErrorMsg call for this
        // package must come before this one.
        List<MsgInfo> sdoErrors = errors.get(sdo);
        if (sdoErrors == null || sdoErrors.isEmpty()) {
            successExtDataSdoMap.computeIfAbsent(number, key -> new ArrayList<>()).add(sdo);
        } else {
            failedExtDataSdoMap.computeIfAbsent(number, key -> new ArrayList<>()).add(sdo);
            if (saveDefault) {
                errorsNeedSave.addAll(sdoErrors);
            }
        }
    }

    public List<MsgInfo> getAllErrorMsgInfo() {
        List<MsgInfo> all = new ArrayList<>();
        errors.values().forEach(all::addAll);
        return all;
    }

    public List<MsgInfo> getAllErrorMsgInfoNeedSave() {
        return errorsNeedSave;
    }

    public Map<String, List<SimpleDynamicObject>> getAllSuccessExtDataSdoMap() {
        return successExtDataSdoMap;
    }

    public Map<String, List<SimpleDynamicObject>> getAllFailedExtDataSdoMap() {
        return failedExtDataSdoMap;
    }
}
