// Stand-in for the host platform: written from the project's calls.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The one in-memory store: saved copies of DynamicObject by entity id and pk, one id generator, the
 * bill-number sequences and the in-memory H2 database (opened once with db/schema.sql).
 */
public final class Store {
    private static Map<String, Map<Long, DynamicObject>> data = new HashMap<>();
    private static final Map<String, Integer> numbers = new HashMap<>();
    private static long nextId = 100000L;
    private static Connection connection;

    private Store() {
    }

    // ---- objects ----

    /** A new unique id, also above every id already stored. */
    public static synchronized long newId() {
        return nextId++;
    }

    /** Stores a copy; the object and its entry rows get new ids where the pk is 0 or null. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        // Objects are keyed by table(name), so entities that share a table also share one id space
        // and can load each other's objects.
        data.computeIfAbsent(table(obj.getDataEntityType().getName()), k -> new LinkedHashMap<>())
                .put(toLong(obj.getPkValue()), copy(obj));
        return obj;
    }

    /** The entity whose objects an entity shares (metadata key "table", as several entities on one table), else itself. */
    private static String table(String entity) {
        String table = Metadata.get(entity).getJson().getString("table");
        return table == null ? entity : table;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        // The caller gets a copy, so changes it makes reach the store only through save.
        DynamicObject o = data.getOrDefault(table(entity), Collections.emptyMap()).get(toLong(pk));
        return o == null ? null : copy(o);
    }

    /** The referenced object: a copy from the store, else an object of that entity holding just the id. */
    public static DynamicObject reference(String entity, long id) {
        DynamicObject o = load(entity, id);
        if (o == null) {
            o = new DynamicObject(Metadata.get(entity).getType());
            o.set("id", id);
        }
        return o;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return data.getOrDefault(table(entity), Collections.emptyMap()).remove(toLong(pk)) != null;
    }

    /** Copies of the objects of an entity that every filter selects (an entry field matches on any row). */
    public static synchronized List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : data.getOrDefault(table(entity), Collections.emptyMap()).values()) {
            DynamicObject o = copy(stored);
            if (matches(r -> resolve(o, Collections.emptyMap(), r), filters)) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Flat rows: "a.b as c" columns, dotted paths through references, an entry field gives one row per
     * entry row, a reference comes back as its id (an empty one as 0); orderBy like "enddate desc, startdate".
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                             String orderBy) {
        List<String[]> cols = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] pa = f.trim().split("(?i)\\s+as\\s+");
            if (!pa[0].isEmpty()) {
                cols.add(new String[]{pa[0].trim(), pa.length > 1 ? pa[1].trim() : pa[0].trim()});
            }
        }
        List<Function<String, Object>> hits = new ArrayList<>();
        for (DynamicObject stored : data.getOrDefault(table(entity), Collections.emptyMap()).values()) {
            DynamicObject o = copy(stored);
            List<String> fan = new ArrayList<>();
            for (String[] c : cols) {
                String head = c[0].split("\\.")[0];
                Object v = c[0].contains(".") ? o.values().get(head) : null;
                // Only entries named in a dotted column are fanned out, each entry once.
                // Multi-references are left out of the fan-out.
                if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)
                        && !fan.contains(head)) {
                    fan.add(head);
                }
            }
            for (Map<String, DynamicObject> bound : fanOut(o, fan, 0, new HashMap<>())) {
                // Each combination of bound entry rows is a candidate row. An object with two
                // entryentity rows, queried with entryentity.x, gives two rows.
                Function<String, Object> r = p -> resolve(o, bound, p);
                if (matches(r, filters)) {
                    hits.add(r);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Function<String, Object>> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] fd = part.trim().split("\\s+");
                Comparator<Function<String, Object>> c = (x, y) -> compare(x.apply(fd[0]), y.apply(fd[0]));
                c = fd.length > 1 && "desc".equalsIgnoreCase(fd[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            hits.sort(cmp);
        }
        DynamicObjectType source = Metadata.get(entity).getType();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Function<String, Object> r : hits) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : cols) {
                Object v = r.apply(c[0]);
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof OrmLocaleValue ? v.toString() : v;
                row.values().put(c[1], v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
            rows.add(row);
        }
        for (String[] c : cols) {
            String t = typeOf(source, c[0]);
            // Reference columns, and their ".id" columns, turn null into 0L.
            boolean ref = isReference(t) || c[0].endsWith(".id") && isReference(typeOf(source, c[0].substring(0, c[0].length() - 3)));
            for (int i = 0; ref && i < rows.size(); i++) {
                if (rows.get(i).values().get(c[1]) == null) {
                    rows.get(i).values().put(c[1], 0L);
                }
            }
            // A type that cannot be found through the metadata comes from the first row whose
            // value has a recognised class.
            for (int i = 0; t == null && i < rows.size(); i++) {
                Object v = rows.get(i).values().get(c[1]);
                t = v instanceof Date ? "date" : v instanceof BigDecimal ? "decimal" : v instanceof Boolean ? "boolean"
                        : v instanceof Integer ? "int" : v instanceof Number ? "long" : v instanceof String ? "text" : null;
            }
            rowType.fields().put(c[1], t == null || t.startsWith("mul:") ? "text"
                    : DynamicObjectType.BASIC.contains(t) ? t : "long");
        }
        return rows;
    }

    private static boolean isReference(String type) {
        return type != null && !type.startsWith("mul:") && !DynamicObjectType.BASIC.contains(type);
    }

    public static boolean matches(Function<String, Object> resolver, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A path's value on an object whose entries in bound are fixed to one row; other entries give a List. */
    public static Object resolve(DynamicObject o, Map<String, DynamicObject> bound, String path) {
        if (o.values().containsKey(path)) {
            return o.get(path);
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object hv = o.values().get(head);
        if (dot < 0 || !(hv instanceof DynamicObjectCollection)) {
            return o.get(path);
        }
        String rest = path.substring(dot + 1);
        // A multi-reference row holds the referenced object under fbasedataid, so the path is
        // prefixed with it.
        if (hv instanceof MulBasedataDynamicObjectCollection && !rest.startsWith("fbasedataid")) {
            rest = "fbasedataid." + rest;
        }
        if (bound.containsKey(head)) {
            DynamicObject row = bound.get(head);
            return row == null ? null : resolve(row, Collections.emptyMap(), rest);
        }
        List<Object> all = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) hv) {
            Object v = resolve(row, Collections.emptyMap(), rest);
            if (v instanceof List) {
                all.addAll((List<?>) v);
            } else {
                all.add(v);
            }
        }
        return all;
    }

    private static List<Map<String, DynamicObject>> fanOut(DynamicObject o, List<String> entries, int i,
                                                           Map<String, DynamicObject> bound) {
        if (i == entries.size()) {
            return Collections.singletonList(new HashMap<>(bound));
        }
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        DynamicObjectCollection rows = (DynamicObjectCollection) o.values().get(entries.get(i));
        // An empty entry binds a single null row, so the object still yields one row, in which
        // entry columns are null.
        for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
            bound.put(entries.get(i), row);
            out.addAll(fanOut(o, entries, i + 1, bound));
        }
        bound.remove(entries.get(i));
        return out;
    }

    private static String typeOf(DynamicObjectType t, String path) {
        String[] segs = path.split("\\.", 2);
        if (t.entries().containsKey(segs[0])) {
            return segs.length > 1 ? typeOf(t.entries().get(segs[0]), segs[1]) : null;
        }
        String ft = t.fieldType(segs[0]);
        if (segs.length == 1 || ft == null) {
            return ft;
        }
        String ref = t.refEntity(segs[0]);
        return ref == null ? null : "id".equals(segs[1]) ? "long" : typeOf(Metadata.get(ref).getType(), segs[1]);
    }

    private static void assignIds(DynamicObject o) {
        long id = toLong(o.getPkValue());
        if (id == 0) {
            o.set("id", newId());
        } else {
            synchronized (Store.class) {
                // A preset id pushes the generator past it: saving id 100500 makes the next newId
                // 100501.
                nextId = Math.max(nextId, id + 1);
            }
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    // Seq counts from 1 by position within the collection and advances for every
                    // row, whether or not the row has a seq field.
                    if (row.getDataEntityType().fields().containsKey("seq") || row.values().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** A deep copy; a reference to an object that is in the store is kept as its id. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        c.values().clear();
        c.setParent(o.getParent());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            String ref = o.getDataEntityType().refEntity(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(c) : new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    dst.add(copy(row));
                }
                v = dst;
            } else if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                boolean stored = ref != null && data.getOrDefault(ref, Collections.emptyMap()).containsKey(toLong(d.getPkValue()));
                // A reference to an object already stored under its entity is reduced to its pk.
                // Any other reference is copied whole.
                v = stored ? (Object) toLong(d.getPkValue()) : copy(d);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    // ---- bill numbers ----

    /** The next number of an entity's sequence; consume=false only reads it. */
    public static synchronized String number(String entity, boolean consume) {
        // For entity "x", the first call gives "x-000001". With consume=false the same number
        // comes back again.
        int n = numbers.getOrDefault(entity, 0) + 1;
        if (consume) {
            numbers.put(entity, n);
        }
        return entity + "-" + String.format("%06d", n);
    }

    // ---- H2 ----

    /** The one H2 connection (autocommit off; TX handles use savepoints). */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
                connection.setAutoCommit(false);
                runSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runSchema() throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
        }
        connection.commit();
    }

    // ---- snapshots and reset ----

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> snap = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : data.entrySet()) {
            Map<Long, DynamicObject> m = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> o : e.getValue().entrySet()) {
                m.put(o.getKey(), copy(o.getValue()));
            }
            snap.put(e.getKey(), m);
        }
        return snap;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, Map<Long, DynamicObject>>) snapshot;
        // The store works on a copy of the snapshot, so the same snapshot can be restored again
        // later.
        data = (Map<String, Map<Long, DynamicObject>>) snapshot();
    }

    /** Clears the objects, the id generator, the number sequences and the H2 tables. */
    public static synchronized void clear() {
        data = new HashMap<>();
        numbers.clear();
        nextId = 100000L;
        if (connection != null) {
            try (Statement s = connection.createStatement()) {
                // The rollback discards uncommitted work before every table is dropped and the
                // schema is rerun.
                connection.rollback();
                s.execute("DROP ALL OBJECTS");
                runSchema();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- values ----

    /** A value converted to a field type (text, long, int, decimal, date, boolean, locale); others as given. */
    public static Object convert(String type, Object v) {
        switch (type) {
            case "text": return v == null ? null : v instanceof Date ? formatDate((Date) v) : String.valueOf(v);
            case "long": return toLong(v);
            case "int": return (int) toLong(v);
            case "decimal": return v == null ? BigDecimal.ZERO : toDecimal(v);
            case "date": return toDate(v);
            case "boolean": return v instanceof Boolean ? v : v != null && ("true".equalsIgnoreCase(v.toString().trim())
                    || "1".equals(v.toString().trim()));
            case "locale": return v == null || v instanceof OrmLocaleValue ? v : new OrmLocaleValue(String.valueOf(v));
            default: return v;
        }
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        BigDecimal d = v == null ? null : toDecimal(v);
        // Text goes through BigDecimal, and any fraction is dropped: "12.7" gives 12.
        return d == null ? 0L : d.longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("stand-in: not a number: " + s);
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String p : Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyyMMdd")) {
            // The pattern is picked by length: "2024-05" matches yyyy-MM and "20240517" matches
            // yyyyMMdd. Non-lenient parsing rejects values such as month 13.
            if (s.length() == p.replace("'", "").length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
        }
        // Timestamps longer than 19 characters, such as ones with fractional seconds, are cut to
        // "yyyy-MM-dd HH:mm:ss".
        if (s.length() > 19 && s.charAt(10) == ' ') {
            return toDate(s.substring(0, 19));
        }
        return null;
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Compares as numbers, dates, booleans or text; a referenced object compares by its pk; null first. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) convert("boolean", a), (Boolean) convert("boolean", b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (RuntimeException e) {
                // not both numbers: compared as text
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            // Other numbers become BigDecimal, so Integer 5 and Long 5 compare equal through the
            // decimal branch.
            return new BigDecimal(v.toString());
        }
        return v instanceof Character || v instanceof OrmLocaleValue || v instanceof CharSequence ? v.toString() : v;
    }

    /** A primitive array as a list. */
    public static List<Object> boxed(Object array) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            out.add(Array.get(array, i));
        }
        return out;
    }
}
