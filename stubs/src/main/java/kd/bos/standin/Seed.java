// Stand-in for the host platform: written from the project's calls.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Loads seed data into the store: {"&lt;entity id&gt;": [{"id": 1, "field": value, "entryentity": [{...}]}]},
 * references by id, a multi-reference as an array of ids, dates as "yyyy-MM-dd". A key "db:&lt;table&gt;" puts its rows
 * ({"column": value}) into that H2 table instead.
 */
public final class Seed {
    private Seed() {
    }

    /** Loads a classpath resource, or else a file path. */
    public static void load(String resourceOrPath) {
        JSONObject json;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceOrPath)) {
            byte[] bytes = in != null ? ByteStreams.toByteArray(in) : Files.readAllBytes(Paths.get(resourceOrPath));
            json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("stand-in: no seed " + resourceOrPath, e);
        }
        for (String entity : json.keySet()) {
            if (entity.startsWith("db:")) {
                // Rows under a "db:" key go only into the H2 table and never become
                // DynamicObjects.
                insertRows(entity.substring(3), json.getJSONArray(entity));
                continue;
            }
            for (Object row : json.getJSONArray(entity)) {
                DynamicObject o = new DynamicObject(Metadata.get(entity).getType());
                // Only fields that declare a default are preset here, and they get their type's
                // empty value rather than the declared default: decimal 0, long 0, boolean false,
                // text null, and null for a reference.
                for (String f : o.getDataEntityType().defaults().keySet()) {
                    o.values().put(f, o.getDataEntityType().refEntity(f) != null ? null
                            : Store.convert(o.getDataEntityType().fieldType(f), null));
                }
                fill(o, (JSONObject) row);
                Store.save(o);
            }
        }
    }

    /** Clears the store, ids, number sequences, H2 tables and the request context. */
    public static void reset() {
        Store.clear();
        RequestContext.get().setOrgId(0L);
        RequestContext.get().setCurrUserId(0L);
    }

    private static void insertRows(String table, JSONArray rows) {
        try {
            for (Object r : rows) {
                JSONObject row = (JSONObject) r;
                List<String> cols = new ArrayList<>(row.keySet());
                String sql = "insert into " + table + " (" + String.join(",", cols) + ") values ("
                        + String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
                try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
                    for (int i = 0; i < cols.size(); i++) {
                        ps.setObject(i + 1, row.get(cols.get(i)));
                    }
                    ps.executeUpdate();
                }
            }
            // The commit runs once, after every row of the table has been inserted.
            Store.connection().commit();
        } catch (SQLException e) {
            throw new IllegalArgumentException("stand-in: seed rows of " + table, e);
        }
    }

    private static void fill(DynamicObject o, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            DynamicObjectType entry = o.getDataEntityType().entries().get(e.getKey());
            String t = o.getDataEntityType().fieldType(e.getKey());
            // An array fills an entry collection when the key names an entry or an undeclared
            // field. For any other declared field, such as a multi-reference, it is set as a plain
            // array.
            if (v instanceof JSONArray && (entry != null || t == null)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (v instanceof JSONArray) {
                o.set(e.getKey(), ((JSONArray) v).toArray());
            } else {
                o.set(e.getKey(), v);
            }
        }
    }
}
