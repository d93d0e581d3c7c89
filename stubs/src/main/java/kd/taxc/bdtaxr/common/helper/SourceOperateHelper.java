// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Traceability from a declaration (sbbid) to the ledger rows it was built from, kept in tctb_source_mapping
 * (sbbid, entity, sourceid).
 */
public class SourceOperateHelper {

    public static final String ENTITY = "tctb_source_mapping";

    /** Replaces the mappings of the declaration to rows of the entity by the given rows. */
    public static void saveMappingData(String entity, Long sbbid, Collection<DynamicObject> sources) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("entity", "=", entity)});
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("sbbid", sbbid);
            row.set("entity", entity);
            row.set("sourceid", source.get("id"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Removes every mapping of the declaration (the template type is not needed to find them). */
    public static void deleteSourceTpEntity(String templateType, Long sbbid) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }
}
