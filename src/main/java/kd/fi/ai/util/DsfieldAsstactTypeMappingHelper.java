/*
 * Turns a base data field of a rule and an accounting dimension type into pairs of ids that share
 * the same number. It queries the dimension's value source form for id and number, then queries
 * the field's own form the same way. It inner joins the two on the mapping column and returns the
 * columns asstact and ds. Both queries append the organisation's base data filter to the filter
 * lists held by the instance.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.formplugin.DSField;

/**
 * 规则中的基础资料字段与核算维度的映射帮助类
 */
public class DsfieldAsstactTypeMappingHelper {

    private String fieldName;

    private DSField ds;

    private List<QFilter> dsFilters;

    private DynamicObject asstactType;

    private List<QFilter> aTFilters;

    private Long orgId;

    /**
     * A null filter list becomes an empty ArrayList, so later add calls never fail. A non-null
     * list is kept by reference, so filters appended during mapping also show in the caller's list
     * and accumulate if mappingFinish runs again.
     */
    public DsfieldAsstactTypeMappingHelper(String fieldName, DSField ds, List<QFilter> dsFilters,
                                           DynamicObject asstactType, List<QFilter> aTFilters, Long orgId) {
        this.fieldName = fieldName;
        this.ds = ds;
        // filter 不能为null
        this.dsFilters = dsFilters == null ? new ArrayList<>() : dsFilters;
        this.asstactType = asstactType;
        this.aTFilters = aTFilters == null ? new ArrayList<>() : aTFilters;

        this.orgId = orgId;
    }

    public DataSet mappingFinish() {
        // 核算维度对应的编码
        DataSet asstactTypeDs = this.getATDataSet();
        // 基础资料对应的编码
        DataSet dsDs = this.getDsDataSet();

        // The inner join keeps only numbers present on both sides, so a record with no match on
        // the other side yields no row. The join key is the fieldName column on both datasets.
        DataSet result = dsDs.join(asstactTypeDs, JoinType.INNER).on(this.fieldName, this.fieldName).
            select(new String[] { "asstact", "ds" }).finish();
        return result;
    }

    /**
     * 获取核算维度编号对应的id dataset
     */
    private DataSet getATDataSet() {
        // The value source must be set, since its number names the form to query. Dimensions whose
        // valuetype is "3" are rejected before any query runs.
        DynamicObject valueSource = asstactType.getDynamicObject("valuesource");
        String formId = valueSource.getString("number");
        if ("3".equals(asstactType.getString("valuetype"))) {
            throw new KDBizException(ResManager.loadKDString("此核算维度类型不支持自动映射。",
                "DsfieldAsstactTypeMappingHelper_2", "fi-ai-formplugin", new Object[0]));

        }
        // Assistant data groups are queried through the assistant data detail form, narrowed to
        // the group given by the dimension's assistanttype_id.
        if ("bos_assistantdatagroup".equals(formId)) {
            formId = "bos_assistantdata_detail";
            Object typeId = asstactType.get("assistanttype_id");
            this.aTFilters.add(new QFilter("group", "=", typeId));
        }
        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);

        // Only fieldName "number" yields a mapping property, taken from the form's number
        // property. Any other fieldName, or a form without a number property, ends in the
        // exception below.
        String mappingProp = "";
        if ("number".equals(fieldName)) {
            mappingProp = type.getNumberProperty();
        }
        if (mappingProp == null || mappingProp.isEmpty()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("表单：%s不存在编码字段，不支持自动映射。", "DsfieldAsstactTypeMappingHelper_3",
                    "fi-ai-formplugin", new Object[0]),
                formId));
        }

        aTFilters.add(BaseDataServiceHelper.getBaseDataFilter(formId, orgId));

        // Selects id as asstact plus the number column, e.g. "id asstact,number" when the number
        // property is number.
        return QueryServiceHelper
            .queryDataSet("kd.fi.ai.util.DsfieldAsstactTypeMappingHelper.getATDataSet", formId, "id asstact," + mappingProp,
                aTFilters.toArray(new QFilter[] {}), null);
    }

    /**
     * Mirrors getATDataSet for the rule field's entity, with the same group-to-detail form switch.
     * It also requires a database table alias and selects id as ds.
     */
    private DataSet getDsDataSet() {
        String formId = ds.getEntityId();
        formId = "bos_assistantdatagroup".equals(formId) ? "bos_assistantdata_detail" : formId;
        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);

        String mappingProp = "";
        if ("number".equals(fieldName)) {
            mappingProp = type.getNumberProperty();
        }
        if (mappingProp == null || mappingProp.isEmpty()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("表单：%s不存在编码字段，不支持自动映射。", "DsfieldAsstactTypeMappingHelper_3",
                    "fi-ai-formplugin", new Object[0]),
                formId));
        }

        if (StringUtils.isBlank(type.getAlias())) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("表单：%s不存在数据库表，不支持自动映射。", "DsfieldAsstactTypeMappingHelper_4",
                    "fi-ai-formplugin", new Object[0]),
                formId));
        }
        dsFilters.add(BaseDataServiceHelper.getBaseDataFilter(formId, orgId));
        return QueryServiceHelper
            .queryDataSet("kd.fi.ai.util.DsfieldAsstactTypeMappingHelper.getATDataSet", formId, "id ds," + mappingProp,
                dsFilters.toArray(new QFilter[] {}), null);

    }

}
