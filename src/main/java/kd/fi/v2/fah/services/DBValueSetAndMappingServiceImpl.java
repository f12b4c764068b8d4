/*
 * Persists value-mapping edits in two steps. First, insertTempMappingData writes each edited row
 * to the staging entity, keyed by page, rule, group and serial number. Later, insertMappingData
 * saves the rule header, folds that page's staged rows into the live mapping entity, records a
 * history row for each change, and then removes the staging rows. Staged rows therefore have to
 * exist before insertMappingData runs, and they are matched by the page id and the rule id just
 * saved. setValues spreads a value array over the flex columns named by the mapping structure, and
 * copy moves matching properties between entities of different types.
 */
package kd.fi.v2.fah.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.mapping.SingleLineMappingData;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.util.FahUploadDataValUtil;

/**
 * 值映射数据的保存。
 * <p>
 * 编辑中的修改先按页面暂存在 fah_flex_mapval_tmp（每个流水号的映射源、映射目标各一行，删除记一行 D），保存时一并写入
 * fah_flex_mapval：删除的流水号删掉，新增（A）、修改（U）的写入；每行的变动记入 fah_flex_mapval_his；最后清掉该页面的暂存。
 */
public class DBValueSetAndMappingServiceImpl {

    private static final String TEMP = "fah_flex_mapval_tmp";
    private static final String MAPVAL = "fah_flex_mapval";
    private static final String HISTORY = "fah_flex_mapval_his";

    /**
     * 暂存一批修改：同一页面、规则、分组、流水号的旧暂存被替换（删除替换该流水号的全部暂存，新增、修改替换同一类型的那行）
     */
    public void insertTempMappingData(Long typeId, List<SingleLineMappingData> rows) {
        // Each row is handled on its own, with one delete and one save, in list order.
        for (SingleLineMappingData row : rows) {
            // Matches every staged row of one serial number in one group for this page and rule,
            // whether it is a source or a target row.
            QFilter same = new QFilter("pageid", "=", row.getPageId()).and(new QFilter("maptypeid", "=", typeId))
                    .and(new QFilter("groupid", "=", row.getOrgGroupId()))
                    .and(new QFilter("serialnumber", "=", row.getSerialNumber()));
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(TEMP);
            temp.set("pageid", row.getPageId());
            temp.set("maptypeid", typeId);
            temp.set("groupid", row.getOrgGroupId());
            temp.set("ownorgid", row.getOwnOrgId());
            temp.set("serialnumber", row.getSerialNumber());
            temp.set("changetype", row.getChangeType());
            temp.set("srcid", row.getId());
            temp.set("creator", row.getCreator());
            temp.set("createtime", row.getCreatetime());
            temp.set("modifier", row.getModifor());
            temp.set("modifytime", row.getModifytime());
            // A delete marker clears every staged row of that serial number, both source and
            // target, and is then saved without values, type or dates.
            if ("D".equals(row.getChangeType())) {
                DeleteServiceHelper.delete(TEMP, new QFilter[]{same});
            } else {
                // The type is stored as text: "1" for a source row and "0" for a target row,
                // matching the check in setValues.
                String mapValueType = String.valueOf(row.getMapValueType());
                // Only the staged row of the same type is replaced, so staging a source row keeps
                // an earlier staged target row of the same serial number.
                DeleteServiceHelper.delete(TEMP, new QFilter[]{same.and(new QFilter("mapvaluetype", "=", mapValueType))});
                temp.set("mapvaluetype", mapValueType);
                temp.set("effectdate", row.getEffectDate());
                temp.set("expiredate", row.getExpireDate());
                temp.set("enable", row.isEnabled());
                temp.set("status", row.getStatus());
                setValues(temp, row.getMeta(), row.getMapValueType(), row.getValues());
            }
            // The save runs in both branches, so a delete also leaves one D row for
            // insertMappingData to act on.
            SaveServiceHelper.save(new DynamicObject[]{temp});
        }
    }

    /**
     * 保存规则表头和本页面暂存的修改，返回规则 id
     */
    public Long insertMappingData(MappingDataCollection collection) {
        // An edit loads the existing header. A new rule, or a failed load, creates a header that
        // carries the collection's id.
        DynamicObject head = collection.isEdit() ? BusinessDataServiceHelper.loadSingle(collection.getId(), "fah_valmap_typenew") : null;
        if (head == null) {
            head = BusinessDataServiceHelper.newDynamicObject("fah_valmap_typenew");
            head.set("id", collection.getId());
        }
        head.set("number", collection.getNumber());
        head.set("name", collection.getName());
        head.set("description", collection.getDescription());
        head.set("checkstatus", collection.getCheckStatus());
        head.set("org", collection.getOrgid());
        head.set("enable", collection.getEnable());
        head.set("group", collection.getGroup());
        head.set("struc", collection.getMeta() == null ? null : collection.getMeta().getStrucId());
        head.set("creator", collection.getCreator());
        head.set("createtime", collection.getCreatetime());
        head.set("modifier", collection.getModifor());
        head.set("modifytime", collection.getModifytime());
        SaveServiceHelper.save(new DynamicObject[]{head});
        // The saved header's primary key becomes the rule id used by every filter that follows.
        Long typeId = (Long) head.getPkValue();

        // Only rows staged from this page for this rule are applied, and the same filter clears
        // them at the end.
        QFilter page = new QFilter("pageid", "=", collection.getPageId()).and(new QFilter("maptypeid", "=", typeId));
        // One timestamp stamps every history row of this save, falling back to the current time.
        Date now = collection.getModifytime() == null ? new Date() : collection.getModifytime();
        List<DynamicObject> saves = new ArrayList<>();
        List<DynamicObject> history = new ArrayList<>();
        for (DynamicObject temp : BusinessDataServiceHelper.load(TEMP, FahUploadDataValUtil.allFields(TEMP), new QFilter[]{page}, "serialnumber")) {
            // Live rows are matched by rule, group and serial number without the type, so a staged
            // D removes both the source and the target live rows.
            QFilter stored = new QFilter("maptypeid", "=", typeId).and(new QFilter("groupid", "=", temp.getLong("groupid")))
                    .and(new QFilter("serialnumber", "=", temp.getInt("serialnumber")));
            if ("D".equals(temp.getString("changetype"))) {
                // Each live row is copied into history marked D before the delete runs.
                for (DynamicObject old : BusinessDataServiceHelper.load(MAPVAL, FahUploadDataValUtil.allFields(MAPVAL), new QFilter[]{stored})) {
                    DynamicObject his = copy(old, HISTORY);
                    his.set("changetype", "D");
                    his.set("modifier", collection.getModifor());
                    his.set("modifytime", now);
                    history.add(his);
                }
                DeleteServiceHelper.delete(MAPVAL, new QFilter[]{stored});
                continue;
            }
            // For A or U, the live row of the same type is reused when present, otherwise a new
            // one is created; only the first match is updated.
            DynamicObject[] olds = BusinessDataServiceHelper.load(MAPVAL, FahUploadDataValUtil.allFields(MAPVAL),
                    new QFilter[]{stored.and(new QFilter("mapvaluetype", "=", temp.getString("mapvaluetype")))});
            DynamicObject value = olds.length > 0 ? olds[0] : BusinessDataServiceHelper.newDynamicObject(MAPVAL);
            // Copies each property that the staged row also has, except id, so a reused live row
            // keeps its own key. Staging-only properties that the live entity lacks are skipped.
            for (IDataEntityProperty prop : value.getDataEntityType().getProperties()) {
                if (!"id".equals(prop.getName()) && temp.containsProperty(prop.getName())) {
                    value.set(prop.getName(), temp.get(prop.getName()));
                }
            }
            if (olds.length > 0) {
                // a changed row keeps who created it and when
                value.set("creator", olds[0].get("creator"));
                value.set("createtime", olds[0].get("createtime"));
            }
            saves.add(value);
            // The history row is built from the merged live row, so it records the values as they
            // are saved, stamped with the shared time.
            DynamicObject his = copy(value, HISTORY);
            his.set("modifytime", now);
            history.add(his);
        }
        // Deletes for D rows have already run inside the loop. Live saves come next, then history,
        // then the page's staging is cleared.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(history.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(TEMP, new QFilter[]{page});
        return typeId;
    }

    /**
     * Pairs values with the structure's fields in order, using source fields when mapValueType is
     * 1 and target fields otherwise. Surplus values or fields are ignored; for example, three
     * values against two fields set only two columns. A null meta or a null value array sets
     * nothing.
     */
    private static void setValues(DynamicObject target, MappingStructureMeta meta, int mapValueType, Object[] values) {
        if (meta == null || values == null) {
            return;
        }
        FlexFieldGrpCfg fields = mapValueType == 1 ? meta.getInputParamMeta() : meta.getOutputParamMeta();
        Iterator<FlexFieldCfg> iterator = fields.iterator();
        for (int i = 0; i < values.length && iterator.hasNext(); i++) {
            String column = iterator.next().getFlexFieldNum();
            Object value = values[i];
            // A referenced object is stored as its primary key.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Columns whose names start with fidattr receive a Long, so "123" is stored as 123L.
            // Numbers and nulls pass through unchanged.
            target.set(column, column.startsWith("fidattr") && value != null && !(value instanceof Number)
                    ? Long.valueOf(value.toString()) : value);
        }
    }

    /**
     * Builds a new entity of the given type and copies each of its properties that the source also
     * has, except id, so the copy gets its own key.
     */
    private static DynamicObject copy(DynamicObject source, String entity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entity);
        for (IDataEntityProperty prop : target.getDataEntityType().getProperties()) {
            if (!"id".equals(prop.getName()) && source.containsProperty(prop.getName())) {
                target.set(prop.getName(), source.get(prop.getName()));
            }
        }
        return target;
    }
}
