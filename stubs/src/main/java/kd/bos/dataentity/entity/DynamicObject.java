// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

/**
 * A map typed by its metadata. Paths may be dotted ("org.name"); a reference holds a DynamicObject or
 * just an id (resolved from the store when first read); "field_id" reads or sets a reference by id;
 * "field.number" of a text field gives the text (a basedata keyed by its number).
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, String> f : type.fields().entrySet()) {
            String t = f.getValue();
            Object d = type.defaults().get(f.getKey());
            if (d != null) {
                set(f.getKey(), d);
            } else if (t.startsWith("mul:")) {
                values.put(f.getKey(), new MulBasedataDynamicObjectCollection(this));
            } else {
                values.put(f.getKey(), Store.convert(t, null));
            }
        }
        for (Map.Entry<String, DynamicObjectType> e : type.entries().entrySet()) {
            values.put(e.getKey(), new DynamicObjectCollection(e.getValue(), this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.fieldType(name) != null || values.containsKey(name);
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            Object v = values.get(path);
            String ref = type.refEntity(path);
            if (v != null && ref != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                long id = Store.toLong(v);
                v = id == 0 ? null : Store.reference(ref, id);
                values.put(path, v);
            }
            return v;
        }
        if (path.endsWith("_id") && isReference(path.substring(0, path.length() - 3))) {
            return refId(path.substring(0, path.length() - 3));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if ("id".equals(rest) && isReference(head)) {
            return refId(head);
        }
        Object h = get(head);
        if (h instanceof DynamicObject) {
            return ((DynamicObject) h).get(rest);
        }
        // a text value stands for a basedata keyed by its number (as a declaration's template type)
        return ("id".equals(rest) || "number".equals(rest) && h instanceof String) && h != null
                && !(h instanceof DynamicObjectCollection) ? h : null;
    }

    public void set(String path, Object value) {
        if (!values.containsKey(path) && type.fieldType(path) == null) {
            if (path.endsWith("_id") && isReference(path.substring(0, path.length() - 3))) {
                set(path.substring(0, path.length() - 3), value);
                return;
            }
            int dot = path.indexOf('.');
            if (dot > 0 && get(path.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(path.substring(0, dot))).set(path.substring(dot + 1), value);
                return;
            }
        }
        String t = type.fieldType(path);
        if (t != null && t.startsWith("mul:")) {
            MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(this);
            c.fill(t.substring(4), value);
            value = c;
        } else if (t != null && !"entry".equals(t) && type.refEntity(path) == null) {
            value = Store.convert(t, value);
        } else if (t != null && type.refEntity(path) != null && !(value instanceof DynamicObject)) {
            value = value == null || Store.toLong(value) == 0 ? null : Store.toLong(value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(path, value);
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof Date ? Store.formatDate((Date) v) : v == null ? null : String.valueOf(v);
    }

    public long getLong(String path) {
        return Store.toLong(get(path));
    }

    public int getInt(String path) {
        return (int) Store.toLong(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        BigDecimal d = Store.toDecimal(get(path));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String path) {
        return Store.toDate(get(path));
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(Store.convert("boolean", get(path)));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v == null && path.indexOf('.') < 0) {
            v = new DynamicObjectCollection(new DynamicObjectType(path), this);
            values.put(path, v);
        }
        return (DynamicObjectCollection) v;
    }

    // ---- the stand-in's own ----

    /** The raw values by field, references as stored (object or id). */
    public Map<String, Object> values() {
        return values;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private boolean isReference(String field) {
        return type.refEntity(field) != null && !type.fields().get(field).startsWith("mul:")
                || values.get(field) instanceof DynamicObject;
    }

    private Object refId(String field) {
        Object v = values.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
