/*
 * Reads, replaces and checks the value-mapping data of one mapping type. The applicable
 * organisations live as rows of fah_valmap_type_org, which are read and written through the ORM
 * helpers. Mapping rows in t_fah_flex_mapval get their status flags through SQL updates on the
 * FAHCommonConstant.AI route. Staged rows in t_fah_flex_mapval_tmp for one page are scanned for
 * invalid entries. The group id column of the mapping and staged rows holds an organisation id, so
 * the org-keyed checks and the per-group status updates line up on the same key. Both temp-data
 * queries share serialNumbersByGroup to fold result rows into group → serial-number sets.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

/**
 * 值映射数据的存取：适用组织在 fah_valmap_type_org
 */
public class MappingValueDaoImpl implements MappingValueDao {

    @Override
    public List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId) {
        List<MappingValueTypeOrg> result = new ArrayList<>();
        // A null type id returns the empty list without querying.
        if (typeId == null) {
            return result;
        }
        // Ordering by "id" returns the organisations in the order they were saved, and the aliases
        // orgid, number and name are the keys read back below.
        for (DynamicObject row : QueryServiceHelper.query("fah_valmap_type_org",
                "ownorg.id orgid,ownorg.number number,ownorg.name name,description,orgtype,iscustom",
                new QFilter[]{new QFilter("maptype", "=", typeId)}, "id")) {
            result.add(new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"), row.getString("name"),
                    row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom")));
        }
        return result;
    }

    @Override
    public void saveValMapOrg(List<MappingValueTypeOrg> orgList, Long typeId) {
        // All existing rows of the type are deleted before the new ones are built, so the list
        // replaces the type's organisations rather than merging with them. An empty list leaves
        // the type with none.
        DeleteServiceHelper.delete("fah_valmap_type_org", new QFilter[]{new QFilter("maptype", "=", typeId)});
        List<DynamicObject> rows = new ArrayList<>(orgList.size());
        for (MappingValueTypeOrg org : orgList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fah_valmap_type_org");
            row.set("maptype", typeId);
            row.set("ownorg", org.getId());
            row.set("description", org.getDescription());
            row.set("orgtype", org.getOrgType());
            // Boolean.TRUE.equals turns a null custom flag into false.
            row.set("iscustom", Boolean.TRUE.equals(org.isCustom()));
            rows.add(row);
        }
        // All new rows go to the database in one save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObjectCollection queryDuplicateRecord(List<MappingValueTypeOrg> orgList, Long groupId, Long typeId) {
        // The three filters keep only rows for these organisations, in types of the same group,
        // and not of this type. For example, if types 10 and 11 are both in group 5 and both apply
        // organisation 100, a call for type 10 returns the row of type 11 with the number of
        // organisation 100.
        List<Long> orgIds = new ArrayList<>(orgList.size());
        orgList.forEach(org -> orgIds.add(org.getId()));
        return QueryServiceHelper.query("fah_valmap_type_org", "maptype,ownorg.number", new QFilter[]{
                new QFilter("ownorg", "in", orgIds), new QFilter("maptype.group", "=", groupId), new QFilter("maptype", "!=", typeId)});
    }

    @Override
    public boolean isExistDataByOrgId(Long typeId, Long orgId) {
        // The groupid column is compared with the organisation id, so this asks whether the type
        // has any mapping row in that organisation's group.
        return QueryServiceHelper.exists("fah_flex_mapval", new QFilter[]{new QFilter("maptypeid", "=", typeId),
                new QFilter("groupid", "=", orgId)});
    }

    @Override
    public Map<Long, PairTuple<String, String>> queryOrgNameNumberMap(Set<Long> orgIds) {
        Map<Long, PairTuple<String, String>> result = new HashMap<>();
        // Ids that match no organisation are simply absent from the map, so callers must expect
        // missing keys.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            result.put(org.getLong("id"), new PairTuple<>(org.getString("number"), org.getString("name")));
        }
        return result;
    }

    @Override
    public void updateValMapTypeStatus(Long typeId, String status) {
        // The status string is written as given; the interface documents "0" as no duplicates and
        // "1" as duplicates.
        DB.update(FAHCommonConstant.AI, "UPDATE t_fah_valmap_typenew SET fcheckstatus = ? WHERE fid = ?", new Object[]{status, typeId});
    }

    @Override
    public void updateValMapValueStatusByTypeId(Long typeId, List<Long> ids) {
        SqlBuilder sql = new SqlBuilder();
        // Without ids, every mapping row of the type is set to 'C'. With ids, an extra fid IN
        // condition is ANDed on so only those rows change.
        sql.append("UPDATE t_fah_flex_mapval SET fstatus = 'C' WHERE fmaptypeid = ?", new Object[]{typeId});
        if (ids != null && !ids.isEmpty()) {
            sql.append("AND", new Object[0]).appendIn("fid", ids.toArray());
        }
        DB.update(FAHCommonConstant.AI, sql.getSQL(), sql.getParams());
    }

    @Override
    public void updateValMapValueStatusByOrgId(Long typeId, Set<Long> orgIds) {
        SqlBuilder sql = new SqlBuilder();
        // Only rows whose group id is one of the given organisations are set to 'C'.
        sql.append("UPDATE t_fah_flex_mapval SET fstatus = 'C' WHERE fmaptypeid = ? AND", new Object[]{typeId})
                .appendIn("fgroupid", orgIds.toArray());
        DB.update(FAHCommonConstant.AI, sql.getSQL(), sql.getParams());
    }

    @Override
    public void updateValMapValueStatus(Long typeId, Long orgId, Set<Integer> serialNumbers, List<Long> ids) {
        SqlBuilder sql = new SqlBuilder();
        // The CASE marks rows whose serial number is in the set as 'A' and every other row of that
        // type and group as 'C', in one statement. For example, with serials {2, 5}, the row with
        // serial 5 becomes 'A' and the row with serial 3 becomes 'C'.
        sql.append("UPDATE t_fah_flex_mapval SET fstatus = CASE WHEN", new Object[0])
                .appendIn("fserialnumber", serialNumbers.toArray())
                .append("THEN 'A' ELSE 'C' END WHERE fmaptypeid = ? AND fgroupid = ?", new Object[]{typeId, orgId});
        if (ids != null && !ids.isEmpty()) {
            sql.append("AND", new Object[0]).appendIn("fid", ids.toArray());
        }
        DB.update(FAHCommonConstant.AI, sql.getSQL(), sql.getParams());
    }

    @Override
    public Map<Long, Set<Integer>> queryTimeIllegalTempData(Long typeId, String pageId) {
        // Staged rows with change type 'D' are skipped. A row is returned when its expiry date is
        // earlier than its effective date.
        return serialNumbersByGroup("SELECT fgroupid, fserialnumber FROM t_fah_flex_mapval_tmp WHERE fmaptypeid = ? AND fpageid = ?"
                + " AND fchangetype <> 'D' AND fexpiredate < feffectdate", new Object[]{typeId, pageId});
    }

    @Override
    public Map<Long, Set<Integer>> queryNullIllegalTempData(Long typeId, List<String> outputDBFields, String pageId) {
        // Only staged rows with mapping value type '0' that are not marked 'D' are considered.
        StringBuilder sql = new StringBuilder("SELECT fgroupid, fserialnumber FROM t_fah_flex_mapval_tmp WHERE fmaptypeid = ? AND fpageid = ?"
                + " AND fchangetype <> 'D' AND fmapvaluetype = '0'");
        for (String field : outputDBFields) {
            // Columns whose name starts with "fidattr" count as empty when null or 0, and others
            // when null or ''. Each field adds an AND, so a row matches only if all of them are
            // empty. For example, [fidattr1, ftext1] appends " AND COALESCE(fidattr1, 0) = 0 AND
            // COALESCE(ftext1, '') = ''".
            sql.append(field.startsWith("fidattr") ? " AND COALESCE(" + field + ", 0) = 0" : " AND COALESCE(" + field + ", '') = ''");
        }
        return serialNumbersByGroup(sql.toString(), new Object[]{typeId, pageId});
    }

    /**
     * Column 1 of the query must be the group id and column 2 the serial number. The TreeSet keeps
     * each group's serials ascending and without duplicates. A query with no rows yields an empty
     * map.
     */
    private static Map<Long, Set<Integer>> serialNumbersByGroup(String sql, Object[] params) {
        return DB.query(FAHCommonConstant.AI, sql, params, rs -> {
            Map<Long, Set<Integer>> result = new HashMap<>();
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong(1), g -> new TreeSet<>()).add(rs.getInt(2));
            }
            return result;
        });
    }
}
