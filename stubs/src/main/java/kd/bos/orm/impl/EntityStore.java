// Stand-in for the host platform's ORM: reads, saves and deletes data entities on the stand-in's tables,
// translating property paths (org.number, entryentity.account.id) and QFilters into SQL.
package kd.bos.orm.impl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    /** How deep references are loaded; deeper ones carry their id only. */
    private static final int REF_DEPTH = 3;

    private EntityStore() {
    }

    // ---------------------------------------------------------------- queries

    /** Rows of plain objects, one property a selected field, named by its alias or its path. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top, int start) {
        SqlQuery q = new SqlQuery(EntityMetadataCache.getDataEntityType(entity));
        List<Object[]> rows = q.run(selectFields, filters, orderBy, top, start);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < q.names.size(); i++) {
            DynamicSimpleProperty prop = new DynamicSimpleProperty(q.names.get(i), q.props.get(i).getPropertyType(), null);
            type.addProperty(prop);
            if ("id".equalsIgnoreCase(q.names.get(i))) {
                type.setPrimaryKey(prop);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.set(q.names.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        SqlQuery q = new SqlQuery(EntityMetadataCache.getDataEntityType(entity));
        List<Object[]> rows = q.run(selectFields, filters, orderBy, top, 0);
        return new ListDataSet(new RowMeta(q.names.toArray(new String[0])), rows);
    }

    /** Whole objects, entries and references included, matching the filters. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        SqlQuery q = new SqlQuery(type);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : q.run("id", filters, orderBy, -1, 0)) {
            ids.add(row[0]);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = loadById(type, id, 0);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadById(MainEntityType type, Object pk) {
        return loadById(type, pk, 0);
    }

    /** The referenced object, or one that carries the id only when it is not stored. */
    public static DynamicObject loadReference(DynamicObjectType type, Object id) {
        Object pk = id instanceof Number ? ((Number) id).longValue() : id;
        DynamicObject obj = type instanceof MainEntityType && ((MainEntityType) type).hasTable() ? loadById((MainEntityType) type, pk, 1) : null;
        if (obj == null) {
            obj = new DynamicObject(type);
            obj.set(type.getPrimaryKey().getName(), pk);
        }
        return obj;
    }

    private static DynamicObject loadById(MainEntityType type, Object pk, int depth) {
        // a text-keyed entity (e.g. bos_entityobject) is looked up by the key's text
        pk = pk != null && type.getPrimaryKey() instanceof kd.bos.entity.property.TextProp ? pk.toString() : pk;
        List<Map<String, Object>> rows = rows("select * from " + type.getAlias() + " where " + type.getPrimaryKey().getAlias() + " = ?", pk);
        if (rows.isEmpty()) {
            return null;
        }
        return build(type, rows.get(0), depth);
    }

    private static DynamicObject build(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof DynamicCollectionProperty) {
                EntryType item = (EntryType) ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
                Object parentPk = row.get(type.getPrimaryKey().getAlias().toLowerCase());
                String order = item.isSequenced() ? " order by fseq" : " order by " + item.getPrimaryKey().getAlias();
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(prop.getName());
                for (Map<String, Object> er : rows("select * from " + item.getAlias() + " where " + DB.parentKey(item) + " = ?" + order, parentPk)) {
                    entries.add(build(item, er, depth));
                }
            } else if (!prop.isDbIgnore()) {
                Object v = row.get(prop.getAlias().toLowerCase());
                if (prop instanceof DynamicComplexProperty) {
                    if (v != null && !(v instanceof Number && ((Number) v).longValue() == 0)) {
                        DynamicObjectType ref = ((DynamicComplexProperty) prop).getComplexType();
                        DynamicObject refObj = depth + 1 < REF_DEPTH && ref instanceof MainEntityType
                                ? loadById((MainEntityType) ref, v, depth + 1) : null;
                        if (refObj == null) {
                            refObj = new DynamicObject(ref);
                            refObj.set(ref.getPrimaryKey().getName(), v);
                        }
                        obj.set(prop.getName(), refObj);
                    }
                } else {
                    obj.set(prop.getName(), toValue(prop, v, true));
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** A stored value as the property holds it. */
    static Object toValue(IDataEntityProperty prop, Object v, boolean whole) {
        v = DB.fromDbValue(v);
        if (prop instanceof BooleanProp) {
            return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        } else if (prop instanceof MuliLangTextProp && whole) {
            return v == null ? null : new kd.bos.dataentity.entity.OrmLocaleValue(v.toString());
        }
        return v;
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    // ---------------------------------------------------------------- saves and deletes

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            saveRow(obj, null, null, 0);
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    private static void saveRow(DynamicObject obj, String parentColumn, Object parentPk, int seq) {
        DynamicObjectType type = obj.getDataEntityType();
        IDataEntityProperty pkProp = type.getPrimaryKey();
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            pk = DB.genLongId(type.getAlias());
            obj.set(pkProp.getName(), pk);
        }
        if (pkProp instanceof kd.bos.entity.property.TextProp && !(pk instanceof String)) {
            // a text-keyed entity keeps its key as text
            pk = pk.toString();
            obj.set(pkProp.getName(), pk);
        }
        if (type instanceof EntryType && ((EntryType) type).isSequenced() && seq > 0) {
            obj.set("seq", seq);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        if (parentColumn != null) {
            cols.put(parentColumn, parentPk);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (!prop.isDbIgnore() && prop != pkProp) {
                Object v = obj.get(prop.getName());
                if (prop instanceof DynamicComplexProperty) {
                    v = v == null ? (textKeyed((DynamicComplexProperty) prop) ? null : 0L) : ((DynamicObject) v).getPkValue();
                } else if (prop instanceof BooleanProp && v instanceof String) {
                    v = "1".equals(v) || "true".equalsIgnoreCase((String) v); // stored as the property's type
                }
                cols.put(prop.getAlias(), v);
            }
        }
        boolean exists = !rows("select " + pkProp.getAlias() + " from " + type.getAlias() + " where " + pkProp.getAlias() + " = ?", pk).isEmpty();
        List<Object> params = new ArrayList<>(cols.values());
        params.add(pk);
        if (exists) {
            StringBuilder sql = new StringBuilder("update " + type.getAlias() + " set ");
            cols.keySet().forEach(c -> sql.append(c).append(" = ?,"));
            sql.setLength(sql.length() - 1);
            DB.update(ROUTE, sql + " where " + pkProp.getAlias() + " = ?", params.toArray());
        } else {
            String names = String.join(",", cols.keySet());
            String marks = String.join(",", java.util.Collections.nCopies(cols.size() + 1, "?"));
            DB.update(ROUTE, "insert into " + type.getAlias() + " (" + names + (cols.isEmpty() ? "" : ",") + pkProp.getAlias() + ") values (" + marks + ")", params.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType item = (EntryType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                deleteChildren(item, pk);
                int n = 1;
                // rows whose sequence numbers differ keep them; rows left unnumbered (all alike) take their places, from 1
                boolean numbered = hasDistinctSeqs(obj.getDynamicObjectCollection(p.getName()));
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    saveRow(row, DB.parentKey(item), pk, numbered ? -1 : n++);
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Whether a reference points at an entity keyed by text; its empty value is then null, not 0. */
    private static boolean textKeyed(DynamicComplexProperty prop) {
        if (prop instanceof kd.bos.entity.property.BasedataProp
                && kd.bos.metadata.MetadataFiles.get(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId()) == null) {
            return false;
        }
        return prop.getComplexType() != null && prop.getComplexType().getPrimaryKey() instanceof kd.bos.entity.property.TextProp;
    }

    private static boolean hasDistinctSeqs(DynamicObjectCollection rows) {
        if (rows.isEmpty() || !rows.get(0).containsProperty("seq")) {
            return false;
        }
        Set<Object> seqs = new java.util.HashSet<>();
        for (DynamicObject row : rows) {
            if (row.get("seq") == null || !seqs.add(row.get("seq"))) {
                return false;
            }
        }
        return true;
    }

    private static void deleteChildren(DynamicObjectType type, Object parentPk) {
        String key = DB.parentKey(type);
        for (Map<String, Object> row : rows("select " + type.getPrimaryKey().getAlias() + " from " + type.getAlias() + " where " + key + " = ?", parentPk)) {
            Object pk = row.values().iterator().next();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    deleteChildren(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), pk);
                }
            }
        }
        DB.update(ROUTE, "delete from " + type.getAlias() + " where " + key + " = ?", new Object[] {parentPk});
    }

    /** Deletes the matching objects with their entries; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : new SqlQuery(type).run("id", filters, null, -1, 0)) {
            ids.add(row[0]);
        }
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    deleteChildren(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), id);
                }
            }
            DB.update(ROUTE, "delete from " + type.getAlias() + " where " + type.getPrimaryKey().getAlias() + " = ?", new Object[] {id});
        }
        return ids.size();
    }

    // ---------------------------------------------------------------- SQL building

    /** One select over an entity: joins for the paths it names, its where clause and parameters. */
    static final class SqlQuery {
        private final MainEntityType main;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final StringBuilder from = new StringBuilder();
        private final List<Object> params = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        final List<IDataEntityProperty> props = new ArrayList<>();

        SqlQuery(MainEntityType main) {
            this.main = main;
            from.append(main.getAlias()).append(" t0");
        }

        List<Object[]> run(String selectFields, QFilter[] filters, String orderBy, int top, int start) {
            List<String> exprs = new ArrayList<>();
            for (String item : splitTop(selectFields)) {
                String[] parts = item.trim().split("\\s+");
                String path = parts[0];
                String alias = parts.length > 1 ? parts[parts.length - 1] : path;
                Object[] col = resolve(path);
                exprs.add((String) col[0]);
                props.add((IDataEntityProperty) col[1]);
                names.add(alias);
            }
            String where = where(filters);
            StringBuilder order = new StringBuilder();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String item : orderBy.split(",")) {
                    String[] parts = item.trim().split("\\s+");
                    order.append(order.length() == 0 ? " order by " : ", ").append(resolve(parts[0])[0]);
                    if (parts.length > 1) {
                        order.append(' ').append(parts[1]);
                    }
                }
            }
            String sql = "select " + String.join(", ", exprs) + " from " + from + where + order
                    + (top > 0 ? " limit " + top : "") + (start > 0 ? (top > 0 ? "" : " limit -1") + " offset " + start : "");
            return DB.query(ROUTE, sql, params.toArray(), this::read);
        }

        private List<Object[]> read(ResultSet rs) throws Exception {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[props.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = toValue(props.get(i), rs.getObject(i + 1), false);
                }
                rows.add(row);
            }
            return rows;
        }

        private static List<String> splitTop(String fields) {
            List<String> items = new ArrayList<>();
            for (String s : fields.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
            return items;
        }

        /** The SQL column of a property path, and its last property. */
        Object[] resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = type.getProperty(seg);
                if (p == null && seg.endsWith("_id") && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof DynamicComplexProperty) {
                    p = type.getProperty(seg.substring(0, seg.length() - 3));
                }
                if (p == null && i == 0) {
                    for (EntryType entry : main.getEntryTypes()) {
                        if (entry.getProperty(seg) != null) {
                            alias = join(entry.getName(), entry, alias, main);
                            type = entry;
                            p = entry.getProperty(seg);
                            break;
                        }
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException(main.getName() + " has no property path " + path);
                }
                prefix = prefix + seg + ".";
                if (p instanceof EntryProp) {
                    EntryType item = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    alias = join(prefix, item, alias, type);
                    type = item;
                    if (last) {
                        IDataEntityProperty end = p instanceof MulBasedataProp ? item.getProperty("fbasedataid") : item.getPrimaryKey();
                        return new Object[] {alias + "." + ((DynamicProperty) end).getAlias(), end};
                    }
                } else if (p instanceof DynamicComplexProperty) {
                    String column = alias + "." + p.getAlias();
                    if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                        return new Object[] {column, new kd.bos.entity.property.LongProp()};
                    }
                    DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
                    String a = joins.get(prefix);
                    if (a == null) {
                        a = "t" + (joins.size() + 1);
                        joins.put(prefix, a);
                        from.append(" left join ").append(ref.getAlias()).append(' ').append(a).append(" on ").append(a).append('.')
                                .append(ref.getPrimaryKey().getAlias()).append(" = ").append(column);
                    }
                    alias = a;
                    type = ref;
                } else {
                    if (!last && p instanceof kd.bos.entity.property.EntityObjectRefProp && i == segs.length - 2
                            && ("id".equalsIgnoreCase(segs[i + 1]) || "number".equalsIgnoreCase(segs[i + 1]))) {
                        return new Object[] {alias + "." + p.getAlias(), p};
                    }
                    if (!last) {
                        throw new IllegalArgumentException(path + ": " + seg + " is not a reference");
                    }
                    return new Object[] {alias + "." + p.getAlias(), p};
                }
            }
            throw new IllegalArgumentException(path);
        }

        /** An expression filter: each property path becomes its column, the parameters follow in order. */
        private String expression(String expr, Object[] values) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*").matcher(expr);
            StringBuffer sql = new StringBuffer();
            while (m.find()) {
                String column;
                try {
                    column = (String) resolve(m.group())[0];
                } catch (IllegalArgumentException notAPath) {
                    column = m.group();
                }
                m.appendReplacement(sql, java.util.regex.Matcher.quoteReplacement(column));
            }
            m.appendTail(sql);
            params.addAll(Arrays.asList(values == null ? new Object[0] : values));
            return "(" + sql.toString().replace("!=", "<>") + ")";
        }

        private String join(String key, EntryType item, String parentAlias, DynamicObjectType parent) {
            String a = joins.get(key);
            if (a == null) {
                a = "t" + (joins.size() + 1);
                joins.put(key, a);
                from.append(" left join ").append(item.getAlias()).append(' ').append(a).append(" on ").append(a).append('.')
                        .append(DB.parentKey(item)).append(" = ").append(parentAlias).append('.').append(parent.getPrimaryKey().getAlias());
            }
            return a;
        }

        private String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add("(" + condition(f) + ")");
                }
            }
            return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
        }

        private String condition(QFilter f) {
            String sql = simple(f);
            for (Object[] nest : f.getNests()) {
                sql = "(" + sql + ") " + nest[0] + " (" + condition((QFilter) nest[1]) + ")";
            }
            return sql;
        }

        private String simple(QFilter f) {
            String cp = f.getCP();
            if ("1".equals(f.getProperty())) {
                params.add(f.getValue());
                return "1 " + cp + " ?";
            }
            if (QFilter.EXPR.equals(cp)) {
                return expression(f.getProperty(), (Object[]) f.getValue());
            }
            String column = (String) resolve(f.getProperty())[0];
            Object v = f.getValue();
            if (v == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                return column + ("=".equals(cp) ? " is null" : " is not null"); // a comparison with null tests for null
            }
            switch (cp) {
                case "is null":
                case "is not null":
                    return column + " " + cp;
                case "in":
                case "not in":
                    Collection<?> values = v == null ? List.of() : v instanceof Collection ? (Collection<?>) v
                            : v instanceof Object[] ? Arrays.asList((Object[]) v) : v instanceof long[]
                            ? Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList()) : List.of(v);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    values.forEach(params::add);
                    return column + " " + cp + " (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
                case "!=":
                case "<>":
                    params.add(v);
                    return column + " <> ?";
                default:
                    params.add(v);
                    return column + " " + cp + " ?";
            }
        }
    }
}
