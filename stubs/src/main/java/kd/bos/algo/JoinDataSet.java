// Stand-in for the host platform's join of two data sets: on(...) keys, select(...) fields, finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.ListDataSet;

public class JoinDataSet {
    private final ListDataSet left;
    private final ListDataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;

    public JoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** Fields of either side, looked up on the left first. */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        String[] all = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, all, 0, leftFields.length);
        System.arraycopy(rightFields, 0, all, leftFields.length, rightFields.length);
        return select(all);
    }

    public DataSet finish() {
        List<Object[]> l = left.remaining();
        List<Object[]> r = right.remaining();
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] out = fields != null ? fields : concat(lm.getFieldNames(), rm.getFieldNames());
        List<Object[]> rows = new ArrayList<>();
        boolean[] rightUsed = new boolean[r.size()];
        for (Object[] lr : l) {
            boolean matched = false;
            for (int j = 0; j < r.size(); j++) {
                if (type == JoinType.CROSS || matches(lr, lm, r.get(j), rm)) {
                    matched = true;
                    rightUsed[j] = true;
                    rows.add(pick(out, lr, lm, r.get(j), rm));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                rows.add(pick(out, lr, lm, null, rm));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < r.size(); j++) {
                if (!rightUsed[j]) {
                    rows.add(pick(out, null, lm, r.get(j), rm));
                }
            }
        }
        return new ListDataSet(new RowMeta(out), rows);
    }

    private boolean matches(Object[] lr, RowMeta lm, Object[] rr, RowMeta rm) {
        for (String[] k : keys) {
            Object a = lr[lm.getFieldIndex(k[0])];
            Object b = rr[rm.getFieldIndex(k[1])];
            if (a == null || b == null || !ListDataSet.sameValue(a, b)) {
                return false;
            }
        }
        return true;
    }

    private static Object[] pick(String[] out, Object[] lr, RowMeta lm, Object[] rr, RowMeta rm) {
        Object[] row = new Object[out.length];
        for (int i = 0; i < out.length; i++) {
            int li = lm.getFieldIndex(out[i], false);
            if (li >= 0) {
                row[i] = lr == null ? null : lr[li];
            } else {
                row[i] = rr == null ? null : rr[rm.getFieldIndex(out[i])];
            }
        }
        return row;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
