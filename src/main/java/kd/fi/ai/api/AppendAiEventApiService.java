/*
 * Appends entry rows to an existing uncommitted external data record (ai_event) through a web API
 * call, and can also commit it. doCustomService checks the parameters, finds the record with
 * queryExtData, and then validates the rows on one of two paths. Records whose model has the new
 * app version are checked by checkNewModelEntryData, which builds an ExtDataSaveCtx that
 * getAppendSdo and getAllErrorMsgInfo read later in the same call. Records with an older model are
 * checked by entryIsMustInput and entryFormatValidate against the ai_eventclass field setup. The
 * rows are then saved in their own transaction, and on a clean commit a voucher build message is
 * queued.
 */
package kd.fi.ai.api;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.event.BuildVoucherMqUtil;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.ExtDataSdoHelper;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * 追加外部数据接口
 */
public class AppendAiEventApiService extends AbstractBillWebApiPlugin {

    /**
     * Keys read from the request parameter map. ENTRYDATA must hold a list of row maps, and COMMIT
     * is read through Boolean.valueOf(toString()), so only a text equal to "true" in any case
     * commits.
     */
    private static final String EVENTCLASS = "eventclass";
    private static final String EVENTNUMBER = "eventnumber";
    private static final String ENTRYNAME = "entryname";
    private static final String ENTRYDATA = "entrydata";
    private static final String COMMIT = "commit";


    /**
     * Returns a failure result as soon as any check fails. On the new-model path with savedefault
     * set, rows are stored even when validation reported errors, and the failure result is still
     * returned after saving.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String eventclass = (String) params.get(EVENTCLASS);
        if (StringUtils.isEmpty(eventclass)) {
            return ApiResult.fail(ResManager.loadKDString("外部数据模型不能为空", "AppendAiEventApiService_0", "fi-ai-formplugin"));
        }
        String eventnumber = (String) params.get(EVENTNUMBER);
        if (StringUtils.isEmpty(eventnumber)) {
            return ApiResult.fail(ResManager.loadKDString("外部数据编码不能为空", "AppendAiEventApiService_1", "fi-ai-formplugin"));
        }
        String entryname = (String) params.get(ENTRYNAME);
        if (StringUtils.isEmpty(entryname)) {
            return ApiResult.fail(ResManager.loadKDString("分录编码不能为空", "AppendAiEventApiService_2", "fi-ai-formplugin"));
        }
        List<Object> dataList = (List<Object>) params.get(ENTRYDATA);
        if (dataList == null || dataList.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("分录数据不能为空", "AppendAiEventApiService_3", "fi-ai-formplugin"));
        }

        // The model number must match an ai_eventclass record before the data record is looked up.
        boolean exsit = QueryServiceHelper.exists("ai_eventclass", new QFilter("number", "=", eventclass).toArray());
        if (!exsit) {
            return ApiResult.fail(String.format(ResManager.loadKDString("不存在编码为[%s]的外部数据模型", "AppendAiEventApiService_4", "fi-ai-formplugin"), eventclass));
        }

        // 校验数据是否存在，且是否为未提交类型
        DynamicObject aiEventDO = queryExtData(eventclass, eventnumber);
        if (aiEventDO == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("不存在外部数据模型为[%1$s]且编码为[%2$s]的外部数据。", "AppendAiEventApiService_5", "fi-ai-formplugin"), eventclass, eventnumber));
        }
        // Only records whose paging equals the NO_COMMIT status may be extended; records already
        // committed are refused.
        if (!EventPagingEnum.NO_COMMIT.getStatus().equals(aiEventDO.getString("paging"))) {
            return ApiResult.fail(String.format(ResManager.loadKDString("外部数据模型为[%1$s]且编码为[%2$s]的外部数据不为未提交类型外部数据，不能追加数据。", "AppendAiEventApiService_6", "fi-ai-formplugin"), eventclass, eventnumber));
        }
        Long eventId = aiEventDO.getLong("id");
        Long orgId = aiEventDO.getLong("org");

        String modelNum = eventclass;
        DynamicObject modelInfo = DataModelDaoImpl.queryDataModelByNumberCommon(modelNum);

        boolean saveDefault = false;
        // The model's appversion text decides the validation path, compared with the NEW_APP code
        // as a string.
        boolean isNewModel = String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(modelInfo.getString("appversion"));

        ApiResult apiResult = null;
        if (isNewModel) {
            // 新模型校验
            boolean entryNumExists = checkentryNumExists(modelNum, entryname);

            if (!entryNumExists) {
                return ApiResult.fail(String.format(ResManager.loadKDString("不存在编码为[%s]的分录标识", "AppendAiEventApiService_7", "fi-ai-formplugin"), entryname));
            }

            // Queries the model's own entity, with the entry id as a column and the record id as
            // the filter, so rows come back per entry row. Row 0 supplies savedefault, and the row
            // count is passed on as the current entry size.
            DynamicObjectCollection extDataEntries = QueryServiceHelper.query(DataModelDaoImpl.getMetaEntityNumber(modelNum),
                    entryname + ".id,savedefault",new QFilter("id","=",eventId).toArray());
            saveDefault = extDataEntries.get(0).getBoolean("savedefault");
            int currentEntrySize = extDataEntries.size();
            // A non-empty message means parsing found errors. The rows only go on to be saved if
            // savedefault is true.
            String msgResult = checkNewModelEntryData(modelNum, orgId, eventId, eventnumber, saveDefault, entryname, params.get("entrydata"),aiEventDO,currentEntrySize);
            if(StringUtils.isNotEmpty(msgResult)) {
                apiResult = ApiResult.fail(msgResult, entryname);
            }

            // 存在失败记录 -> 返回错误结果
            if (null != apiResult && !saveDefault) {
                return apiResult;
            }
        } else {
            DynamicObjectCollection eventclassdyns = QueryServiceHelper.query("ai_eventclass", "fieldentryentity.fieldname fieldname", new QFilter("number", "=", eventclass).toArray());
            List<String> fieldNames = new ArrayList<>();
            for (DynamicObject dyn : eventclassdyns) {
                fieldNames.add(dyn.getString("fieldname"));
            }
            if (!fieldNames.contains(entryname)) {
                return ApiResult.fail(String.format(ResManager.loadKDString("不存在编码为[%s]的分录标识", "AppendAiEventApiService_7", "fi-ai-formplugin"), entryname));
            }

            // The old-model checks run in order: required fields first, then formats. Each returns
            // only the first problem it finds.
            String message = entryIsMustInput(eventclass, entryname, params.get("entrydata"));
            if (!StringUtils.isEmpty(message)) {
                return ApiResult.fail(message);
            }
            // 校验 分录字段类型的格式
            message = entryFormatValidate(eventclass, entryname, params.get("entrydata"));
            if (!StringUtils.isEmpty(message)) {
                return ApiResult.fail(message);
            }
        }
        // 追加数据提交到分录表中
        DynamicObject aiEventEnDyn = BusinessDataServiceHelper.newDynamicObject("ai_event_en");
        aiEventEnDyn.set("entryname", entryname);
        aiEventEnDyn.set("eventid", eventId);
        aiEventEnDyn.set("entrydata_tag", SerializationUtils.toJsonString(params.get(ENTRYDATA)));
        Object commit = params.get(COMMIT);

        // requiresNew gives the saves a transaction of their own. Any exception marks it for
        // rollback and is rethrown as a system-error KDException, so no partial append is kept.
        try(TXHandle t = TX.requiresNew("AppendAiEventApiService.doCustomService")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{aiEventEnDyn});

                DynamicObject aiEvent = BusinessDataServiceHelper.loadSingle(eventId, "ai_event", "id,paging,status");
                // The ai_event row is rewritten if the caller commits, or if a new-model append
                // carried errors and the record is not already at status "3". Otherwise it is left
                // unchanged.
                if((commit != null && Boolean.valueOf(commit.toString())) || (isNewModel && null != apiResult && !"3".equals(aiEvent.getString("status")))) {
                    if(commit != null && Boolean.valueOf(commit.toString())) {
                        aiEvent.set("paging", EventPagingEnum.COMMIT.getStatus());
                    }
                    if(isNewModel) {
                        DynamicObject aiEventExtData = BusinessDataServiceHelper.loadSingle(eventId, DataModelDaoImpl.getMetaEntityNumber(modelNum),
                                "id,paging,billstatus");
                        // Errors mark both the event (status "3") and the model record (billstatus
                        // "F"). Committing clears the model record's paging flag as well.
                        if (null != apiResult && !"3".equals(aiEvent.getString("status"))) {
                            aiEvent.set("status","3");
                            aiEventExtData.set("billstatus","F");
                        }
                        if(commit != null && Boolean.valueOf(commit.toString())) {
                            aiEventExtData.set("paging",false);
                        }
                        SaveServiceHelper.save(new DynamicObject[]{aiEventExtData});
                    }
                    SaveServiceHelper.save(new DynamicObject[]{aiEvent});
                }

                // Uses the parsed package left in the context by checkNewModelEntryData. It must
                // therefore run after that method in this same request.
                if (isNewModel) {
                    // 追加分录
                    SimpleDynamicObject sdo = getAppendSdo();
                    ExtDataSaveHelper.appendEntries(sdo);

                    // 新模型保存追加过程中的错误
                    if (saveDefault) {
                        List<MsgInfo> allErrorMsgInfo = getAllErrorMsgInfo();
                        ExtDataSaveHelper.saveErrorMsg(allErrorMsgInfo);
                    }
                }
            } catch (Exception ex) {
                t.markRollback();
                throw new KDException(ex, BosErrorCode.systemError);
            }
        }
        // The voucher message goes out after the transaction has closed, and only when the caller
        // committed and validation produced no failure.
        if(commit != null && Boolean.valueOf(commit.toString()) && null == apiResult) {
            List message = new ArrayList();
            message.add(aiEventEnDyn.get("eventid"));
            BuildVoucherMqUtil.buildVoucherByMq(message);
        }
        if(null == apiResult) {
            apiResult = ApiResult.success(ResManager.loadKDString("数据导入成功", "AppendAiEventApiService_8", "fi-ai-formplugin"));
        }
        return apiResult;
    }

    /**
     * 校验新模型分录数据的有效性
     */
    private String checkNewModelEntryData(String modelNum, Long orgId, Long eventId, String eventnumber, boolean saveDefault, String entryname, Object entryData,DynamicObject aiEventDO ,int currentEntrySize) {
        // 调用解析
        ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.createExtDataSaveCtx();
        extDataSaveCtx.initCtx(modelNum, orgId);

        ExtDataSdoHelper extDataSdoHelper = extDataSaveCtx.getExtDataSdoHelper();
        extDataSdoHelper.setApiTypeAppendEntries();
        SimpleDynamicObject sdo = extDataSdoHelper.create(extDataSaveCtx.getCurrentModelNum());
        sdo.set("id", eventId);
        sdo.set("number", eventnumber);
        sdo.set("savedefault", saveDefault);
        // Round-trips the rows through fastjson so the parser receives a JSONArray, whatever list
        // type the request supplied.
        extDataSdoHelper.parseAppendEntries(sdo, entryname, JSON.parseArray(JSON.toJSONString(entryData)), currentEntrySize);


        // Collection of converter input is closed before basedata conversion runs on the package.
        extDataSaveCtx.getConverterHelper().finishCollect();
        extDataSdoHelper.convertBasedata(sdo);
        extDataSaveCtx.addExtData(eventnumber,new ExtendedDataEntity(aiEventDO,0,0,eventnumber));
        // Files the package as succeeded or failed according to its savedefault value.
        // getAppendSdo later reads it from whichever map it landed in.
        extDataSaveCtx.addSuccessOrFailedExtDataSdo(sdo, sdo.getBoolean("savedefault"));

        List<MsgInfo> allErrorMsgInfo = extDataSaveCtx.getAllErrorMsgInfo();
        // Joins all messages with a trailing ";". For example, messages A and B give "A;B;", and
        // no messages give "", which the caller treats as valid.
        StringBuilder allMsg = new StringBuilder();
        for(MsgInfo msgInfo : allErrorMsgInfo){
            allMsg.append(msgInfo.getMsg()).append(";");
        }

        return allMsg.toString();
    }

    /**
     * Reads the cached model configuration. A match needs an ENTRY group at level 1 whose number,
     * reduced by getHeaderOrTailWord on '|' with false, equals entryNum. It returns false if no
     * collection matches.
     */
    private boolean checkentryNumExists(String modelNum, String entryNum) {
        DataModelCfg modelCfg = (DataModelCfg) FAHDataCacheMgr.instance.getDataModelCfgCacheService().loadFromCache(modelNum, new Object[0]);
        for (DataModelFieldCollection fieldCollection : modelCfg.getCollections()) {
            if (DefaultDataFieldGroupEnum.ENTRY == fieldCollection.getGroupType() && 1 == fieldCollection.getGroupLevel() && entryNum.equals(kd.fi.v2.fah.utils.StringUtils.getHeaderOrTailWord(fieldCollection.getNumber(), '|', false))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when nothing matches, which the caller reports as a missing record. The result
     * carries only id, paging and org.
     */
    private DynamicObject queryExtData(String modelNum, String dataNumber) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eventclass.number", "=", modelNum));
        QFilter oldQFilter = new QFilter("eventclass.appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode()));
        QFilter newQFilter = new QFilter("eventclass.appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode()));
        // The old-app condition is or-ed with the new-app condition. The following and calls
        // narrow only the new-app side, to the latest, enabled and published model version.
        oldQFilter.or(newQFilter);
        newQFilter.and("eventclass.latestversion", "=", "1").and("eventclass.enable", "=", "1").and("eventclass.status", "=", StatusEnum.PUBLISHED.getCode());
        filters.add(oldQFilter);
        filters.add(new QFilter("number", "=", dataNumber));
        // Records with status '2' are excluded from the lookup.
        filters.add(new QFilter("status", "!=", '2'));

        return QueryServiceHelper.queryOne("ai_event", "id,paging,org", filters.toArray(new QFilter[0]));
    }

    /**
     * 获取之前转换异常的结果
     */
    private List<MsgInfo> getAllErrorMsgInfo() {
        ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
        return extDataSaveCtx.getAllErrorMsgInfoNeedSave();
    }

    /**
     * 获取需要追加分录的数据包
     */
    private SimpleDynamicObject getAppendSdo() {
        ExtDataSaveCtx extDataSaveCtx = ExtDataSaveCtxHelper.getExtDataSaveCtx();
        // 优先返回校验通过的数据包
        Map<String, List<SimpleDynamicObject>> allSuccessExtDatasdoMap = extDataSaveCtx.getAllSuccessExtDataSdoMap();
        if (allSuccessExtDatasdoMap.size() > 0) {
            return allSuccessExtDatasdoMap.values().iterator().next().get(0);
        }
        Map<String, List<SimpleDynamicObject>> allFailedExtDataSdoMap = extDataSaveCtx.getAllFailedExtDataSdoMap();
        if (allFailedExtDataSdoMap.size() > 0) {
            return allFailedExtDataSdoMap.values().iterator().next().get(0);
        }
        return null;
    }
    /**
     * 分录字段格式校验
     */
    private String entryFormatValidate(String eventclass, String entryname, Object object) {
        String message = "";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", eventclass));
        filters.add(new QFilter("fieldentryentity.fieldname", "=", entryname));
        DynamicObjectCollection dyns = QueryServiceHelper.query("ai_eventclass", "fieldentryentity.entryentity.entryfieldname entryfieldname,fieldentryentity.entryentity.entryfieldtype entryfieldtype", filters.toArray(new QFilter[0]));

        Map<String, String> map = new HashMap<>();
        for (DynamicObject dyn : dyns) {
            map.put(dyn.getString("entryfieldname"), dyn.getString("entryfieldtype"));
        }

        if(!map.isEmpty()) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)object;
            // The row counter is 1-based, so a bad value in the third row is reported as row [3].
            int count = 0;
            for (Map<String, Object> datamap : list) {
                count++;
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Object obj = datamap.get(entry.getKey());

                    if(obj != null) {
                        message = getMessage(obj, entry.getValue(), count, entry.getKey());
                        if (!StringUtils.isEmpty(message)) {
                            return message;
                        }
                    }

                    // An empty string in a number field passes getMessage and is then replaced by
                    // null in the caller's row map. That changed map is what gets serialized
                    // later.
                    if(obj != null && "".equals(obj.toString()) && "number".equals(entry.getValue())) {
                        datamap.put(entry.getKey(), null);
                    }
                }
            }
        }
        return message;
    }

    /**
     * Returns "" for an accepted value or for a type not listed. A single error text is shared by
     * every type, filled with the row number and field key.
     */
    private String getMessage(Object obj, String format,int count,String key) {
        String message = "";
        switch (format) {
            case "number":
                // Native BigDecimal, Integer, Double and Long pass directly. Anything else must
                // parse with Double.parseDouble after toString: "12.5" passes and "abc" fails.
                if (!(obj instanceof BigDecimal) && !(obj instanceof Integer)  && !(obj instanceof Double) && !(obj instanceof Long)) {
                    try {
                        //格式校验
                        if(!StringUtils.isEmpty(obj.toString())) {
                            Double.parseDouble(obj.toString());
                        }
                    } catch (Exception e) {
                        message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                                "AppendAiEventApiService_9", "fi-ai-formplugin"), count, key);
                    }
                }
                break;
            case "date":
                String dateStr = obj + "";
                // The value's text must parse with the yyyy-MM-dd pattern. A ParseException sets
                // the error message.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    sdf.parse(dateStr);
                } catch (ParseException e) {
                    message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                            "AppendAiEventApiService_9", "fi-ai-formplugin"), count, key);
                }
                break;
            case "event":
            case "basedata":
            case "txt":
                // Event, basedata and text fields accept only String values, so a number sent for
                // a text field is rejected.
                if (!(obj instanceof String)) {
                    message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                            "AppendAiEventApiService_9", "fi-ai-formplugin"), count, key);
                }
                break;

            case "boolean":
                if (!(obj instanceof Boolean)) {
                    message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                            "AppendAiEventApiService_9", "fi-ai-formplugin"), count, key);
                }
                break;
        }
        return message;
    }

    /**
     * Applies only when the entry itself is a required entry-type field. It collects that entry's
     * required sub-fields, then scans rows in order.
     */
    private String entryIsMustInput(Object eventclass, String entryname, Object object) {
        String message = null;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("number", "=", eventclass));
        qFilters.add(new QFilter("fieldentryentity.entryentity.entryismustinput", "=", true));
        qFilters.add(new QFilter("fieldentryentity.fieldtype", "=", "entry"));
        qFilters.add(new QFilter("fieldentryentity.ismustinput","=",true));
        qFilters.add(new QFilter("fieldentryentity.fieldname","=",entryname));
        DynamicObjectCollection dyns = QueryServiceHelper.query("ai_eventclass", "fieldentryentity.entryentity.entryfieldname entryfieldname", qFilters.toArray(new QFilter[0]));
        if (dyns != null && !dyns.isEmpty()) {

            Set<String> set = new HashSet<>();
            for (DynamicObject dyn : dyns) {
                set.add(dyn.getString("entryfieldname"));
            }
            List<Map<String, Object>> list = (List<Map<String, Object>>) object;
            for (Map<String, Object> map : list) {
                for (String str : set) {
                    // A missing key and a key mapped to null both count as missing, while an empty
                    // string passes. The first missing field ends the check, and null is returned
                    // when nothing is missing.
                    if (!map.containsKey(str) || map.get(str) == null) {
                        message = String.format(ResManager.loadKDString("必录字段[%s]没录入值", "AppendAiEventApiService_10", "fi-ai-formplugin"), str);
                        return message;
                    }
                }
            }
        }
        return message;
    }
}
