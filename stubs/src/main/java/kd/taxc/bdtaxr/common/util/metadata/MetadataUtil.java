// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Metadata;

public class MetadataUtil {
    /** "id" and every property the entity's metadata declares, comma-separated. */
    public static String getAllFieldToQuery(String entity) {
        StringBuilder sb = new StringBuilder("id");
        for (IDataEntityProperty p : Metadata.get(entity).getType().getProperties()) {
            sb.append(',').append(p.getName());
        }
        return sb.toString();
    }
}
