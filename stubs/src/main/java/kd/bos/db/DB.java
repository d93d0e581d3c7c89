// Stand-in for the host platform: written from the project's calls.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.standin.Store;

/** Raw SQL on the stand-in's in-memory H2 database. */
public class DB {
    public static long genLongId(String table) {
        return Store.newId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // algoKey and route are ignored and every query runs on the one H2 connection, whereas the
        // platform sends it to the database the route names.
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new DataSet(rows);
    }
}
