// Stand-in for the host platform: written from the project's calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The given orgs whose bos_org row lists the duty in "orgduty" (comma-separated codes). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", orgIds)};
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,orgduty", filters)) {
            String duties = org.getString("orgduty");
            if (duties != null && Arrays.asList(duties.split(",")).contains(duty)) {
                result.add(org.getLong("id"));
            }
        }
        return result;
    }
}
