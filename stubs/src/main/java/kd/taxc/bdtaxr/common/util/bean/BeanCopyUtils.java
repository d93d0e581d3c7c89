// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class BeanCopyUtils {
    /** Copies every header value of source (the pk included) into target by name; entries are left out. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            boolean entry = v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection);
            if (!entry && !source.getDataEntityType().entries().containsKey(e.getKey())) {
                target.set(e.getKey(), v instanceof MulBasedataDynamicObjectCollection
                        ? new ArrayList<>((MulBasedataDynamicObjectCollection) v) : v);
            }
        }
    }
}
