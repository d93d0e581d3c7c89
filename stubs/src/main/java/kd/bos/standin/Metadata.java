// Stand-in for the host platform: written from the project's calls.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entity's or form's metadata, from metadata/&lt;id&gt;.json on the classpath:
 * {"fields": {...}, "entries": {"entryentity": {...}}, "plugins": [...], "operations": {"save": [...]}}.
 * A field is a type token or {"type": ..., "default": ..., "items": {"value": "name"}}; an entry may hold
 * "entries" of its own. An id without a file gives empty metadata, where every field holds whatever is set.
 */
public final class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final JSONObject json;
    private final DynamicObjectType type;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = type(id, json);
    }

    public static Metadata get(String id) {
        return CACHE.computeIfAbsent(id, k -> new Metadata(k, read(k)));
    }

    public String getId() {
        return id;
    }

    /** The type of the entity's objects: name = id, the declared fields and entries. */
    public DynamicObjectType getType() {
        return type;
    }

    /** Plug-in class names, in order. */
    public List<String> getPlugins() {
        JSONArray a = json.getJSONArray("plugins");
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** Operation key to its operation plug-in class names. */
    public Map<String, List<String>> getOperations() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String k : ops.keySet()) {
                out.put(k, ops.getJSONArray(k).toJavaList(String.class));
            }
        }
        return out;
    }

    /** The whole file, for keys other helpers read (an empty object when there is no file). */
    public JSONObject getJson() {
        return json;
    }

    private static JSONObject read(String id) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObjectType type(String name, JSONObject json) {
        DynamicObjectType t = new DynamicObjectType(name);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                Object v = fields.get(f);
                if (v instanceof JSONObject) {
                    JSONObject o = (JSONObject) v;
                    t.fields().put(f, o.getString("type") == null ? "text" : o.getString("type"));
                    if (o.containsKey("default")) {
                        t.defaults().put(f, o.get("default"));
                    }
                    if (o.containsKey("items")) {
                        Map<String, String> items = new LinkedHashMap<>();
                        o.getJSONObject("items").forEach((k, n) -> items.put(k, String.valueOf(n)));
                        t.comboItems().put(f, items);
                    }
                } else {
                    t.fields().put(f, String.valueOf(v));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                JSONObject ej = entries.getJSONObject(e);
                JSONObject wrapped = ej.containsKey("fields") ? ej : new JSONObject();
                if (!ej.containsKey("fields")) {
                    wrapped.put("fields", ej);
                }
                DynamicObjectType et = type(e, wrapped);
                t.entries().put(e, et);
            }
        }
        return t;
    }
}
