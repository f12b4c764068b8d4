// Stand-in for the host platform's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece of SQL, separated from the previous piece by a space, with its parameters. */
    public SqlBuilder append(String text, Object... values) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && !text.isEmpty()
                && !Character.isWhitespace(text.charAt(0))) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends "text IN (?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String text, Object[] values) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return append(text + " IN (" + marks + ")", values);
    }

    /** Appends another builder's SQL with its parameters. */
    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        return append(other.getSQL(), other.getParams());
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public SqlBuilder appendIn(String column, java.util.Collection<?> values) {
        return appendIn(column, values == null ? null : values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
