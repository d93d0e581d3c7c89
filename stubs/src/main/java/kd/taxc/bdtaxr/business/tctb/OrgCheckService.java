// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.tctb;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * Reached by name ("OrgCheckService"). Each check answers Map{code, failInfo}; code "true" means the check failed.
 */
public class OrgCheckService {

    private static Map<String, String> answer(boolean failed, String failInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("code", String.valueOf(failed));
        map.put("failInfo", failed ? failInfo : "");
        return map;
    }

    private static boolean usable(Object orgId, QFilter more) {
        QFilter filter = new QFilter("id", "=", Long.parseLong(String.valueOf(orgId))).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C"));
        if (more != null) {
            filter.and(more);
        }
        return QueryServiceHelper.exists(TaxcOrgDataServiceHelper.ENTITY, new QFilter[]{filter});
    }

    /** The tax org must be enabled and audited. */
    public Map<String, String> orgEnable(Long orgId, Boolean showInfo) {
        return answer(!usable(orgId, null), "税务组织未审核或不可用。");
    }

    /** The tax org must also be a taxpayer. */
    public Map<String, String> isTaxPayerAuth(String orgId, String declarePage, Boolean showInfo) {
        return answer(!usable(orgId, new QFilter("istaxpayer", "=", Boolean.TRUE)), "税务组织不是纳税人。");
    }
}
