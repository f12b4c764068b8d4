/*
 * Reads one value-mapping structure and its attribute rows into a MappingStructureMeta, splitting
 * the attributes into input and output parameter lists.
 */
package kd.fi.v2.fah.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 弹性字段配置的读取
 */
public class BaseFlexFieldDao {

    /**
     * 按过滤条件取一个映射结构（fah_valmap_struc）的字段配置：fieldusagetype 为 1 的属性是输入参数，其余是输出参数，
     * 各按 dseq 排序。找不到映射结构返回 null。
     */
    public static MappingStructureMeta loadFlexFieldGrpCfgByMappingType(QFilter filter) {
        // Only the id of the structure matched by the caller's filter is read; everything else
        // comes from its attribute rows.
        DynamicObject struc = QueryServiceHelper.queryOne(FormConstant.FAH_VALMAP_STRUC, "id", new QFilter[]{filter});
        if (struc == null) {
            return null;
        }
        MappingStructureMeta meta = new MappingStructureMeta(struc.getLong("id"));
        meta.getInputParamMeta().setId(struc.getLong("id"));
        meta.getOutputParamMeta().setId(struc.getLong("id"));
        for (DynamicObject field : QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
                "id,fieldusagetype,attname,attdatatype,refentity,reffieldnum,flexfieldnum",
                new QFilter[]{new QFilter("parentid", "=", struc.getLong("id"))}, "fieldusagetype,dseq")) {
            FlexFieldCfg cfg = new FlexFieldCfg(field.getLong("id"), field.getString("attname"),
                    DataValueTypeEnum.getEnum(field.getString("attdatatype")), field.getString("refentity"),
                    field.getString("reffieldnum"), field.getString("flexfieldnum"));
            // Only usage type 1 is input; 0 and any other value go to the output list.
            if (field.getInt("fieldusagetype") == 1) {
                meta.getInputParamMeta().add(cfg);
            } else {
                meta.getOutputParamMeta().add(cfg);
            }
        }
        return meta;
    }
}
