// Stand-in for the host platform's query filter: property, operator and value, joined by and/or, nested.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();
    /** The operator of a filter made by of(expression, params). */
    public static final String EXPR = "expr";

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter written as an expression over property names, its ? marks taking the parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, EXPR, params);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A joined filter with the way it is joined (and|or). */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The joined filters in order; with deep, the filters joined to them too, each after its own. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            result.add(new QFilterNest((String) n[0], f));
            if (deep) {
                result.addAll(f.getNests(true));
            }
        }
        return result;
    }

    /** Changes the property, as the platform lets a plug-in do on a filter it was given. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The joined filters as (and|or, filter) pairs in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            s.insert(0, "(").append(") ").append(n[0]).append(" (").append(n[1]).append(")");
        }
        return s.toString();
    }
}
