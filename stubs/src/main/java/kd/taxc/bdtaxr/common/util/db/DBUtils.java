// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.standin.Store;

public class DBUtils {
    public static long getLongId(String entity) {
        return Store.newId();
    }

    public static long[] getLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        return executeBatch(sql, params);
    }

    /** Runs the statement once per parameter row on H2; commits at once outside a transaction. */
    public static int[] executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            if (!TX.inTransaction()) {
                Store.connection().commit();
            }
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
