// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity (or entry) type: field name to type token, defaults, combo items and the entry types. */
public class DynamicObjectType {
    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> comboItems = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The declared fields and entries, in order. */
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this);
    }

    // ---- the stand-in's own: filled by Metadata, read by DynamicObject and the store ----

    /** Field types: text, long, int, decimal, date, boolean, locale, an entity id, mul:entity id, entry. */
    public Map<String, String> fields() {
        return fields;
    }

    public Map<String, Object> defaults() {
        return defaults;
    }

    public Map<String, Map<String, String>> comboItems() {
        return comboItems;
    }

    public Map<String, DynamicObjectType> entries() {
        return entries;
    }

    /** The declared type of a field, "entry" for an entry, null when not declared. */
    public String fieldType(String field) {
        if ("id".equals(field)) {
            return "long";
        }
        return entries.containsKey(field) ? "entry" : fields.get(field);
    }

    /** The referenced entity of a reference (or multi-reference) field, else null. */
    public String refEntity(String field) {
        String t = fields.get(field);
        if (t == null || BASIC.contains(t)) {
            return null;
        }
        return t.startsWith("mul:") ? t.substring(4) : t;
    }

    public static final java.util.Set<String> BASIC = Collections.unmodifiableSet(new java.util.HashSet<>(
            java.util.Arrays.asList("text", "long", "int", "decimal", "date", "boolean", "locale", "entry")));
}
