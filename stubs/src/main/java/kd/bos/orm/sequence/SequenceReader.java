// Stand-in for the host platform's id sequence: new ids from the stand-in database's one sequence.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] seqs, String tableName, int count) {
        long[] ids = DB.genLongIds(tableName, count);
        T[] result = seqs.length >= count ? seqs : (T[]) java.lang.reflect.Array.newInstance(seqs.getClass().getComponentType(), count);
        for (int i = 0; i < count; i++) {
            result[i] = (T) Long.valueOf(ids[i]);
        }
        return result;
    }
}
