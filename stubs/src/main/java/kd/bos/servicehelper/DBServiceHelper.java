// Stand-in for the host platform's id service: new ids from the stand-in database's one sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(DB.genLongId("t_string_id"));
    }

    public static long[] genLongIds(String tableName, int count) {
        return kd.bos.db.DB.genLongIds(tableName, count);
    }
}
