// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

/** A multi-reference value: rows with "fbasedataid" (the referenced object) and "fbasedataid_id". */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(Object parent) {
        super(null, parent);
    }

    // ---- the stand-in's own ----

    /** Fills from ids, referenced objects or rows (an array or a collection). */
    public void fill(String entity, Object value) {
        clear();
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : value == null ? Arrays.asList() : Arrays.asList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            if (item == null || !(item instanceof DynamicObject) && Store.toLong(item) == 0) {
                continue;
            }
            DynamicObjectType t = new DynamicObjectType("mul");
            t.fields().put("fbasedataid", entity);
            DynamicObject row = new DynamicObject(t);
            row.set("fbasedataid", item);
            add(row);
        }
    }
}
