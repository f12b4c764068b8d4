// Stand-in for the host platform's database access: one in-memory H2 database for every route, its JDBC URL
// the system property kd.db.url. On first use a table is made for each entity and entry of every metadata file.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.MetadataFiles;

public class DB {
    public static final String URL = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
    private static Connection connection;

    /** The one shared connection; the schema is made on first use. */
    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL, "sa", "");
                try (Statement st = connection.createStatement()) {
                    st.execute("create sequence if not exists kd_id_seq start with 1000000000000000001");
                    // the platform's SQL may call to_date(text) as its databases have it
                    st.execute("create alias if not exists to_date for \"kd.bos.db.DB.toDate\"");
                }
                for (String id : MetadataFiles.allIds()) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(id);
                    if (type.hasTable()) {
                        createTable(type, type.getPrimaryKey().getAlias(), null);
                        if (type instanceof kd.bos.entity.BasedataEntityType) {
                            // a basedata's table of the orgs that use each of its rows
                            try (Statement st = connection.createStatement()) {
                                st.execute("create table if not exists " + type.getAlias() + "_U (fdataid bigint, fuseorgid bigint)");
                            }
                        }
                        for (EntryType entry : type.getEntryTypes()) {
                            createTable(entry, entry.getPrimaryKey().getAlias(), parentKey(entry));
                        }
                    }
                }
                try (Statement st = connection.createStatement()) {
                    // the host keeps the names of flex properties in a language table; the stand-in keeps them in the row
                    st.execute("create view if not exists t_bas_flex_property_L as select fentryid, 'zh_CN' flocaleid, fname from t_bas_flex_property");
                }
                // the host's entity objects exist from the start: one for each bill and basedata of the metadata
                try (PreparedStatement ps = connection.prepareStatement(
                        "insert into t_meta_mainentityinfo (fid, fnumber, fname, fmodeltype) values (?, ?, ?, ?)")) {
                    for (String id : MetadataFiles.allIds()) {
                        String kind = MetadataFiles.get(id).getString("type");
                        if ("bill".equals(kind) || "basedata".equals(kind)) {
                            String name = MetadataFiles.get(id).getString("name");
                            ps.setString(1, id);
                            ps.setString(2, id);
                            ps.setString(3, name == null ? id : name);
                            ps.setString(4, "bill".equals(kind) ? "BillFormModel" : "BaseFormModel");
                            ps.executeUpdate();
                        }
                    }
                }
            } catch (SQLException e) {
                connection = null;
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** to_date(text) of the stand-in's database: a date "yyyy-MM-dd", optionally with " HH:mm:ss". */
    public static Timestamp toDate(String text) {
        if (text == null) {
            return null;
        }
        return Timestamp.valueOf(text.trim().length() <= 10 ? text.trim() + " 00:00:00" : text.trim());
    }

    /** The column of an entry row that holds its parent's key. */
    public static String parentKey(DynamicObjectType entry) {
        return entry.getParent() instanceof EntryType ? entry.getParent().getPrimaryKey().getAlias() : "fid";
    }

    private static void createTable(DynamicObjectType type, String pk, String parent) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("create table if not exists " + type.getAlias() + " (" + pk + (type.getPrimaryKey() instanceof kd.bos.entity.property.TextProp ? " varchar" : " bigint") + " primary key)");
            if (parent != null) {
                st.execute("alter table " + type.getAlias() + " add column if not exists " + parent + " bigint");
            }
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty prop = (DynamicProperty) p;
                if (!prop.isDbIgnore() && !prop.getAlias().equalsIgnoreCase(pk)) {
                    st.execute("alter table " + type.getAlias() + " add column if not exists " + prop.getAlias() + " " + sqlType(prop));
                }
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp && MetadataFiles.get(((BasedataProp) p).getBaseEntityId()) != null
                && ((BasedataProp) p).getComplexType().getPrimaryKey() instanceof kd.bos.entity.property.TextProp) {
            return "varchar";
        } else if (p instanceof BasedataProp || p instanceof LongProp) {
            return "bigint default 0";
        } else if (p instanceof IntegerProp) {
            return "int default 0";
        } else if (p instanceof DecimalProp) {
            return "decimal(23,10) default 0";
        } else if (p instanceof BooleanProp) {
            return "char(1) default '0'";
        } else if (p instanceof DateProp) {
            return "timestamp";
        }
        return "varchar";
    }

    public static long genLongId(String tableName) {
        return genLongIds(tableName, 1)[0];
    }

    public static synchronized long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = query(DBRoute.meta, "select next value for kd_id_seq", null, rs -> {
                rs.next();
                return rs.getLong(1);
            });
        }
        return ids;
    }

    /** A parameter as JDBC takes it: dates as timestamps, booleans as '1'/'0'. */
    public static Object toDbValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        } else if (v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toDbValue(params[i]));
        }
        return ps;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    /** The kind of database behind a route: always the stand-in's one database. */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** Reads a whole result into a data set, field names as the result's labels in lower case. */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase();
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = fromDbValue(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return new ListDataSet(new RowMeta(names), rows);
    }

    /** A JDBC value as the platform hands it on: timestamps as plain dates. */
    public static Object fromDbValue(Object v) {
        return v instanceof Timestamp ? new java.util.Date(((Timestamp) v).getTime()) : v;
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        try (Statement st = getConnection().createStatement()) {
            return st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toDbValue(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }
}
